package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCInputProperty;

/**
 * <p>The bean which stores the input values to the "RDB(Get)" component.</p> 
 * 
 */
class RDBInputProperty extends JDBCInputProperty {

    /**
     * Adds nothing to JDBCInputProperty; it only gives RDB(Get) its own property type.
     */
    public RDBInputProperty(String name) {
        super(name);
    }
}

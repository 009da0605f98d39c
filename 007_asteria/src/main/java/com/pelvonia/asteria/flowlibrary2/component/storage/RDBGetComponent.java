/*
 * Defines the RDB(Get) component by giving a name and a license plan to JDBCGetComponent, which
 * supplies all the retrieval behavior. An inner parameter class ties each JDBC SQL parameter to
 * the enclosing component instance.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCGetComponent;

/**
 * <p>The implementaion of "RDB (Get)" component.</p>
 *
 */
public class RDBGetComponent extends JDBCGetComponent {
    
    /** Corresponding component name */
    public static final String COMPONENT_NAME = "RDB(Get)";


    //=========================================================================
    // Methods in super class
    //=========================================================================
    /*
     * @see com.pelvonia.asteria.flowlibrary2.base.BaseObject#getLicenseStr()
     */
    @Override
    public String getLicenseStr() {
        // This is the plan identifier that the component reports as its license string.
        return "plan-coreplus";       
    }

    //=========================================================================
    // Public methods
    //=========================================================================
    // @see com.pelvonia.asteria.flowlibrary2.base.BaseObject#getComponentName()
    public String getComponentName() {
        // This literal duplicates COMPONENT_NAME, so the two must be changed together.
        return "RDB(Get)";
    }
    //=========================================================================
    // inner class
    //=========================================================================
    
    class RDBGetSQLParameter extends JDBCGetComponent.JDBCGetSQLParameter {
        RDBGetSQLParameter(String n) {
            // The enclosing component is passed as owner, so this non-static inner class can only
            // be created from an RDBGetComponent instance.
            super(RDBGetComponent.this, n);
        }
    }
}

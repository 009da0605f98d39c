/*
 * Defines the RDB(Put) component, which reuses JDBCPutComponent's write logic. It overrides only
 * the name, the license plan and the compiler factory, so that each compiler is built for this
 * instance. The compiler subclass adds nothing beyond binding the enclosing component to the JDBC
 * compiler base.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCPutComponent;

/**
 * <p>The implementaion of "RDB (Put)" component.</p>
 *
 */
public class RDBPutComponent extends JDBCPutComponent {
    
    /** Corresponding component name */
    public static final String COMPONENT_NAME = "RDB(Put)";
    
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


    
    /*
     * @see com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCPutComponent#getCompiler()
     */
    @Override
    protected ComponentCompiler getCompiler() {
        // A new compiler is built on each call, and each one is bound to this component through
        // the inner class.
        return new MyCompiler();
    }


    //=========================================================================
    // Public methods
    //=========================================================================
    // @see com.pelvonia.asteria.flowlibrary2.base.BaseObject#getComponentName()
    public String getComponentName() {
        // This literal duplicates COMPONENT_NAME, so the two must be changed together.
        return "RDB(Put)";
    }

    //=========================================================================
    // inner class
    //=========================================================================
    /**
     * Represents the compiler.
     */
    private class MyCompiler extends JDBCPutComponent.MyCompiler {
        
        /**
         * Constructor.<br/>
         */
        public MyCompiler() {
            // Hands the enclosing RDBPutComponent to the JDBC compiler base. Because nothing else
            // is overridden, compilation behaves exactly as in JDBCPutComponent.
            super(RDBPutComponent.this);
        }
        
    }

}

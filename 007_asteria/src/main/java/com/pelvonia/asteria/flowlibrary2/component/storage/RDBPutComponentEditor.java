/*
 * Editor for the RDB(Put) component that keeps JDBCPutComponentEditor behavior and only names
 * "RDBConnection" as its connection type.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCPutComponentEditor;

public class RDBPutComponentEditor extends JDBCPutComponentEditor {

    @Override
    protected String getConnectionType() {
        return "RDBConnection";
    }
}

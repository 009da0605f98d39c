/*
 * Abstract JDBC put editor subclass that adds no members.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.cdata;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCPutComponentEditor;

public abstract class CDataPutComponentEditor extends JDBCPutComponentEditor {

}

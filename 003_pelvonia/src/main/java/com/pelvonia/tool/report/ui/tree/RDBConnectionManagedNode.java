/*
 * Extends the connection contract with relational-database calls: listing tables (optionally from
 * a cache), reading a table's columns, building a schema specification document as bytes, and
 * opening or closing the tree node for a named connection.
 */
package com.pelvonia.tool.report.ui.tree;

import com.pelvonia.asteria.util.rdb.ColumnInfo;

import java.io.IOException;

public interface RDBConnectionManagedNode extends ASConnectionManageedNode {
	
	public abstract String[] getRDBTableList(String connectionName, boolean useCache) throws IOException;
	
	public abstract ColumnInfo[] getRDBFieldList(String connectionName, String tableName) throws IOException;
	
	public abstract byte[] getSchemaSpecifications(String connectionName, String[] tableList, String title, String author, String date, String design, boolean isXML) throws Exception;
	
	public abstract void openConnectionNode(String connectionName);
	
	public abstract void closeConnectionNode(String connectionName);

}

/*
 * Supplies SQL text for table creation, insert, list and select, plus a timestamp type name.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

public interface VersionSqlBuilder extends SqlBuilder {
	String createTable();

	String insert();

	String list();

	String select();

	String getStringOfTimeStampType();
}

/*
 * Sets the SQL Server timestamp type and current-time function for the version-table SQL builder,
 * and reports its database name.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.sqlserver;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilderForDefault;

public class VersionSqlBuilder extends VersionSqlBuilderForDefault {

	public static final String DATABASE_PRODUCT_NAME = "Microsoft SQL Server";

	private String TYPE_TIME_STAMP 	= "datetime";
	/**
	 * This is lowercase here, unlike in the sibling builders; SQL Server treats function names
	 * case-insensitively.
	 */
	private String NOW_VALUE 		= "getdate()";

	@Override
	protected String getTimeStampNowValueString() {
		return NOW_VALUE;
	}

	@Override
	protected String getTimeStampTypeString() {
		return TYPE_TIME_STAMP;
	}

	@Override
	protected String acceptsDatabaseName() {
		return DATABASE_PRODUCT_NAME;
	}
}

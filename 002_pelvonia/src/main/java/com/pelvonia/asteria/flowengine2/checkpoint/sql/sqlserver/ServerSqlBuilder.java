/*
 * Overrides the server-table SQL builder for SQL Server, using datetime timestamps, GETDATE() as
 * the current time and DATEADD for second offsets.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.sqlserver;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault;

public class ServerSqlBuilder extends ServerSqlBuilderForDefault {

	public static final String DATABASE_PRODUCT_NAME = "Microsoft SQL Server";

    private String TYPE_TIME_STAMP = "datetime";
	private String NOW_VALUE = "GETDATE()";

    @Override
    protected String getTimeStampTypeString() {
        return TYPE_TIME_STAMP;
    }

	@Override
	protected String getTimeStampNowValueString() {
		return NOW_VALUE;
	}

	@Override
	protected String getTimeStampAddSecondString(int second) {
		// For 60 this gives DATEADD(second, 60, GETDATE()).
		return "DATEADD(second, " + second + ", " + getTimeStampNowValueString() + ")";
	}

	@Override
	protected String acceptsDatabaseName() {
		return DATABASE_PRODUCT_NAME;
	}

	/**
	 * Returns null in place of an ALTER statement for SQL Server.
	 */
	@Override
	public String alterTableForA1() {
	    String sql = null;
	    return sql;
	}
}

/*
 * Adapts the checkpoint SQL builder to SQL Server. Timestamps become datetime columns using
 * GETDATE(), and booleans become integer columns whose defaults are written as 1 or 0.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.sqlserver;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderForDefault;

public class CheckPointSqlBuilder extends CheckPointSqlBuilderForDefault {

	public static final String DATABASE_PRODUCT_NAME = "Microsoft SQL Server";

	private String TYPE_TIME_STAMP = "datetime";
	private String NOW_VALUE = "GETDATE()";
	private String TYPE_BOOLEAN = "integer";

    @Override
    protected String getTimeStampTypeString() {
        return TYPE_TIME_STAMP;
    }

    @Override
	protected String getTimeStampNowValueString( ) {
    	return NOW_VALUE;
    }

    @Override
    protected String getTimeStampAddSecondString( int second ) {
        // Offsets from GETDATE(), so 30 gives DATEADD(second, 30, GETDATE()); a negative count is
        // passed through unchanged.
        return "DATEADD(second, " + second + ", " + getTimeStampNowValueString() + ")";
    }

    @Override
    protected String getBooleanTypeString() {
        return TYPE_BOOLEAN;
    }

    @Override
	protected String acceptsDatabaseName() {
		return DATABASE_PRODUCT_NAME;
	}

    @Override
    protected String booleanDefault(boolean value) {
        // boolean 은 integer 컬럼에 1/0 으로 저장한다
        int intValue = value ? 1 : 0;
        // For true this returns " DEFAULT 1 NOT NULL "; the padding spaces let it follow a column
        // type directly.
        return " DEFAULT "+ intValue + " NOT NULL ";
    }
}

/*
 * Supplies the PostgreSQL fragments for the checkpoint SQL builder by overriding its current-time,
 * time-offset and database-name hooks, and inherits everything else.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.postgresql;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderForDefault;

public class CheckPointSqlBuilder extends CheckPointSqlBuilderForDefault {

    public static final String DATABASE_PRODUCT_NAME = "PostgreSQL";

    private String NOW_VALUE = "NOW()";

    @Override
	protected String getTimeStampNowValueString( ) {
    	return NOW_VALUE;
    }

    @Override
    protected String getTimeStampAddSecondString( int second ) {
        // Builds on the now value, so 30 yields NOW() + INTERVAL '30 SECOND'.
        return getTimeStampNowValueString() + " + INTERVAL '" + second + " SECOND'";
    }

	@Override
	protected String acceptsDatabaseName() {
		return DATABASE_PRODUCT_NAME;
	}
}

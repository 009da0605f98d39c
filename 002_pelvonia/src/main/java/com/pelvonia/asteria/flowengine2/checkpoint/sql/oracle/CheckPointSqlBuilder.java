/*
 * Supplies Oracle wording to the inherited checkpoint SQL builder: SYSDATE as now, date arithmetic
 * in fractions of a day, and integer columns for booleans with a 0/1 default.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.oracle;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderForDefault;

/**
 * Oracle을 위한 SQL 구문을 생성하는 클래스.
 * 
 */
public class CheckPointSqlBuilder extends CheckPointSqlBuilderForDefault {
	/** 처리 가능한 DataBase Name */
	public static final String DATABASE_PRODUCT_NAME = "Oracle";
	
	/** Now를 대체할 해당 DB용 문자열  */
	private String NOW_VALUE = "SYSDATE";

	/** Boolean 타입을 나타내는 문자열 */
	private String TYPE_BOOLEAN = "integer";

	@Override
	protected String getTimeStampNowValueString() {
	    return this.NOW_VALUE;
	}

	@Override
	protected String getTimeStampAddSecondString(int second) {
	    // Oracle date arithmetic counts days, so seconds are divided by 86400; second 30 yields
	    // "SYSDATE + 30/86400 ".
	    return getTimeStampNowValueString() + " + " + second + "/86400 ";
	}

	@Override
	protected String getBooleanTypeString() {
	    return this.TYPE_BOOLEAN;
	}

	@Override
	protected String acceptsDatabaseName() {
	    return DATABASE_PRODUCT_NAME;
	}
	@Override
	protected String booleanDefault(boolean value) {
		 // true yields " DEFAULT 1 NOT NULL ".
		 int intValue = value ? 1 : 0;
		return " DEFAULT " + intValue + " NOT NULL ";
	}


}

/*
 * Supplies DB2 wording to the inherited checkpoint SQL builder: the current timestamp expression,
 * a timestamp offset by seconds, an integer column type for booleans with a 0/1 default, and the
 * product name pattern "DB2.*".
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.db2;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderForDefault;

/**
 * DB2를 위한 SQL 구문을 생성하는 클래스
 * 
 */
public class CheckPointSqlBuilder extends CheckPointSqlBuilderForDefault {
    /** 처리 가능한 DataBase Name */
    public static final String DATABASE_PRODUCT_NAME = "DB2.*";

    /** Now 를 대체할 해당 DB용 문자열 */
    private String NOW_VALUE = "current timestamp";
    /** Boolean 타입을 나타내는 문자열 */
    private String TYPE_BOOLEAN = "integer";

    @Override
    protected String getTimeStampNowValueString() {
        return this.NOW_VALUE;
    }

    @Override
    protected String getTimeStampAddSecondString(int second) {
        // A labelled duration is added to the current timestamp, so second 30 yields "current
        // timestamp + 30 SECONDS".
        return getTimeStampNowValueString() + " + " + second + " SECONDS";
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
		 // Booleans are stored as integers, so false yields " DEFAULT 0 NOT NULL ".
		 int intValue = value ? 1 : 0;
		return " DEFAULT " + intValue + " NOT NULL ";
	}
}

package com.pelvonia.asteria.flowengine2.checkpoint.sql.db2;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilderForDefault;

/**
 * DB2를 위한 SQL 구문을 생성하는 클래스
 * 
 */
public class VersionSqlBuilder extends VersionSqlBuilderForDefault {
    /** 처리 가능한 DataBase Name */
    public static final String DATABASE_PRODUCT_NAME = "DB2.*";

    /** Now 를 대체할 해당 DB용 문자열 */
    private String NOW_VALUE = "CURRENT TIMESTAMP";

    @Override
    protected String getTimeStampNowValueString() {
	// DB2 keywords are case-insensitive, so this upper-case form is the same as the lower-case one
	// in the other DB2 builders.
	return this.NOW_VALUE;
    }

    @Override
    protected String acceptsDatabaseName() {
	return DATABASE_PRODUCT_NAME;
    }

}

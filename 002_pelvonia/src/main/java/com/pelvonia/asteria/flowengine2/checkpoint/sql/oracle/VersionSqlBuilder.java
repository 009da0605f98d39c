package com.pelvonia.asteria.flowengine2.checkpoint.sql.oracle;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.VersionSqlBuilderForDefault;

/**
 * Oracle을 위한 SQL 구문을 생성하는 클래스.
 * 
 */
public class VersionSqlBuilder extends VersionSqlBuilderForDefault {
    /** 처리 가능한 DataBase Name */
    public static final String DATABASE_PRODUCT_NAME = "Oracle";

    /** Now를 대체할 해당 DB용 문자열 */
    private String NOW_VALUE = "SYSDATE";

    @Override
    protected String getTimeStampNowValueString() {
	// SYSDATE is the database server's date and time, so version timestamps follow its clock.
	return this.NOW_VALUE;
    }

    @Override
    protected String acceptsDatabaseName() {
	return DATABASE_PRODUCT_NAME;
    }

}

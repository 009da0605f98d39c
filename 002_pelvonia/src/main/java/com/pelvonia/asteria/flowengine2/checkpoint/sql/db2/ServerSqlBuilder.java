package com.pelvonia.asteria.flowengine2.checkpoint.sql.db2;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault;

/**
 * DB2를 위한 SQL 구문을 생성하는 클래스
 * 
 */
public class ServerSqlBuilder extends ServerSqlBuilderForDefault {
	/** 처리 가능한 DataBase Name */
	public static final String DATABASE_PRODUCT_NAME = "DB2.*";
	
	/** Now를 대체할 해당 DB용 문자열   */
	private String NOW_VALUE = "current timestamp";

	@Override
	protected String getTimeStampNowValueString() {
	    return this.NOW_VALUE;
	}

	@Override
	protected String getTimeStampAddSecondString(int second) {
	    // DB2 evaluates this when the statement runs, so the offset follows the database clock.
	    // For example, second=60 gives "current timestamp + 60 SECONDS".
	    return getTimeStampNowValueString() + " + " + second + " SECONDS";
	}

	@Override
	protected String acceptsDatabaseName() {
	    return DATABASE_PRODUCT_NAME;
	}

}

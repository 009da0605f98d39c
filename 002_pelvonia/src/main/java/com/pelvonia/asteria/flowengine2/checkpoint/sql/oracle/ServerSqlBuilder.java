package com.pelvonia.asteria.flowengine2.checkpoint.sql.oracle;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault;

/**
 * Oracle을 위한 SQL 구문을 생성하는 클래스
 * 
 */
public class ServerSqlBuilder extends ServerSqlBuilderForDefault {
	/** 처리 가능한 DataBase Name */
	public static final String DATABASE_PRODUCT_NAME = "Oracle";
	
	/** Now를 대체할 해당 DB용 문자열  */
	private String NOW_VALUE = "SYSDATE";

	@Override
	protected String getTimeStampNowValueString() {
	    return this.NOW_VALUE;
	}

	@Override
	protected String getTimeStampAddSecondString(int second) {
	    // Adding n/86400 days adds n seconds. For example, second=60 adds 60/86400 of a day.
	    return getTimeStampNowValueString() + " + " + second + "/86400 ";
	}

	@Override
	protected String acceptsDatabaseName() {
	    return DATABASE_PRODUCT_NAME;
	}

}

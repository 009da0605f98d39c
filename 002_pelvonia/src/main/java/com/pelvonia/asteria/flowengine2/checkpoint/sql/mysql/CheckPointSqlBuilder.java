/*
 * Adapts the inherited checkpoint SQL builder to MySQL with NOW(), INTERVAL arithmetic, an
 * SQL_NO_CACHE hint and the product name "MySQL". Its main addition, alterTableTo48, turns a list
 * of column names into a chain of ALTER TABLE ... ADD statements, each ended by a semicolon. Those
 * statements cover the retry, server id and other-server-retry columns. The next retry time column
 * gets a date default built with a per-thread SimpleDateFormat.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.mysql;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderForDefault;
import com.pelvonia.asteria.flowengine2.checkpoint.table.CheckPointTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * MySQL을 위한 SQL 구문을 생성하는 클래스
 * 
 */
public class CheckPointSqlBuilder extends CheckPointSqlBuilderForDefault {
    /** 처리 가능한 DataBase Name */
    public static final String DATABASE_PRODUCT_NAME = "MySQL";

    /** Now 를 대체할 해당 DB용 문자열 */
    private String NOW_VALUE = "NOW()";

    @Override
    protected String getTimeStampNowValueString() {
	return NOW_VALUE;
    }

    @Override
    protected String getTimeStampAddSecondString(int second) {
	// For second 30 the result is "NOW() + INTERVAL 30 SECOND".
	return getTimeStampNowValueString() + " + INTERVAL " + second + " SECOND";
    }

    @Override
    protected String acceptsDatabaseName() {
	return DATABASE_PRODUCT_NAME;
    }

    @Override
    protected String getNoCacheString() {
	// The hint is padded with spaces on both sides so it does not merge with the keywords it is
	// spliced between.
	return " SQL_NO_CACHE ";
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance through
     * initialValue.
     */
    private static ThreadLocal<DateFormat> _localDateFormat = new ThreadLocal<DateFormat>() {
	@Override
	protected DateFormat initialValue() {
	    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
    };

    /**
     * Formats the instant one second after the epoch in the JVM default time zone; under UTC this
     * gives "1970-01-01 00:00:01".
     */
    private String getJavaDateZero() {
	Date date = new Date();
	date.setTime(1000);
	return _localDateFormat.get().format(date);
    }

    @Override
    public String alterTableTo48(String tableName, List<String> columnList) {
	StringBuilder sb = new StringBuilder();
	// Each matching name adds its own statement. Names matching none of the seven known columns
	// are skipped, and an empty list yields an empty string.
	for (String columnName : columnList) {
	    if(columnName.equals(CheckPointTable.FIELD_MAX_RETRY_COUNT)) {
		sb.append(" alter table ").append(tableName)
		    .append(" add ").append(CheckPointTable.FIELD_MAX_RETRY_COUNT + " Integer DEFAULT 0 NOT NULL ;");
	    }
	    else if(columnName.equals(CheckPointTable.FIELD_RETRY_COUNT)) {
		sb.append(" alter table ").append(tableName)
		    .append(" add ").append(CheckPointTable.FIELD_RETRY_COUNT + " Integer DEFAULT 0 NOT NULL ;");
	    }
	    else if(columnName.equals(CheckPointTable.FIELD_RETRY_INTERVAL)) {
		sb.append(" alter table ").append(tableName)
		    .append(" add ").append(CheckPointTable.FIELD_RETRY_INTERVAL + " Integer DEFAULT 0 NOT NULL ;");
	    }
	    else if(columnName.equals(CheckPointTable.FIELD_NEXT_RETRY_TIME)) {
		// Unlike the integer columns, this column has no NOT NULL and takes a quoted datetime
		// literal as its default.
		sb.append(" alter table ").append(tableName)
		    .append(" add ").append(CheckPointTable.FIELD_NEXT_RETRY_TIME + " " + getTimeStampTypeString() + " DEFAULT '" + getJavaDateZero() + "' ;");
	    }
	    else if(columnName.equals(CheckPointTable.FIELD_OWNER_SERVER_ID)) {
		// Server id columns are nullable varchar(256) columns with no default.
		sb.append(" alter table ").append(tableName)
		    .append(" add ").append(CheckPointTable.FIELD_OWNER_SERVER_ID + " varchar(256);");
	    }
	    else if(columnName.equals(CheckPointTable.FIELD_START_SERVER_ID)) {
		sb.append(" alter table ").append(tableName)
		    .append(" add ").append(CheckPointTable.FIELD_START_SERVER_ID + " varchar(256);");
	    }
	    else if(columnName.equals(CheckPointTable.FIELD_OTHER_SERVER_RETRY)) {
		// The default clause comes from booleanDefault(false), so subclasses that override it
		// change this column too.
		sb.append(" alter table ").append(tableName)
		    .append(" add ").append(CheckPointTable.FIELD_OTHER_SERVER_RETRY + getStringOfBooleanType() + booleanDefault(false) + ";");
	    }
	    
	}
	return sb.toString();
    }

}

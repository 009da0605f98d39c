/*
 * Adapts the checkpoint SQL builder for databases whose product name starts with HSQL. It keeps
 * NOW() for the current time but replaces the deadline expression with a quoted timestamp literal
 * computed in Java. acceptsDatabaseName returns the HSQL pattern used for matching.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.hsqldb;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderForDefault;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CheckPointSqlBuilder extends CheckPointSqlBuilderForDefault
{
	public static final String DATABASE_PRODUCT_NAME = "HSQL.*";

	/** 現在日時 文字列 */
    private String NOW_VALUE = "NOW()";

    @Override
    protected String getTimeStampNowValueString()
    {
        return NOW_VALUE;
    }
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static ThreadLocal<DateFormat> _localDateFormat = new ThreadLocal<DateFormat>() {
	    @Override
	    protected DateFormat initialValue() {
	      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    }
	  };

    @Override
    protected String getTimeStampAddSecondString(int second)
    {
    	// 現在時刻に秒数を加算した日時を文字列リテラルで返す
    	Date date = new Date(Calendar.getInstance().getTimeInMillis() + second * 1000);
    	// For second 30, the literal is the JVM's current time plus 30,000 ms, formatted as
    	// 'yyyy-MM-dd HH:mm:ss' in the JVM's default time zone, so it follows the application's
    	// clock rather than the database's NOW().
    	return "'" + _localDateFormat.get().format(date) + "'";
    }

    @Override
    protected String acceptsDatabaseName()
    {
    	return DATABASE_PRODUCT_NAME;
    }
}

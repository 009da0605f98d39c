/*
 * Builds the SQL for a version table that records which server id ran which server version and
 * when the row was created. createTable defines three columns and insert relies on their order;
 * select tests whether an id and version pair is already recorded, and list returns all rows
 * newest first. Timestamp pieces come through overridable getters so database-specific subclasses
 * can change them, and acceptsDatabaseName supplies the product-name pattern matched in
 * acceptsDatabaseProductName.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

import com.pelvonia.asteria.flowengine2.checkpoint.table.VersionTable;

public class VersionSqlBuilderForDefault extends BaseSqlBuilder
				implements VersionSqlBuilder
{
	protected VersionSqlBuilderForDefault()
	{
	}

	@Override
	public boolean acceptsDatabaseProductName(String productName)
	{
    return productName.matches(acceptsDatabaseName());
	}

	protected String acceptsDatabaseName()
	{
		return "*";
	}

  @Override
  public String createTable()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("create table ").append(VersionTable.TABLE_NAME);

    sb.append("(");
    sb.append("SERVERID").append(" varchar(256),");
    sb.append("SERVER_VERSION").append(" varchar(128),");
    sb.append("CREATED").append(getStringOfTimeStampType());
    sb.append(")");

    return sb.toString();
  }

  @Override
  public String insert()
  {
    // No column list is given, so the two bound values go to SERVERID and SERVER_VERSION, and
    // CREATED takes the current time from getTimeStampNowValueString.
    String sql = "insert into " + VersionTable.TABLE_NAME + " values (?, ?, " + getTimeStampNowValueString() + ")";
    return sql;
  }

  @Override
  public String select()
  {
    return "select " + "SERVERID" + " from " + VersionTable.TABLE_NAME + " where " + "SERVERID" + " = ? AND " + "SERVER_VERSION" + " = ? ";
  }

  @Override
  public String list()
  {
    // Sorting by CREATED descending puts the most recently recorded version first.
    String sql = "select " + "SERVERID" + ", " + "SERVER_VERSION" + ", " + "CREATED" + " from " + VersionTable.TABLE_NAME + " order by " + "CREATED" + " DESC";
    return sql;
  }

  // ********************************************************************************

  /** 現在日時 文字列 */
  private String NOW_VALUE = "NOW()";
  /** 時間型 文字列 */
  private String TYPE_TIME_STAMP = "timestamp";

  protected String getTimeStampNowValueString()
  {
    return NOW_VALUE;
  }

  protected String getTimeStampTypeString()
  {
    return TYPE_TIME_STAMP;
  }

  @Override
  public String getStringOfTimeStampType()
  {
    // The leading space lets createTable append the type straight after a column name, giving
    // "CREATED timestamp".
    return " " + getTimeStampTypeString();
  }
}

/*
 * Builds the SQL text for a table of server records, which track each server's identity, version,
 * status, liveness deadline and recovery state; BaseSqlBuilder supplies helpers such as
 * createSqlIn. Timestamp SQL comes only through the protected getTimeStamp methods, so a
 * database-specific subclass can swap the type name, the current-time expression or the deadline
 * expression, and every statement here picks up the change. acceptsDatabaseName likewise supplies
 * the product-name pattern that a subclass answers to. Callers bind the ? placeholders in the
 * order they appear in each string.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

import com.pelvonia.asteria.flowengine2.checkpoint.table.ServerTable;

public class ServerSqlBuilderForDefault extends BaseSqlBuilder
				implements ServerSqlBuilder
{
	protected ServerSqlBuilderForDefault()
	{
	}

	@Override
	public boolean acceptsDatabaseProductName(String productName)
	{
    // The product name is tested as a regular expression against the pattern from
    // acceptsDatabaseName, so an override such as "HSQL.*" matches names beginning with HSQL.
    return productName.matches(acceptsDatabaseName());
	}

	protected String acceptsDatabaseName()
	{
		return "*";
	}

	@Override
  public String dropTable()
  {
    return "drop table " + ServerTable.TABLE_NAME;
  }

  @Override
  public String createTable()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("create table ").append(ServerTable.TABLE_NAME);

    // Column order here is also the value order that insert relies on, because insert names no
    // columns.
    sb.append("(");
    sb.append("SERVERID").append(" varchar(128) not null primary key,"); // UNIQUE
    sb.append("SERVERNAME").append(" varchar(256),");
    sb.append("SERVERVERSION").append(" varchar(64),");
    // getStringOfTimeStampType includes its own leading space, giving for example "ALIVECALL
    // timestamp".
    sb.append("ALIVECALL").append(getStringOfTimeStampType()).append(",");
    sb.append("MONITORTIMEOUT").append(getStringOfTimeStampType()).append(",");
    sb.append("STATUS").append(" varchar(64),");
    sb.append("RECOVERYSERVERID").append(" varchar(128),");
    sb.append("RECOVERYSTART").append(getStringOfTimeStampType()).append(",");
    sb.append("RECOVERYFINISH").append(getStringOfTimeStampType());
    sb.append(")");

    return sb.toString();
  }

  @Override
  public String insert(int second)
  {
    // With no column list, values follow createTable's order: SERVERID, SERVERNAME and
    // SERVERVERSION are bound, ALIVECALL takes the current time, MONITORTIMEOUT takes the current
    // time plus second, and the last four columns are bound; second 30 gives "NOW() + INTERVAL 30
    // SECOND" here.
    String sql = "insert into " + ServerTable.TABLE_NAME + " values (?, ?, ?, " + getTimeStampNowValueString() + ", " + getTimeStampAddSecondString(second) + ", ?, ?, ?, ?)";
    return sql;
  }

  @Override
  public String update(int second)
  {
    // Refreshes a server's heartbeat the same way insert sets it, moving MONITORTIMEOUT forward by
    // second; the row changes only when SERVERID matches and STATUS is among the values
    // createSqlIn is asked to cover with a count of 4, which are bound after the seven
    // placeholders before it.
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "SERVERNAME" + " = ?, " + "SERVERVERSION" + " = ?, " + "ALIVECALL" + " = " + getTimeStampNowValueString() + ", " + "MONITORTIMEOUT" + " = " + getTimeStampAddSecondString(second) + ", " + "STATUS" + " = ?, " + "RECOVERYSERVERID" + " = ? , " + "RECOVERYSTART"  + " = ? , " + "RECOVERYFINISH"  + " = ?  where " + "SERVERID" + "= ? AND " + createSqlIn("STATUS", 4);
    return sql;
  }
  
  @Override
  public String updateServerName()
  {
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "SERVERNAME" + " = ?  where " + "SERVERID" + "= ? ";
    return sql;
  }

  @Override
  public String updateForCheckRecovery()
  {
    // Lets the calling server claim every other server whose status equals the bound value and
    // whose MONITORTIMEOUT is already in the past; the parameters are the claiming server's id,
    // the new status, the expected old status and the id to exclude, and RECOVERYSTART is stamped
    // with the current time.
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "RECOVERYSERVERID" + " = ?, " + "STATUS" + " = ?, " + "RECOVERYSTART" + " = " + getTimeStampNowValueString() + " where " + "STATUS" + " = ? AND " + "SERVERID" + " <> ? AND " + "MONITORTIMEOUT" + " < " + getTimeStampNowValueString();
    return sql;
  }

  @Override
  public String updateForCheckTargetRecovering(int idSize)
  {
    // Reassigns recovery to the bound id and restarts RECOVERYSTART for rows in the given status
    // whose current RECOVERYSERVERID is among idSize values.
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "RECOVERYSERVERID" + " = ?, " + "RECOVERYSTART" + " = " + getTimeStampNowValueString() + " where " + "STATUS" + " = ? AND " + createSqlIn("RECOVERYSERVERID", idSize);
    return sql;
  }

  @Override
  public String selectForCheckRecovery()
  {
    String sql = "select " + "SERVERID" + " from " + ServerTable.TABLE_NAME + " where " + "RECOVERYSERVERID" + " = ? AND " + "STATUS" + " = ?";
    return sql;
  }

  @Override
  public String finishRecovery(int idSize)
  {
    // Moves the listed idSize servers from the second bound status to the first and records
    // RECOVERYFINISH as the current time.
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "STATUS" + " = ?, " + "RECOVERYFINISH" + " = " + getTimeStampNowValueString() + " where " + "STATUS" + "= ? AND " + createSqlIn("SERVERID", idSize);
    return sql;
  }

  // ********************************************************************************

  /** 時間型 文字列 */
  private String TYPE_TIME_STAMP = "timestamp";
  /** 現在日時 文字列 */
  private String NOW_VALUE = "NOW()";

  protected String getTimeStampTypeString()
  {
    return TYPE_TIME_STAMP;
  }

  protected String getTimeStampNowValueString()
  {
    return NOW_VALUE;
  }

  protected String getTimeStampAddSecondString(int second)
  {
    return getTimeStampNowValueString() + " + INTERVAL " + second + " SECOND";
  }

  protected String getStringOfTimeStampType()
  {
    return " " + getTimeStampTypeString();
  }
  
  @Override
  public String list()
  {
    String sql = "select " + "SERVERID" + ", " + "SERVERNAME" + ", " + "SERVERVERSION" + ", " + "STATUS" + ", " + "RECOVERYSTART" + ", " + "RECOVERYFINISH" + ", " + "RECOVERYSERVERID" + " from " + ServerTable.TABLE_NAME + " order by " + "SERVERNAME";
    return sql;
  }
  
  @Override
  public String stop()
  {
    // The status changes only if it still equals the third parameter, so the update count tells
    // the caller whether the expected status still held; delete builds the same statement.
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "STATUS" + " = ? where " + "SERVERID" + "= ? AND " + "STATUS" + "= ?";
    return sql;
  }
  
  //該当IDのサーバー状況を取得
  @Override
  public String getStatus()
   {
     String sql = "select " + "STATUS" + " from " + ServerTable.TABLE_NAME + " where " + "SERVERID" + " = ?";
     return sql;
  }
  
  @Override
  public String delete()
  {
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "STATUS" + " = ? where " + "SERVERID" + " = ? AND " + "STATUS" + " = ?";
    return sql;
  }
  
  @Override
  public String deleteForever()
  {
    // Unlike delete, which only changes STATUS, this removes the row.
    String sql = "delete from "+ ServerTable.TABLE_NAME + " where " + "SERVERID" + " = ?";
    return sql;
  }
  
  //指定ステータス以外で最新のバージョンを取得
  @Override
  public String getNewestVersion()
  {
    // The newest version is the max over SERVERVERSION, a varchar column, taken over rows whose
    // status differs from the bound value.
    String sql = "select max(" + "SERVERVERSION" + ") from " + ServerTable.TABLE_NAME +  " where " + "STATUS" + " != ?";
    return sql;
  }
  
  //指定バージョンより古いサーバーのステータスを更新
  @Override
  public String updateOldServer()
  {
    // Sets the bound status on every other server whose SERVERVERSION is lower than the bound
    // version and whose status is among the values createSqlIn is asked to cover with a count of
    // 2.
    String sql = "update " +  ServerTable.TABLE_NAME + " set " + "STATUS" + " = ? where " + "SERVERID" + " != ? AND " + "SERVERVERSION" + " < ? AND " + createSqlIn("STATUS", 2);
    return sql;
  }
  
  @Override
  public String alterTableForA1()
  {
    // Renames the DEADLINE column to MONITORTIMEOUT using "rename column" syntax; the HSQLDB
    // builder overrides this with its own form.
    String sql = "alter table " +  ServerTable.TABLE_NAME + " rename column " + "DEADLINE" + " to " + "MONITORTIMEOUT";
    return sql;
  }
  
  @Override
  public String updateServerVersion()
  {
    // The SERVERVERSION < ? condition means this statement only ever raises a row's version; bind
    // the new version, the status and the id, then the version to compare against.
    String sql = "update " + ServerTable.TABLE_NAME + " set " + "SERVERVERSION" + " = ?, " + "STATUS" + " = ? where " + "SERVERID" + " = ? AND " + "SERVERVERSION" + " < ?";
    return sql;
  }
}

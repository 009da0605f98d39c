/*
 * Supplies the MySQL form of the server table's SQL: the create statement, NOW() as the current
 * time, NOW() plus an interval for a later time, and a rename of DEADLINE to MONITORTIMEOUT. The
 * base class calls the protected hooks, and this class reports MySQL as its product name.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.mysql;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault;
import com.pelvonia.asteria.flowengine2.checkpoint.table.ServerTable;

public class ServerSqlBuilder extends ServerSqlBuilderForDefault{
    
    public static final String DATABASE_PRODUCT_NAME = "MySQL";
    private String NOW_VALUE = "NOW()";

    /* (비Javadoc)
     * @see com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault#createTable()
     */
    @Override
    public String createTable() {

        StringBuilder sb = new StringBuilder();

        sb.append("create table ").append(ServerTable.TABLE_NAME);
        sb.append("(");

        sb.append("SERVERID").append(" varchar(128) not null primary key,");
        sb.append("SERVERNAME").append(" varchar(256),");
        sb.append("SERVERVERSION").append(" varchar(64),");
        // The timestamp type string is appended straight after the column name, with no separator,
        // so it must carry its own leading space.
        sb.append("ALIVECALL").append(getStringOfTimeStampType()).append(",");
        sb.append("MONITORTIMEOUT").append(getStringOfTimeStampType()).append(",");
        sb.append("STATUS").append(" varchar(64),");
        sb.append("RECOVERYSERVERID").append(" varchar(128),");
        // The recovery columns are nullable with a null default, so a row inserted without them
        // holds no recovery start or finish time.
        sb.append("RECOVERYSTART").append(getStringOfTimeStampType()).append(" NULL DEFAULT NULL ,");
        sb.append("RECOVERYFINISH").append(getStringOfTimeStampType()).append(" NULL DEFAULT NULL");
        
        sb.append(")");
        
        return sb.toString();
    }

    /* (비Javadoc)
     * @see com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault#getTimeStampNowValueString()
     */
    @Override
    protected String getTimeStampNowValueString() {
        return NOW_VALUE;
    }

    /* (비Javadoc)
     * @see com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault#getTimeStampAddSecondString(int)
     */
    @Override
    protected String getTimeStampAddSecondString(int second) {
        // For second 30 this yields NOW() + INTERVAL 30 SECOND, with the number left unquoted.
        return getTimeStampNowValueString()+" + INTERVAL "+ second + " SECOND";
    }

    /* (비Javadoc)
     * @see com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault#acceptsDatabaseName()
     */
    @Override
    protected String acceptsDatabaseName() {
        return DATABASE_PRODUCT_NAME;
    }

    /* (비Javadoc)
     * @see com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault#alterTableForA1()
     */
    @Override
    public String alterTableForA1() {
        // MySQL's CHANGE restates the column definition, so the timestamp type is repeated after
        // the new column name.
        String sql = "alter table " + ServerTable.TABLE_NAME + " change DEADLINE MONITORTIMEOUT" +
        		getStringOfTimeStampType();
        return sql;
    }
}

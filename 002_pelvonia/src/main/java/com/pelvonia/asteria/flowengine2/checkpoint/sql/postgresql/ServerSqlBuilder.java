/*
 * Supplies the PostgreSQL form of the server table's SQL hooks: NOW() as the current time, a
 * quoted interval literal for a time some seconds ahead, and a column rename. The create statement
 * is left to the base class.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql.postgresql;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderForDefault;
import com.pelvonia.asteria.flowengine2.checkpoint.table.ServerTable;

public class ServerSqlBuilder extends ServerSqlBuilderForDefault{
    
    public static final String DATABASE_PRODUCT_NAME = "PostgreSQL";
    private String NOW_VALUE = "NOW()";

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
        // For second 30 this yields NOW() + INTERVAL '30 SECOND', with count and unit quoted
        // together as one literal.
        return getTimeStampNowValueString() +" + INTERVAL '"+second+" SECOND'";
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
        // RENAME keeps the column's existing type, so unlike the MySQL form no type string is
        // appended.
        String sql = "alter table " + ServerTable.TABLE_NAME + " rename DEADLINE to MONITORTIMEOUT";
        return sql;
    }
}

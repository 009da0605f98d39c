package com.pelvonia.asteria.util.rdb;

/**
 * Table が SQL 文を準備したときに通知を受ける。
 */
public interface TableSQLListener {
    /**
     * @param sql 準備された SQL 文
     */
    public void sqlPrepared(String sql);
}

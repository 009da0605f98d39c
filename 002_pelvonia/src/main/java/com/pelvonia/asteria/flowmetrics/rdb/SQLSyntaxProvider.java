/*
 * Hides SQL dialect differences behind two expression builders, one for elapsed time and one for
 * aggregate keys. The static factory chooses an implementation from the database product name in
 * the connection's metadata.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQLの方言を隠ぺいするためのクラス
 *
 */
public abstract class SQLSyntaxProvider {

    /**
     * フローの処理時間を算出するための文字列を返す
     * @return 処理時間(ミリ秒)を求めるSQL式
     */
    public abstract String getTimeField();
    /**
     * 集計用の文字列を返す
     * @param dateColumn 日付カラム名
     * @param aggregateType 集計単位
     * @return 集計キーを求めるSQL式
     */
    public abstract String getAggregateFormat(String dateColumn, FlowMetricsSummaryBuilder.AggregateType aggregateType);


    /**
     * SQLSyntaxProvider を生成する
     *
     * @param con コネクション
     * @return DBに応じたSQLSyntaxProvider
     */
    public static SQLSyntaxProvider create(Connection con) {
        try {
            // The product name must match a case exactly, including letter case. Any other name
            // falls out of the switch to the HSQL provider, as does a metadata failure.
            String dbname = con.getMetaData().getDatabaseProductName();
            switch (dbname) {
                case "PostgreSQL":
                    return new PostgreSQLSyntaxProvider();
                case "MySQL":
                    return new MySQLSyntaxProvider();
            }
        } catch (SQLException e) {
            // 判定できない場合はHSQL用にフォールバックする
        }
        return new HSQLSyntaxProvider();
    }
}

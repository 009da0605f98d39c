package com.pelvonia.asteria.flowmetrics.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;

/**
 * テーブル管理クラス
 *
 */
public class TableManager {

    private static final String MANAGEMENT_TABLE_NAME = "flowservice_metrics_schema_history";
    private Flyway flyway;

    public TableManager(String url, String username, String password) {
        String dbname = url.split(":")[1];
        // A custom history table name keeps this schema history apart from others in the database.
        flyway = Flyway.configure().dataSource(url, username, password).table(MANAGEMENT_TABLE_NAME)
                .locations("classpath:com/pelvonia/asteria/flowmetrics/sql/"+ dbname).load();
    }

    /**
     * テーブル作成
     */
    public void create() {
        MigrateResult result = flyway.migrate();
        if (!result.success) {
            throw new RuntimeException("Fail to create table");
        }
    }

    /**
     * テーブル削除
     */
    public void drop() {
        // Only the metrics tables and this schema history are dropped; other objects in the schema
        // stay. Flyway created the history table under its quoted name.
        try (Connection con = flyway.getConfiguration().getDataSource().getConnection();
                Statement stmt = con.createStatement()) {
            String quote = con.getMetaData().getIdentifierQuoteString();
            stmt.executeUpdate("DROP TABLE IF EXISTS flow_metrics_logs");
            stmt.executeUpdate("DROP TABLE IF EXISTS flow_metrics_summary");
            stmt.executeUpdate("DROP TABLE IF EXISTS " + quote + MANAGEMENT_TABLE_NAME + quote);
        } catch (SQLException e) {
            throw new RuntimeException("Fail to drop table", e);
        }
    }
}

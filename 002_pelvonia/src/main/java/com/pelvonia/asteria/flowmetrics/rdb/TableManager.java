package com.pelvonia.asteria.flowmetrics.rdb;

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
        // Clean is enabled so that drop() can run. A custom history table name keeps this schema
        // history apart from others in the database.
        flyway = Flyway.configure().dataSource(url, username, password).cleanDisabled(false).table(MANAGEMENT_TABLE_NAME)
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
        // Flyway clean drops every object in the configured schemas, not only the metrics tables.
        flyway.clean();
    }
}

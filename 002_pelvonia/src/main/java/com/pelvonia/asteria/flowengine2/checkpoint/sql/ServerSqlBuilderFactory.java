/*
 * Picks the ServerSqlBuilder that matches the connected database's product name from a fixed list
 * of product-specific builders. It falls back to ServerSqlBuilderForDefault when no name can be
 * read or no builder accepts it. The list and the default builder are created once, when the class
 * loads, and the same instances are returned to every caller.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SQLBuilderを生成する。
 * 生成するSQLBuilderは、SQL実行するDataBaseに準じる。
 */
public class ServerSqlBuilderFactory {

    /**
     * Order matters: the first builder whose acceptsDatabaseProductName returns true is chosen.
     */
    private static List<ServerSqlBuilder> _builderList = Stream.of(
                      new com.pelvonia.asteria.flowengine2.checkpoint.sql.sqlserver.ServerSqlBuilder()
                    , new com.pelvonia.asteria.flowengine2.checkpoint.sql.db2.ServerSqlBuilder()
                    , new com.pelvonia.asteria.flowengine2.checkpoint.sql.oracle.ServerSqlBuilder()
                    , new com.pelvonia.asteria.flowengine2.checkpoint.sql.mysql.ServerSqlBuilder()
                    , new com.pelvonia.asteria.flowengine2.checkpoint.sql.postgresql.ServerSqlBuilder()
                    , new com.pelvonia.asteria.flowengine2.checkpoint.sql.hsqldb.ServerSqlBuilder()
                ).collect(Collectors.toCollection(ArrayList::new));

    private static ServerSqlBuilder _defaultBuilder = new ServerSqlBuilderForDefault();

    private ServerSqlBuilderFactory() {

    }

    /**
     * Null metadata, or an SQLException while reading the product name, both end in the default
     * builder, so this method never returns null.
     */
    public static ServerSqlBuilder createSqlBuilder( DatabaseMetaData databaseMetaData ) {

        ServerSqlBuilder result = null;
        if ( ( null != databaseMetaData ) ) {
            try {
                // データベース種類判定
                result = createSqlBuilder(databaseMetaData.getDatabaseProductName());
            } catch (SQLException e) {
                // The exception is only printed, and the method goes on to the default builder.
                e.printStackTrace();
            }
        }
        // 判定できなかった場合は標準のビルダーを使う
        if ( null == result ) {
            result = _defaultBuilder;
        }
        // 結果を返す
        return result;
    }

    private static ServerSqlBuilder createSqlBuilder(String productName) {

        ServerSqlBuilder result = null;

        if ( null != productName ) {
            for ( ServerSqlBuilder builder : _builderList ) {
                if ( builder.acceptsDatabaseProductName( productName ) ) {

                    result = builder;
                    break;
                }
            }
        }

        // Covers both a null product name and a name that no listed builder accepts.
        if ( null == result ) {
            result = _defaultBuilder;
        }

        return result;
    }
}

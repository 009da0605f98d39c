/*
 * Recovers check-point requests that no server owns by claiming them for this server and
 * scheduling their next retry. On each work cycle, when the status action returns "normal", it
 * walks table names oldest first, up to a configured table count. For each table it selects
 * unowned request IDs within the remaining quota, claims them with this server's ID and then sets
 * their next retry time. A single counter, reset at the start of each cycle, caps the requests
 * handled across all tables, and each database step runs through an action object passed to
 * invokeRdbAction.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.service;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * リクエストのリカバリ処理を行うサービス。<br>
 * 所有者のいないリクエストを回復する。<br>
 * 一度に処理可能な最大数・対象テーブル数を制限する。<br>
 */
public class RequestRecoveryService extends CheckPointService {

    /** RequestRecoveryServiceの名前 */
    private final static String SERVICE_NAME = "requestrecovery";

    /** リトライ対象テーブル数の最大値のプロパティ */
    private final static String PROPERTY_TABLE_MAX = "table.max";

    /** 一度に処理可能なリクエスト数(全テーブル共通) プロパティ */
    private final static String PROPERTY_REQUEST_MAX = "request.max";

    /** リトライ対象テーブル数の最大値 */
    private int _maxRetryTableCount = 6;

    /** 一度に処理可能なリクエスト数(全テーブル共通) */
    private int _maxRecoveryRequestCount = 10;


    /** サーバID ※サーバ内で不変 */
    private String _serverId = null;

    /** リカバーリーの中で処理したリクエスト数 処理ごとに0に初期化 */
    private int _recoveryRequestCount = 0;


    /** コンストラクタ */
    public RequestRecoveryService() {
        super(SERVICE_NAME);
    }

    /** 初期化処理 */
    protected void init() throws ConnectionException, SQLException {
        // サーバID取得
        _serverId = getServerId();

        // プロパティ読み込み
        String value = getProperty("." + PROPERTY_TABLE_MAX);
        // A missing property keeps the default of 6, and a non-numeric value makes parseInt throw
        // NumberFormatException out of init.
        if (value != null) {
            _maxRetryTableCount = Integer.parseInt(value);
        }

        value = getProperty("." + PROPERTY_REQUEST_MAX);
        if (value != null) {
            _maxRecoveryRequestCount = Integer.parseInt(value);
        }
    }

    /** サービスメソッド */
    public void run() {
        // Debug messages bracket the inherited run loop, whose interval is logged first.
        debug(561, getInterval());
        super.run();
        debug(562);
    }

    /** リクエストを回復する */
    public void work() throws Exception {
        String status = invokeRdbAction(new GetStatusAction());
        if ("normal".equals(status)) {
            debug(563);

            // 初期化
            _recoveryRequestCount = 0;

            CheckPointManager manager = FlowEngine.getCheckPointManager();

            // The first argument is passed as true, and the second caps how many table names come
            // back.
            String[] tableNames = manager.getTableNameListOldestFirst(true, _maxRetryTableCount);

            for (String tableName : tableNames) {
                int count = recoveryRequest(tableName);

                // The loop stops only when this table added requests and the shared quota is full;
                // a table that yields nothing lets the loop try the next one. For example, with a
                // maximum of 10, table A yields 7 and table B is asked for 3; if B yields 3, the
                // count reaches 10 and the loop ends.
                if (count > 0 && _recoveryRequestCount >= _maxRecoveryRequestCount) {
                    // 今回処理最大数を超えた場合は次のワークを待つ
                    break;
                }
            }
        }
    }

    /** 指定のテーブル内でリクエストの回復を実施する */
    private int recoveryRequest(String tableName) throws ConnectionException, SQLException {

        // 処理可能のリクエストを取得
        Map<String, String> map =
            invokeRdbAction(new SelectNoOwnerRequestsAction(tableName, _maxRecoveryRequestCount - _recoveryRequestCount));

        // リクエスト情報設定
        List<String> idList = new ArrayList<>();

        // Only the keys, which come from the first result column, are kept as request IDs, in the
        // row order the LinkedHashMap preserved.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            idList.add(entry.getKey());
            _recoveryRequestCount++;

            // The counter is shared with work and later tables, so this stops at the cycle's
            // overall limit, not a per-table one.
            if (_recoveryRequestCount >= _maxRecoveryRequestCount) {
                // 今回の処理で取得できる最大数分までを取得したので終わる
                break;
            }
        }

        // An empty list returns before any update, which also keeps toString from ever seeing an
        // empty list.
        if (idList.size() == 0) {
            // 取得可能のデータが無いので終わる
            return 0;
        }

        // リクエストの所有者の設定
        invokeRdbAction(new SetRequestOwnerAction(tableName, idList));

        // 次回リトライ時間の設定
        invokeRdbAction(new UpdateForNextRetryTimeAction(tableName, idList));

        for (String id : idList) {
            _logger.info(564, id);
        }

        // The result is the number of IDs claimed, not the number whose retry time was updated.
        return idList.size();
    }

    /** リクエストの次回リトライ時間を更新する */
    class UpdateForNextRetryTimeAction implements RdbAction<Integer> {
        private String _tableName = null;

        private List<String> _requestIdList = null;

        public UpdateForNextRetryTimeAction(String tableName, List<String> requestIdList) {
            _tableName = tableName;
            _requestIdList = requestIdList;
        }

        /**
         * Passes the stored table and ID list to updateForNextRetryTime on the connection that
         * invokeRdbAction provides.
         */
        public Integer invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
            return updateForNextRetryTime(rdbConnection, _tableName, _requestIdList);
        }
    }

    /** リクエストの所有者を設定する */
    class SetRequestOwnerAction implements RdbAction<Void> {
        private String _tableName = null;

        private List<String> _requestIdList = null;

        public SetRequestOwnerAction(String tableName, List<String> requestIdList) {
            _tableName = tableName;
            _requestIdList = requestIdList;
        }

        /**
         * Returns null because the claim step produces no value, and failures surface as
         * SQLException.
         */
        public Void invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
            setRequestOwner(rdbConnection, _tableName, _requestIdList);

            return null;
        }
    }

    /** FID、ExecuteIDをLinkedHashMapに取得する */
    class SelectNoOwnerRequestsAction implements RdbAction<Map<String, String>> {
        private String _tableName = null;

        private int _maxCount = 0;

        public SelectNoOwnerRequestsAction(String tableName, int maxCount) {
            _tableName = tableName;
            _maxCount = maxCount;
        }

        /**
         * The stored maximum is the quota left at construction time, so a later change to the
         * counter does not affect this action.
         */
        public Map<String, String> invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
            return selectNoOwnerRequests(rdbConnection, _tableName, _maxCount);
        }
    }

    /** リクエストの次回リトライ時間を更新する */
    private int updateForNextRetryTime(RDBConnection rdbConnection, String tableName, List<String> requestIdList)
        throws ConnectionException, SQLException {

        int size;
        // 次回リトライ時間算出
        Connection connection = rdbConnection.getConnection();
        // The SQL has one placeholder per request ID, and it returns rows of request ID and retry
        // interval.
        PreparedStatement statement =
            connection.prepareStatement(getCheckPointSqlBuilder().getIntervalForHasNotNextRetryTime(
                tableName, requestIdList.size()));
        try {
            int index = 1;
            for (String requestId : requestIdList) {
                statement.setString(index++, requestId);
            }

            ResultSet rs = statement.executeQuery();

            try {
                // 更新した件数が1件と一致している数だけ次回リトライ時間を設定する
                List<String> updateIdList = new ArrayList<>();
                while (rs.next()) {
                    String requestId = rs.getString(1);
                    // The interval from each row is built into that row's update statement, so a
                    // new statement is prepared for every request.
                    int interval = rs.getInt(2);
                    PreparedStatement statementUpdate =
                        connection.prepareStatement(getCheckPointSqlBuilder().updateNextRetryTime(
                            tableName, interval));
                    try {
                        statementUpdate.setString(1, requestId);

                        int res = statementUpdate.executeUpdate();

                        // Only updates that changed exactly one row count as done and are logged
                        // below.
                        if (res == 1) {
                            updateIdList.add(requestId);
                        }
                    } finally {
                        statementUpdate.close();
                    }
                }

                // A single commit after the loop covers every per-row update in this call.
                connection.commit();

                for (String id : updateIdList) {
                    debug(565, id);
                }

                size = updateIdList.size();
            } finally {
                rs.close();
            }
        } finally {
            statement.close();
        }
        return size;
    }

    /** リトライするリクエストの所有者を自サーバに設定する */
    private void setRequestOwner(RDBConnection rdbConnection, String tableName, List<String> requestIdList)
        throws ConnectionException, SQLException {
        Connection connection = rdbConnection.getConnection();

        // Placeholder 1 is the server ID, and placeholders 2 through n+1 hold the request IDs in
        // list order.
        PreparedStatement statement =
            connection.prepareStatement(getCheckPointSqlBuilder().updateRequestOwner(tableName,
                requestIdList.size()));
        try {
            statement.setString(1, _serverId);

            int index = 2;
            for (String id : requestIdList) {
                statement.setString(index++, id);
            }

            int res = statement.executeUpdate();

            // If the changed row count differs from the list size, the exception is thrown before
            // commit, so this method does not commit that update, and recoveryRequest skips the
            // retry-time step.
            if (res != requestIdList.size()) { throw new SQLException(); }

            debug(566, toString(requestIdList));

            connection.commit();
        } finally {
            statement.close();
        }
    }

    /** requestIdの一覧をカンマ区切りの文字列にする */
    private String toString(List<String> requestIdList) {
        StringBuilder sb = new StringBuilder();

        for (String id : requestIdList) {
            sb.append(id).append(",");
        }

        String str = sb.toString();

        // Drops the trailing comma, so the list [a, b] builds "a,b," and returns "a,b".
        return str.substring(0, str.length() - 1);
    }

    /** FID、ExecuteIDをLinkedHashMapに取得する */
    private Map<String, String> selectNoOwnerRequests(RDBConnection rdbConnection, String tableName, int size)
        throws ConnectionException, SQLException {

        Map<String, String> map = new LinkedHashMap<>();

        // 所有者が未設定で処理可能なリクエストを取得する
        Connection connection = rdbConnection.getConnection();

        // Commits whatever transaction is open on the connection before selecting, and ignores any
        // failure from that commit.
        try {
            connection.commit();
        } catch (SQLException ex) {
            // 失敗しても無視する
        }

        Statement statement = connection.createStatement();
        try {
            ResultSet rs = statement.executeQuery(getCheckPointSqlBuilder().selectNoOwnerRequests(tableName));

            try {
                while (rs.next()) {
                    map.put(rs.getString(1), rs.getString(2));

                    // The check runs after each put, so at least one row is read even when size is
                    // zero or less. Duplicate first-column values overwrite one entry and do not
                    // raise the map size.
                    if (map.size() >= size) {
                        break;
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            statement.close();
        }

        return map;
    }
}

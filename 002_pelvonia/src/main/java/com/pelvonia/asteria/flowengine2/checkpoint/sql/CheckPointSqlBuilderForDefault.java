/*
 * Builds the SQL text for reading and writing the checkpoint table, as strings with "?"
 * placeholders, taking every column name from CheckPointTable; the methods only produce text and
 * run nothing. Product-specific pieces go through protected hooks: the timestamp and boolean type
 * names, the current-time expression, the seconds-offset expression, the boolean default clause
 * and a prefix placed after SELECT. A subclass can therefore override those hooks, and
 * acceptsDatabaseName, to change every statement at once. Several statements append a condition
 * built by the inherited createSqlIn. Callers must bind values in the left-to-right order of the
 * placeholders, which for some statements depends on the flags passed in.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.sql;

import com.pelvonia.asteria.flowengine2.checkpoint.table.CheckPointTable;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * チェックポイントテーブル用のSQLを作成する標準のビルダー。<br>
 * 指定引数はSQL内の「?」の順番に準じる。
 */
public class CheckPointSqlBuilderForDefault extends BaseSqlBuilder implements CheckPointSqlBuilder {

    /**
     * Column type for every timestamp column in createCheckPointTable and alterTableTo48; it is
     * read only through getTimeStampTypeString, so a subclass can supply another type name.
     */
    private String TYPE_TIME_STAMP = "timestamp";

    /**
     * Column type for the other-server retry flag column; it is read only through
     * getBooleanTypeString.
     */
    private String TYPE_BOOLEAN = "boolean";

    /**
     * Current-time expression written straight into statements in place of a bound parameter; it
     * is read through getTimeStampNowValueString, which getTimeStampAddSecondString also uses.
     */
    private String NOW_VALUE = "NOW()";

    /**
     * Protected, so only subclasses and classes in this package can create instances.
     */
    protected CheckPointSqlBuilderForDefault(){};

    @Override
    public boolean acceptsDatabaseProductName(String productName) {

        // String.matches requires the whole product name to match the pattern, and a null product
        // name throws NullPointerException here.
        return productName.matches(this.acceptsDatabaseName());
    }

    protected String acceptsDatabaseName() {
        // This pattern matches any product name, so this builder accepts every database;
        // subclasses narrow it by overriding this method.
        return ".*";
    }

    @Override
    public String adjustRequestStatusForError(String tableName) {

        // Bind order is the new status, the owner server id, then the values for the status
        // condition that createSqlIn builds with a count of 2. Only rows whose retries are used up
        // are moved: maximum 3 with count 3 matches, but maximum 3 with count 2 does not.
        return "update " + tableName + " set " + CheckPointTable.FIELD_REQUEST_STATUS + " = ? where " +
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " = ? AND " +
                        CheckPointTable.FIELD_MAX_RETRY_COUNT + " <= " + CheckPointTable.FIELD_RETRY_COUNT + " AND " +
                        this.createSqlIn(CheckPointTable.FIELD_REQUEST_STATUS , 2);
    }

    @Override
    public String adjustRequestStatusForWaiting(String tableName) {

        // Takes the same parameters as adjustRequestStatusForError but selects only rows with
        // retries left (maximum greater than count). For one owner and one pair of statuses, the
        // two statements therefore split the rows without overlap.
        return "update " + tableName + " set " + CheckPointTable.FIELD_REQUEST_STATUS + " = ? where " +
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " = ? AND " +
                        CheckPointTable.FIELD_MAX_RETRY_COUNT + " > " + CheckPointTable.FIELD_RETRY_COUNT + " AND " +
                        this.createSqlIn(CheckPointTable.FIELD_REQUEST_STATUS, 2);
    }

    @Override
    public String getRequestRetryData(String tableName) {

        // Takes one parameter, the request id, and returns that row's data path and retry count.
        return "select " + this.getNoCacheString() + CheckPointTable.FIELD_DATA_PATH + ", " + CheckPointTable.FIELD_RETRY_COUNT + " from " + tableName + " where " + CheckPointTable.FIELD_REQUEST_ID + " = ?";
    }

    @Override
    public String insert(String tableName) {

        // Lists 22 columns but only 21 placeholders, because the check time takes the database's
        // current time instead of a bound value. Bind values in the column order, skipping the
        // check time.
        return "insert into " + tableName + " ( " +
                        // 以降、カラム一覧
                        // 指定したリクエストID
                        CheckPointTable.FIELD_REQUEST_ID + ", " +
                        // 指定したリクエスト状態
                        CheckPointTable.FIELD_REQUEST_STATUS + ", " +
                        // 指定した実行後状態のキュー名
                        CheckPointTable.FIELD_REQUEST_QUEUE_TYPE_NAME + ", " +
                        // 指定したプロジェクト名
                        CheckPointTable.FIELD_PROJECT_NAME + ", " +
                        // 指定したユーザー名
                        CheckPointTable.FIELD_PROJECT_OWNER_NAME + ", " +
                        // 指定したドメイン名
                        CheckPointTable.FIELD_PROJECT_OWNER_DOMAIN + ", " +
                        // 指定した実行ユーザー名
                        CheckPointTable.FIELD_EXECUTE_USER + ", " +
                        // 指定した実行フロー名
                        CheckPointTable.FIELD_FLOW_NAME + ", " +
                        // 現在時刻
                        CheckPointTable.FIELD_FLOW_CHECK_TIME + ", " +
                        // 指定した実行開始日時
                        CheckPointTable.FIELD_FLOW_START + ", " +
                        // 指定したリスタート日時
                        CheckPointTable.FIELD_FLOW_RESTART + ", " +
                        // 指定した実行終了日時
                        CheckPointTable.FIELD_FLOW_END + ", " +
                        // 指定したチェックポイントステータス
                        CheckPointTable.FIELD_CHECKPOINT_STATUS + ", " +
                        // 指定したチェックポイントリスタートステータス
                        CheckPointTable.FIELD_CHECKPOINT_RESTART_STATUS + ", " +
                        // 指定したコンテンツ情報ファイルへのパス
                        CheckPointTable.FIELD_DATA_PATH + ", " +
                        // オーナーサーバー
                        CheckPointTable.FIELD_OWNER_SERVER_ID + ", " +
                        // 実行されたサーバー
                        CheckPointTable.FIELD_START_SERVER_ID + ", " +
                        // 最大リトライ実行回数
                        CheckPointTable.FIELD_MAX_RETRY_COUNT + ", " +
                    // リトライ実行間隔
                    CheckPointTable.FIELD_RETRY_INTERVAL + ", " +
                    // 次回処理予定日時
                    CheckPointTable.FIELD_NEXT_RETRY_TIME + ", " +
                    // リトライ実行回数
                    CheckPointTable.FIELD_RETRY_COUNT + ", " +
                    // 他のJVMでのリトライ処理実行済みフラグ
                    CheckPointTable.FIELD_OTHER_SERVER_RETRY +
                        " ) " +
                    // 以降、パラメータ一覧
                    " values (" +
                        // 指定したリクエストID
                    "?" +
                    // , 指定したリクエスト状態
                    ", ?" +
                        // , 指定した実行後状態のキュー名
                        ",?" +
                        // , 指定したプロジェクト名
                        ",?" +
                        // , 指定したユーザー名
                        ",?" +
                        // , 指定したドメイン名
                        ",?" +
                        // , 指定した実行ユーザー名
                        ", ?" +
                        // , 指定した実行フロー名
                        ",?" +
                        // 現在時刻
                        ", " + this.getTimeStampNowValueString() +
                        // , 指定した実行開始日時
                        ",?" +
                        // , 指定したリスタート日時
                        ",?" +
                        // , 指定した実行終了日時
                        ", ?" +
                        // , 指定したチェックポイントステータス
                        ",?" +
                        // , 指定したチェックポイントリスタートステータス
                        ",?" +
                        // , 指定したコンテンツ情報ファイルへのパス
                        ",?" +
                        // , オーナーサーバー
                        ",?" +
                        // , 実行されたサーバー
                        ", ?" +
                        // , 最大リトライ実行回数
                        ",?" +
                        // , リトライ実行間隔
                        ",?" +
                        // , 次回処理予定日時
                        ",?" +
                        // , リトライ実行回数
                        ",?" +
                        // , 他のJVMでのリトライ処理実行済みフラグ
                        ", ?" +
                        ")";
    }

    @Override
    public String update(String tableName) {

        // The SET part has 18 placeholders, since the check time again uses the current time; the
        // request id and owner server id in WHERE bring the total to 20. The start server id and
        // next retry time are not written. The row changes only while the WHERE owner id still
        // matches, and the owner bound in SET may differ from it and so reassign the row.
        return "update " + tableName + " set " +
                        // 指定したリクエスト状態
                        CheckPointTable.FIELD_REQUEST_STATUS + " = ?, " +
                        // 指定した実行後状態のキュー名
                        CheckPointTable.FIELD_REQUEST_QUEUE_TYPE_NAME + " = ?, " +
                        // 指定したプロジェクト名
                        CheckPointTable.FIELD_PROJECT_NAME + " = ?, " +
                        // 指定したユーザー名
                        CheckPointTable.FIELD_PROJECT_OWNER_NAME + " = ?, " +
                        // 指定したドメイン名
                        CheckPointTable.FIELD_PROJECT_OWNER_DOMAIN + " = ?, " +
                        // 指定した実行ユーザー名
                        CheckPointTable.FIELD_EXECUTE_USER + " = ?, " +
                        // 指定した実行フロー名
                        CheckPointTable.FIELD_FLOW_NAME + " = ?, " +
                        // 現在時刻（指定した時刻ではない）
                        CheckPointTable.FIELD_FLOW_CHECK_TIME + " = " + this.getTimeStampNowValueString() + ", " +
                        // 指定した実行開始日時
                        CheckPointTable.FIELD_FLOW_START + " = ?, " +
                        // 指定したリスタート日時
                        CheckPointTable.FIELD_FLOW_RESTART + " = ?, " +
                        // 指定した実行終了日時
                        CheckPointTable.FIELD_FLOW_END + " = ?, " +
                        // 指定したチェックポイントステータス
                        CheckPointTable.FIELD_CHECKPOINT_STATUS + " = ?, " +
                        // 指定したチェックポイントリスタートステータス
                        CheckPointTable.FIELD_CHECKPOINT_RESTART_STATUS + " = ?, " +
                        // 指定したコンテンツ情報ファイルへのパス
                        CheckPointTable.FIELD_DATA_PATH + " = ?, " +
                        // オーナーサーバー
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " = ?, " +
                        // 最大リトライ実行回数
                        CheckPointTable.FIELD_MAX_RETRY_COUNT + " = ?, " +
                        // リトライ実行間隔
                        CheckPointTable.FIELD_RETRY_INTERVAL + " = ?, " +
                        // リトライ実行回数
                        CheckPointTable.FIELD_RETRY_COUNT + " = ?, " +
                        // 他のJVMでのリトライ処理実行済みフラグ
                        CheckPointTable.FIELD_OTHER_SERVER_RETRY + " = ?" +
                                " where " +
                                // 指定したリクエストID
                                CheckPointTable.FIELD_REQUEST_ID + " = ?" +
                                // 指定したサーバーID
                        " AND " + CheckPointTable.FIELD_OWNER_SERVER_ID + " = ?";
    }

    @Override
    public String updateStatus(String tableName, boolean isFinish, boolean isRetry, int retryInterval) {

        // The SET list grows depending on the flags, so the number and order of placeholders do
        // too; callers must bind using the same flag values they passed here.
        StringBuilder sb = new StringBuilder();
        // 指定したリクエスト状態
        sb.append(CheckPointTable.FIELD_REQUEST_STATUS + " = ?, " +
        // 現在時刻（指定した時刻ではない）
                CheckPointTable.FIELD_FLOW_END + " = " + this.getTimeStampNowValueString() + ", ");

        // The checkpoint status placeholder exists only when isFinish is true.
        if (isFinish) {
            // 指定したステータスコード
            sb.append(CheckPointTable.FIELD_CHECKPOINT_STATUS + " = ?, ");
        }
        // 指定したコンテンツ情報ファイルへのパス
        sb.append(CheckPointTable.FIELD_DATA_PATH + " = ?, ");

        // The start server id is written only when isRetry is false; on a retry the value already
        // stored is kept.
        if (!isRetry) {
            sb.append(CheckPointTable.FIELD_START_SERVER_ID + " = ?, ");
        }

        // 次回処理予定日時
        if (retryInterval < 0) {
            // A negative interval clears the next retry time. Zero or more schedules it that many
            // seconds after the database's current time.
            sb.append(CheckPointTable.FIELD_NEXT_RETRY_TIME + " = null, ");
        } else {
            sb.append(CheckPointTable.FIELD_NEXT_RETRY_TIME + " = " + this.getTimeStampAddSecondString( retryInterval ) + ", ");
        }
        // リトライ実行回数
        sb.append(CheckPointTable.FIELD_RETRY_COUNT +" = ?");

        // Example: isFinish true, isRetry false and retryInterval 30 give 7 placeholders (status,
        // checkpoint status, data path, start server id, retry count, request id, owner server
        // id), with the next retry time set to NOW() + INTERVAL 30 SECOND. isFinish false, isRetry
        // true and retryInterval -1 give 5 (status, data path, retry count, request id, owner
        // server id) and set the next retry time to null.
        return "update " + tableName + " set " +
                        // 連結したパラメータ
                        sb.toString() +
                        // 以降、パラメータ一覧
                        " where " +
                        // 指定したリクエストID
                        CheckPointTable.FIELD_REQUEST_ID + " = ?" +
                        // 指定したサーバーID
                        " AND " + CheckPointTable.FIELD_OWNER_SERVER_ID + " = ?";
    }

    @Override
    public String updateStatusByRerun(String tableName, boolean isFinish) {

        // Works like updateStatus but leaves the start server, next retry time and retry count
        // untouched, so the retry bookkeeping stays as it was.
        StringBuilder sb = new StringBuilder();
        // 指定したリクエスト状態
        sb.append(CheckPointTable.FIELD_REQUEST_STATUS + " = ?, " +
        // 現在時刻（指定した時刻ではない）
                CheckPointTable.FIELD_FLOW_END + " = " + this.getTimeStampNowValueString() + ", ");

        if (isFinish) {
            // 指定したステータスコード
            sb.append(CheckPointTable.FIELD_CHECKPOINT_STATUS + " = ?, ");
        }
        // 指定したコンテンツ情報ファイルへのパス
        sb.append(CheckPointTable.FIELD_DATA_PATH + " = ?");

        // With isFinish true the placeholders are status, checkpoint status, data path, request id
        // and owner server id (5); with false the checkpoint status drops out (4).
        return "update " + tableName + " set " +
                        // 連結したパラメータ
                        sb.toString() +
                        // 以降、パラメータ一覧
                        " where " +
                        // 指定したリクエストID
                        CheckPointTable.FIELD_REQUEST_ID + " = ?" +
                        // 指定したサーバーID
                        " AND " + CheckPointTable.FIELD_OWNER_SERVER_ID + " = ?";
    }

    @Override
    public String drop(String tableName) {

        // The table name is concatenated directly, and the statement has no placeholders.
        return  "drop table " + tableName;
    }

    @Override
    public String delete(String tableName) {

        // Bind order is the request id, the owner server id, the other-server retry flag, then the
        // three status values of the createSqlIn condition. Because of the OR, the row matches
        // either by owner or by the flag value passed.
        return "delete from " + tableName + " where " +
                        // 指定したリクエストID
                        CheckPointTable.FIELD_REQUEST_ID + " = ?" +
                        // 指定したサーバーIDまたは他サーバーでのリトライ済みフラグ
                        " AND ( " + CheckPointTable.FIELD_OWNER_SERVER_ID + " = ? OR " + CheckPointTable.FIELD_OTHER_SERVER_RETRY + " = ? )" +
                        " AND " + this.createSqlIn(CheckPointTable.FIELD_REQUEST_STATUS, 3);
    }

    @Override
    public String release(String tableName, int idSize) {

        // Reassigns rows in bulk. Bind order is the new owner id, the new status, the flag value,
        // three status values, then idSize server ids; idSize must equal the number of server ids
        // the caller binds.
        return "update " + tableName + " set " +
                        // 指定したサーバーid
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " = ? , " +
                        // 指定したリクエスト状態
                        CheckPointTable.FIELD_REQUEST_STATUS + " = ? where " +
                        // 他サーバーでのリトライ済みフラグ
                       CheckPointTable.FIELD_OTHER_SERVER_RETRY + " = ? AND " +
                        // 指定したリクエスト状態のいずれか
                       this.createSqlIn(CheckPointTable.FIELD_REQUEST_STATUS , 3) + " AND " +
                        // 指定したサーバーIDのいずれか
                        this.createSqlIn(CheckPointTable.FIELD_OWNER_SERVER_ID , idSize);
    }

    @Override
    public String selectNoOwnerRequests(String tableName) {

        // Takes no parameters. It returns rows that have no owner and a nonzero maximum retry
        // count, earliest flow start first.
        return "select " + this.getNoCacheString() +
                        CheckPointTable.FIELD_REQUEST_ID + ", " +
                        CheckPointTable.FIELD_REQUEST_QUEUE_TYPE_NAME +
                        " from " + tableName + " where " +
                        // オーナーIDが未設定
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " is null AND " +
                        // リトライ回数0回は対象外
                        CheckPointTable.FIELD_MAX_RETRY_COUNT + " > 0" +
                        " ORDER BY " + CheckPointTable.FIELD_FLOW_START;
    }

    @Override
    public String updateRequestOwner(String tableName, int requestCount) {

        // Bind order is the new owner id, then requestCount request ids. The is-null check means a
        // row already claimed by an earlier update is not overwritten.
        return "update " + tableName + " set " +
                        // オーナーIDを設定する
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " = ? where " +
                        // オーナーIDが未設定
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " is null AND " +
                        // リクエストIDで絞り込み
                        this.createSqlIn(CheckPointTable.FIELD_REQUEST_ID , requestCount);
    }

    @Override
    public String updateNextRetryTime(String tableName, int interval) {

        // The interval is written into the SQL text rather than bound, so the request id is the
        // only placeholder. The is-null check keeps any time already set. Unlike updateStatus, a
        // negative interval is not turned into null: -5 gives NOW() + INTERVAL -5 SECOND.
        return "update " + tableName + " set " +
                        // 次回処理予定日時を設定する
                        CheckPointTable.FIELD_NEXT_RETRY_TIME + " = " + this.getTimeStampAddSecondString( interval ) +
                        // 以降、パラメータ一覧
                        " where " +
                        // 指定したリクエストID
                        CheckPointTable.FIELD_REQUEST_ID + " = ?" +
                        // 次回処理予定が指定されていない
                        " AND " + CheckPointTable.FIELD_NEXT_RETRY_TIME +" is null";
    }

    @Override
    public String repairStatus(String tableName) {

        // Bind order is the new status, the request id, the owner server id, then two status
        // values for createSqlIn. The row changes only while that server still owns it and it is
        // in one of those states.
        return "update " + tableName + " set " +
                        // 指定したステータス
                        CheckPointTable.FIELD_REQUEST_STATUS + " = ?" +
                        // 指定したリクエストID
                        " where " + CheckPointTable.FIELD_REQUEST_ID + " = ?" +
                        // 指定したサーバーID
                        " AND " + CheckPointTable.FIELD_OWNER_SERVER_ID + " = ?" +
                        // 指定したリクエスト状態のいずれか
                        " AND " + this.createSqlIn(CheckPointTable.FIELD_REQUEST_STATUS , 2);
    }

    @Override
    public String getIntervalForHasNotNextRetryTime(String tableName, int idSize) {

        // Binds idSize request ids and returns the id and retry interval of those rows whose next
        // retry time is not yet set.
        return "select " + this.getNoCacheString() + CheckPointTable.FIELD_REQUEST_ID + ", " +
                        CheckPointTable.FIELD_RETRY_INTERVAL + " from " +
                        tableName + " where " +
                        // 次回予定時間が空
                        CheckPointTable.FIELD_NEXT_RETRY_TIME + " is null AND " +
                        // リクエストIDで絞り込み
                        this.createSqlIn(CheckPointTable.FIELD_REQUEST_ID, idSize);
    }

    @Override
    public String getIntervalForHasNotNextRetryTimeForAdjust(String tableName) {

        // Filters by one status and one owner server instead of a list of ids, so it takes two
        // parameters in that order.
        return "select " + this.getNoCacheString() + CheckPointTable.FIELD_REQUEST_ID + ", " +
                        CheckPointTable.FIELD_RETRY_INTERVAL + " from " +
                        tableName + " where " +
                        // 指定したステータス
                        CheckPointTable.FIELD_REQUEST_STATUS + " = ?" +
                        // 指定したサーバ
                        " AND " + CheckPointTable.FIELD_OWNER_SERVER_ID + " = ?" +
                        // 次回予定時間が空
                        " AND " + CheckPointTable.FIELD_NEXT_RETRY_TIME + " is null";
    }

    @Override
    public String searchDropTarget(String tableName) {

        // The space before "*" keeps the statement valid whatever getNoCacheString returns. It
        // takes one parameter, and rows with a null status are not returned, because != is never
        // true against null in SQL.
        return "select " + this.getNoCacheString() + " * from " + tableName + " where " +
                        // 指定したリクエスト状態以外
                        CheckPointTable.FIELD_REQUEST_STATUS + " != ?";
    }

    @Override
    public String prepare(String tableName) {


        // Bind order is the new status, the request id, then two status values. The row moves only
        // from one of those states, so a second call that finds it already moved changes nothing.
        return "update " + tableName + " set " +
                        // 指定したリクエスト状態
                        CheckPointTable.FIELD_REQUEST_STATUS + " = ? where " +
                        // 指定したリクエストID
                        CheckPointTable.FIELD_REQUEST_ID + " = ? AND " +
                        // 指定したリクエスト状態のいずれか
                        this.createSqlIn(CheckPointTable.FIELD_REQUEST_STATUS , 2);
    }

    @Override
    public String changeOwnerAndPrepare(String tableName) {


        // Uses the same guard as prepare but also takes ownership. Bind order is the owner id, the
        // new status, the request id, then two status values.
        return "update " + tableName + " set " +
                        // 指定したオーナID
                        CheckPointTable.FIELD_OWNER_SERVER_ID + " = ?, " +
                        // 指定したリクエスト状態
                        CheckPointTable.FIELD_REQUEST_STATUS + " = ? where " +
                        // 指定したリクエストID
                        CheckPointTable.FIELD_REQUEST_ID + " = ? AND " +
                        // 指定したリクエスト状態のいずれか
                        this.createSqlIn(CheckPointTable.FIELD_REQUEST_STATUS , 2);
    }

    @Override
    public String getCheckPointInfo(String tableName, Map<String, Object> paramMap, String sortKey) {

        // This column order sets the result positions. It differs from the order in insert: the
        // queue type name comes after the checkpoint restart status.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(this.getNoCacheString());
        sb.append(CheckPointTable.FIELD_REQUEST_ID).append(", ");
        sb.append(CheckPointTable.FIELD_REQUEST_STATUS).append(", ");
        sb.append(CheckPointTable.FIELD_PROJECT_NAME).append(", ");
        sb.append(CheckPointTable.FIELD_PROJECT_OWNER_DOMAIN).append(", ");
        sb.append(CheckPointTable.FIELD_PROJECT_OWNER_NAME).append(", ");
        sb.append(CheckPointTable.FIELD_EXECUTE_USER).append(", ");
        sb.append(CheckPointTable.FIELD_FLOW_NAME).append(", ");
        sb.append(CheckPointTable.FIELD_FLOW_CHECK_TIME).append(", ");
        sb.append(CheckPointTable.FIELD_FLOW_START).append(", ");
        sb.append(CheckPointTable.FIELD_FLOW_RESTART).append(", ");
        sb.append(CheckPointTable.FIELD_FLOW_END).append(", ");
        sb.append(CheckPointTable.FIELD_CHECKPOINT_STATUS).append(", ");
        sb.append(CheckPointTable.FIELD_CHECKPOINT_RESTART_STATUS).append(", ");
        sb.append(CheckPointTable.FIELD_REQUEST_QUEUE_TYPE_NAME).append(", ");
        sb.append(CheckPointTable.FIELD_DATA_PATH).append(", ");
        sb.append(CheckPointTable.FIELD_OWNER_SERVER_ID).append(", ");
        sb.append(CheckPointTable.FIELD_START_SERVER_ID).append(", ");
        sb.append(CheckPointTable.FIELD_MAX_RETRY_COUNT).append(", ");
        sb.append(CheckPointTable.FIELD_RETRY_INTERVAL).append(", ");
        sb.append(CheckPointTable.FIELD_NEXT_RETRY_TIME).append(", ");
        sb.append(CheckPointTable.FIELD_RETRY_COUNT).append(", ");
        sb.append(CheckPointTable.FIELD_OTHER_SERVER_RETRY);
        sb.append(" FROM ").append(tableName);
        // paramMap must not be null, since its size is read. WHERE is added only when the map has
        // entries. The map's values are not used here, so the caller binds them in the map's key
        // iteration order.
        sb.append(paramMap.size() > 0 ? " WHERE " : "").append(createWhereString(paramMap));
        // The statement always ends with an ORDER BY clause in descending order.
        sb.append(createOrderBy(sortKey));

        return sb.toString();
    }

    @Override
    public String getCheckPointCount(String tableName, Map<String, Object> paramMap) {

        StringBuilder sb = new StringBuilder();
        // Builds the same WHERE clause as getCheckPointInfo, without ordering or the
        // getNoCacheString prefix, so the same parameters bind the same way.
        sb.append("SELECT count(*) ");
        sb.append(" FROM ").append(tableName);
        sb.append(paramMap.size() > 0 ? " WHERE " : "").append(createWhereString(paramMap));

        return sb.toString();
    }

    @Override
    public String getCheckPointInfoForAutoRetry(String tableName) {

        StringBuilder sb = new StringBuilder();
        // Takes three parameters, in order: the queue type name, the owner server id and the
        // status.
        sb.append("SELECT ").append(this.getNoCacheString());
        sb.append(CheckPointTable.FIELD_REQUEST_ID);
        sb.append(" FROM ").append(tableName).append(" WHERE ");
        sb.append(CheckPointTable.FIELD_REQUEST_QUEUE_TYPE_NAME).append(" = ? AND ");
        sb.append(CheckPointTable.FIELD_OWNER_SERVER_ID).append(" = ? AND ");
        sb.append(CheckPointTable.FIELD_REQUEST_STATUS).append(" = ? AND ");
        // Only rows whose next retry time lies strictly before the database's current time match.
        // A null next retry time never satisfies the comparison in SQL.
        sb.append(CheckPointTable.FIELD_NEXT_RETRY_TIME).append(" < ").append(this.getTimeStampNowValueString());
        // Sorted ascending by flow start, so the earliest-started flows come first.
        sb.append(" ORDER BY ").append(CheckPointTable.FIELD_FLOW_START);

        return sb.toString();
    }

    private static String createWhereString(Map<String, Object> data) {

        // Joins one "key = ?" condition per non-empty key with AND, and each key goes into the SQL
        // verbatim as a column name. Example: keys a, an empty key and b, in that iteration order,
        // give "a = ? AND b = ?".
        boolean needAnd = false;
        StringBuilder sb = new StringBuilder();
        Iterator<String> ite = data.keySet().iterator();
        while(ite.hasNext()) {
            String key = ite.next();
            // Keys that StringUtil.isEmpty reports as empty are skipped. needAnd stays false until
            // the first condition is written, so no leading AND appears.
            if (! StringUtil.isEmpty(key)) {
                if (needAnd){
                    sb.append(" AND ");
                }
                sb.append(key);
                sb.append(" = ?");

                needAnd = true;
            }
        }

        return sb.toString();
    }

    private static String createOrderBy(String sortKey) {

        StringBuilder sb = new StringBuilder();
        sb.append(" ORDER BY ");
        // Example: sort key x gives " ORDER BY x DESC ". An empty sort key falls back to the flow
        // start, so the latest-started flows come first.
        if (! StringUtil.isEmpty(sortKey)) {
            sb.append(sortKey);
        } else {
            sb.append(CheckPointTable.FIELD_FLOW_START);
        }
        sb.append(" DESC ");

        return sb.toString();
    }

    // テーブル作成も用意する。
    @Override
    public String createCheckPointTable(String tableName) {
        // Timestamp columns get their trailing comma from getStringOfTimeStampType, while all
        // other columns spell it out. The last column adds none, so no comma is left before the
        // closing parenthesis.
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(tableName);
        sb.append("(");
        sb.append(CheckPointTable.FIELD_REQUEST_ID).append(" varchar(64) not null primary key,");
        sb.append(CheckPointTable.FIELD_REQUEST_STATUS).append(" varchar(64),");
        sb.append(CheckPointTable.FIELD_REQUEST_QUEUE_TYPE_NAME).append(" varchar(64),");
        sb.append(CheckPointTable.FIELD_PROJECT_NAME).append(" varchar(256),");
        sb.append(CheckPointTable.FIELD_PROJECT_OWNER_NAME).append(" varchar(256),");
        sb.append(CheckPointTable.FIELD_PROJECT_OWNER_DOMAIN).append(" varchar(256),");
        sb.append(CheckPointTable.FIELD_EXECUTE_USER).append(" varchar(512),");
        sb.append(CheckPointTable.FIELD_FLOW_NAME).append(" varchar(256),");
        sb.append(CheckPointTable.FIELD_FLOW_CHECK_TIME).append(this.getStringOfTimeStampType());
        sb.append(CheckPointTable.FIELD_FLOW_START).append(this.getStringOfTimeStampType());
        sb.append(CheckPointTable.FIELD_FLOW_RESTART).append(this.getStringOfTimeStampType());
        sb.append(CheckPointTable.FIELD_FLOW_END).append(this.getStringOfTimeStampType());
        sb.append(CheckPointTable.FIELD_CHECKPOINT_STATUS).append(" varchar(256),");
        sb.append(CheckPointTable.FIELD_CHECKPOINT_RESTART_STATUS).append(" varchar(256),");
        sb.append(CheckPointTable.FIELD_DATA_PATH).append(" varchar(512),");
        sb.append(CheckPointTable.FIELD_OWNER_SERVER_ID).append(" varchar(256),");
        sb.append(CheckPointTable.FIELD_START_SERVER_ID).append(" varchar(256),");
        // The integer retry columns default to 0 and are NOT NULL, so rows inserted without them
        // still take part in the comparisons on maximum and current retry counts.
        sb.append(CheckPointTable.FIELD_MAX_RETRY_COUNT).append(" integer DEFAULT 0 NOT NULL ,");
        sb.append(CheckPointTable.FIELD_RETRY_INTERVAL).append(" integer DEFAULT 0 NOT NULL ,");
        sb.append(CheckPointTable.FIELD_NEXT_RETRY_TIME).append(this.getStringOfTimeStampType());
        sb.append(CheckPointTable.FIELD_RETRY_COUNT).append(" integer DEFAULT 0 NOT NULL ,");
        // With the default hooks this appends " boolean  DEFAULT FALSE NOT NULL ".
        sb.append(CheckPointTable.FIELD_OTHER_SERVER_RETRY).append(this.getStringOfBooleanType()).append(this.booleanDefault(false));
        sb.append(")");

        return sb.toString();
    }

    protected String getBooleanTypeString() {
        return this.TYPE_BOOLEAN;
    }

    protected String getStringOfBooleanType() {
        // The spaces on both sides let the type sit between a column name and a default clause
        // without extra separators.
        return " " + this.getBooleanTypeString() + " ";
    }

    protected String getTimeStampTypeString() {
        return this.TYPE_TIME_STAMP;
    }

    private String getStringOfTimeStampType() {
        // Private, so a subclass changes the type only through getTimeStampTypeString. The
        // trailing comma fits only the column list in createCheckPointTable, so alterTableTo48
        // uses getTimeStampTypeString directly.
        return " " + this.getTimeStampTypeString() + ",";
    }

    protected String getTimeStampNowValueString() {
        return this.NOW_VALUE;
    }

    protected String getTimeStampAddSecondString(int second) {
        // Example: 30 gives "NOW() + INTERVAL 30 SECOND"; the seconds are written into the text,
        // not bound.
        return this.getTimeStampNowValueString() + " + INTERVAL " + second + " SECOND";
    }

    protected String booleanDefault(boolean value) {

        // String.valueOf gives true or false, which is upper-cased, so false yields " DEFAULT
        // FALSE NOT NULL ".
        return " DEFAULT " + String.valueOf(value).toUpperCase() + " NOT NULL ";
    }

    protected String getNoCacheString() {

        // Adds nothing by default. An override's text lands directly after SELECT and before the
        // first column name, so it must end with a space.
        return "";
    }

    /**
     * {@inheritDoc}<br>
     *
     * テーブルの追加カラム
     *  最大リトライ回数
     *  リトライ回数
     *  リトライ間隔
     *  次回リトライ時刻
     *  オーナーサーバーID
     *  実行サーバーID
     *  別サーバによるリトライ済みフラグ
     */
    @Override
    public String alterTableTo48(String tableName, List<String> columnList){
        // Builds one semicolon-terminated ALTER TABLE statement per recognized column name, in
        // list order, all in a single string. Unrecognized names are skipped, an empty list gives
        // an empty string, and a null entry throws at equals. Example: max retry count then owner
        // server id on table T gives " alter table T add <column> Integer DEFAULT 0 NOT NULL ;
        // alter table T add <column> varchar(256);".
        StringBuilder sb = new StringBuilder();
        for(String columnName : columnList) {
            if (columnName.equals(CheckPointTable.FIELD_MAX_RETRY_COUNT)){
                sb.append(" alter table ").append(tableName).append(" add ").append(CheckPointTable.FIELD_MAX_RETRY_COUNT+" Integer DEFAULT 0 NOT NULL ;");
            } else if (columnName.equals(CheckPointTable.FIELD_RETRY_COUNT)) {
                sb.append(" alter table ").append(tableName).append(" add ").append(CheckPointTable.FIELD_RETRY_COUNT+" Integer DEFAULT 0 NOT NULL ;");
            } else if (columnName.equals(CheckPointTable.FIELD_RETRY_INTERVAL)) {
                sb.append(" alter table ").append(tableName).append(" add ").append(CheckPointTable.FIELD_RETRY_INTERVAL+" Integer DEFAULT 0 NOT NULL ;");
            } else if (columnName.equals(CheckPointTable.FIELD_NEXT_RETRY_TIME)){
                sb.append(" alter table ").append(tableName).append(" add ").append(CheckPointTable.FIELD_NEXT_RETRY_TIME+" "+ this.getTimeStampTypeString() + ";");
            } else if (columnName.equals(CheckPointTable.FIELD_OWNER_SERVER_ID)) {
                sb.append(" alter table ").append(tableName).append(" add ").append(CheckPointTable.FIELD_OWNER_SERVER_ID+" varchar(256);");
            } else if (columnName.equals(CheckPointTable.FIELD_START_SERVER_ID)){
                sb.append(" alter table ").append(tableName).append(" add ").append(CheckPointTable.FIELD_START_SERVER_ID+" varchar(256);");
            } else if (columnName.equals(CheckPointTable.FIELD_OTHER_SERVER_RETRY)) {
                sb.append(" alter table ").append(tableName).append(" add ").append(CheckPointTable.FIELD_OTHER_SERVER_RETRY+ this.getStringOfBooleanType() + this.booleanDefault(false) + ";");
            }
        }
        return sb.toString();
    }
}

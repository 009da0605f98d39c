package com.pelvonia.asteria.flowengine2.checkpoint.sql;

import java.util.List;
import java.util.Map;

/**
 * チェックポイント テーブル関連のSQLを組み立てるためのインターフェースです。
 */
public interface CheckPointSqlBuilder extends SqlBuilder {
	/**
	 * リクエスト表のステータスを waitng に戻して、各レコードに転送回数の上限値（retrylimit）を
	 * セットします。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 *  SET
	 *         status = ?,
	 *         retrylimit = ?,
	 *         retrycount = 0
	 *  WHERE
	 *         status IN (?,?)
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス「waiting」 <br>
	 * ? : ステータス「waiting」 <br>
	 * ? : ステータス「running」
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String adjustRequestStatusForWaiting(String tableName);

	/**
	 * リクエスト表のステータスを error に修正します。
	 * 「ステータス＝ WAITING」かつ「転送回数上限値＝転送回数」」の場合のみ、
	 * 対象となります。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 *  SET
	 *         status = ?,
	 *         retrylimit = 0
	 *  WHERE
	 *         status = ?
	 *  AND
	 *         retrylimit = retrycount
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス「error」 <br>
	 * ? : ステータス「waiting」
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String adjustRequestStatusForError(String tableName);

	/**
	 * リクエスト表を再転送用に最適化するためのデータ取得SQLを組み立てます。
	 * 対象となるリクエストのステータスは、「ステータス=WAITING」のものです。
	 * 
	 *         <pre>
	 * SELECT COUNT(*)
	 * FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 *         status = ?
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス「waiting」
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String getRequestRetryData(String tableName);

	/**
	 * チェックポイント テーブルを作成します。
	 * 
	 *         <pre>
	 * CREATE TABLE
	 * &lt;--tablename--?&gt;
	 * (
	 * CKEY VARCHAR(64 OCTETS) NOT NULL,
	 * REQUEST_CKEY VARCHAR(64 OCTETS),
	 * CATALOG_NAME VARCHAR(255 OCTETS),
	 * STATUS VARCHAR(32 OCTETS),
	 * LOCK VARCHAR(64 OCTETS),
	 * RESERVE1 VARCHAR(255 OCTETS),
	 * RESERVE2 VARCHAR(255 OCTETS),
	 * RESERVE3 VARCHAR(255 OCTETS),
	 * RESERVE4 VARCHAR(255 OCTETS),
	 * RESERVE5 VARCHAR(255 OCTETS),
	 * XMLDATA CLOB(1M),
	 * RESPONSE_XML CLOB(1M),
	 * ENTRY_UTC TIMESTAMP WITH DEFAULT CURRENT TIMESTAMP,
	 * ENTRY_TIME TIME WITH DEFAULT CURRENT TIMESTAMP,
	 * ENTRY_DATE DATE WITH DEFAULT CURRENT DATE ,
	 * ENTRY_USER VARCHAR(255 OCTETS),
	 * LAST_UTC TIMESTAMP WITH DEFAULT CURRENT TIMESTAMP,
	 * LAST_TIME TIME WITH DEFAULT CURRENT TIMESTAMP,
	 * LAST_DATE DATE WITH DEFAULT CURRENT DATE ,
	 * LAST_USER VARCHAR(255 OCTETS),
	 * LAST_PROCESS VARCHAR(255 OCTETS),
	 * PUBLIC VARCHAR(1 OCTETS) DEFAULT '0' NOT NULL WITH DEFAULT ,
	 * PRIMARY KEY (CKEY) )
	 * </pre>
	 * 
	 * ? : テーブル名
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String createCheckPointTable(String tableName);

	/**
	 * コネクトモジュール（退避・復旧）で使用する、チェックポイント テーブル
	 * 上のレコードを取得します。
	 * 
	 *         <pre>
	 * SELECT
	 * CKEY,
	 * REQUEST_CKEY,
	 * CATALOG_NAME,
	 * STATUS,
	 * LOCK,
	 * RESERVE1,
	 * RESERVE2,
	 * XMLDATA,
	 * RESPONSE_XML,
	 * ENTRY_UTC,
	 * ENTRY_TIME,
	 * ENTRY_DATE,
	 * ENTRY_USER,
	 * LAST_UTC,
	 * LAST_TIME,
	 * LAST_DATE,
	 * LAST_USER
	 * FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 *         CATALOG_NAME = ?
	 *  AND
	 *  &lt;---条件指定 or空文字---X&gt;
	 * ?
	 * </pre>
	 * <p>
	 * ? : テーブル名 <br>
	 * ? : カタログ名（チェックポイントからの退避・復旧で使用するもの) <br>
	 * ? : 固定の条件指定 or 空文字
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param conditions 固定条件
	 * @param forIncludingOverFlow 追加の指定
	 * @return SQL文
	 */
	String getCheckPointInfo(String tableName,
			Map<String, Object> conditions, String forIncludingOverFlow);

	/**
	 * コネクトモジュール（退避・復旧）で使用する、チェックポイント テーブル 上のレコード数を取得します。
	 * 
	 *         <pre>
	 * SELECT
	 * COUNT(CKEY)
	 * FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 *         CATALOG_NAME = ?
	 *  AND
	 *  &lt;---条件指定 or空文字---X&gt;
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : カタログ名（チェックポイントからの退避・復旧で使用するもの） <br>
	 * ? : 固定の条件指定 or 空文字
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param conditions 固定条件
	 * @return SQL文
	 */
	String getCheckPointCount(String tableName, Map<String, Object> conditions);

	/**
	 * 自動リトライ処理時に使用する単独チェックポイント テーブル上のレコードを取得
	 * します。
	 * 
	 *         <pre>
	 * SELECT
	 * CKEY,
	 * CATALOG_NAME,
	 * RESERVE5,
	 * REQUEST_CKEY
	 * FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 * STATUS = ?
	 * AND TIMESTAMPDIFF(4,CHAR(CURRENT TIMESTAMP - RIQUEST_TIME)) &gt; ?
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス「notFound」 <br>
	 * ? : リトライ対象とする時間（分単位）
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String getCheckPointInfoForAutoRetry(String tableName);

	/**
	 * 自動リトライ処理時にチェックポイント テーブル上のレコードを検索します。
	 * 
	 *         <pre>
	 * SELECT
	 * CKEY 
	 * FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 * STATUS = ?
	 * AND RESPONSE_XML IS NULL
	 * AND ENTRY_TIME &lt; (CURRENT TIMESTAMP- ? MINUTES)
	 * OPTIMIZE FOR 1 ROWS
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス <br>
	 * ? : 経過時間（分単位）
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String searchDropTarget(String tableName);

	/**
	 * チェックポイント テーブルへレコードを挿入します。
	 * 
	 *         <pre>
	 * INSERT INTO
	 * &lt;--tablename--?&gt;
	 * (
	 * CKEY,
	 * CATALOG_NAME,
	 * STATUS,
	 * PUBLIC,
	 * ENTRY_UTC,
	 * ENTRY_TIME,
	 * ENTRY_DATE,
	 * ENTRY_USER,
	 * LAST_UTC,
	 * LAST_TIME,
	 * LAST_DATE,
	 * LAST_USER,
	 * REQUEST_CKEY,
	 * RESERVE1,
	 * RESERVE2
	 * )
	 * VALUES
	 * (?,?,?,'1',TIMESTAMP(?),TIME(?),DATE(?),'SYSTEM',TIMESTAMP(?),TIME(?),DATE(?),'SYSTEM',?,?,?)
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : CKEY（IFU＋CHEK5) <br>
	 * ? : カタログ名（チェックポイントからの退避・復旧で使用するもの) <br>
	 * ? : ステータス（「finished」、「notFound」又は、「remaining」） <br>
	 * ? : parameters[0]をタイムスタンプに変換する <br>
	 * ? : parameters[1]を時間に変換する <br>
	 * ? : parameters[2]を日付に変換する <br>
	 * ? : parameters[0]をタイムスタンプに変換する <br>
	 * ? : parameters[1]を時間に変換する <br>
	 * ? : parameters[2]を日付に変換する <br>
	 * ? : リクエストCKEY <br>
	 * ? : 共有ロックチェック用のレコードに対しての <br>
	 * TABLE名指定（未指定の場合はnull) <br>
	 * リクエスト以外で登録されるものについては 「WRITE-XA-FOR-REQUEST」固定となる。 <br>
	 * ? : 共有ロック時にロックキーとして使用する項目名
	 * （未指定の場合は空文字）
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String insert(String tableName);

	/**
	 * チェックポイント テーブルのレコードを更新します。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 * SET
	 *         REQUEST_CKEY = ?,
	 *         RESERVE1 = ?,
	 *         RESERVE2 = ?,
	 *         STATUS = ?
	 *  WHERE
	 *         CKEY = ?
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : リクエストCKEY <br>
	 * ? : 共有ロックチェック用のレコードに対しての <br>
	 * TABLE名指定（未指定の場合はnull) <br>
	 * リクエスト以外で登録されるものについては 「WRITE-XA-FOR-REQUEST」固定となる。 <br>
	 * ? : 共有ロック時にロックキーとして使用する項目名
	 * （未指定の場合は空文字） <br>
	 * ? : ステータス「remaining」 <br>
	 * ? : CKEY
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String update(String tableName);

	/**
	 * チェックポイント テーブルのステータスを更新します。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 *  SET
	 *          RESERVE1 = ?,
	 *          RESERVE2 = ?,
	 *          RESERVE3 = ?,
	 *          STATUS = ?
	 *  WHERE
	 *          CKEY = ?
	 *  OR
	 *          CATALOG_NAME = ?
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : 共有ロックチェック用のレコードに対しての <br>
	 * TABLE名指定（未指定の場合はnull) <br>
	 * リクエスト以外で登録されるものについても 「WRITE-XA-FOR-REQUEST」固定となる。 <br>
	 * ? : 共有ロック時にロックキーとして使用する項目名
	 * （未指定の場合は空文字）<br>
	 * ? : 共有ロック時に取得したロックキーの値（未指定の場合はnull)<br>
	 * ? : ステータス「finished」又は、「error」<br>
	 * ? : CKEY<br>
	 * ? : リクエストCKEY 
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param hasReservedItem 予約項目に対する設定を行うか否か
	 * @param isExistsCatalogName 条件にカタログ名に対する条件を追加するか否か
	 * @param condition 条件の指定
	 * @return SQL文
	 */
	String updateStatus(String tableName, boolean hasReservedItem,
			boolean isExistsCatalogName, int condition);

	/**
	 * チェックポイント テーブル（リトライ用）のステータスを修正します。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 *  SET
	 *  RESPONSE_XML = ?,
	 *  RESERVE2 = ?,
	 *  RESERVE3 = ?,
	 *  STATUS = ?,
	 *  RESERVE1 = ?
	 *  WHERE
	 *  CATALOG_NAME = ?
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : リクエスト要求書 <br>
	 * ? : リトライ実行日時 <br>
	 * ? : 不明 <br>
	 * ? : リトライ時処理名（テーブル未指定の場合は空文字） <br>
	 * ? : カタログ名（チェックポイントからの退避・復旧で使用するもの）
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param hasReservedItem 予約項目に対するデータを設定するか否か
	 * @return SQl文
	 */
	String updateStatusByRerun(String tableName, boolean hasReservedItem);

	/**
	 * チェックポイント テーブルを削除(ドロップ)します。
	 * 
	 *         <pre>
	 * DROP TABLE
	 * &lt;--tablename--?&gt;
	 * </pre>
	 * 
	 * ? : テーブル名
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String drop(String tableName);

	/**
	 * チェックポイント テーブルのレコードを削除します。
	 * 
	 *         <pre>
	 * DELETE FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 * CKEY IN (?,?,?)
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : CKEY <br>
	 * ? : CKEY X ... <br>
	 * ? : CKEY
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String delete(String tableName);

	/**
	 * 指定されたサーバがオーナーとなっているリクエストを解放（release）します。
	 * 
	 * ? : オーナーID（NULL） <br>
	 * ? : 変更後ステータス「waiting」 <br>
	 * ? : フラグ <br>
	 * ? : ステータス「waiting」 <br>
	 * ? : ステータス「running」 <br>
	 * ? : ステータス「preparing」 <br>
	 * ? : サーバID ... <br>
	 * ? : サーバID
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param size 対象サーバIDの数
	 * @return SQL文
	 */
	String release(String tableName, int size);

	/**
	 * リクエスト表からステータスが「preparing」かつオーナーIDが未割り当ての
	 * レコードを検索します。
	 * 
	 *         <pre>
	 * SELECT CKEY,RESERVE1,REQUEST_CKEY FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 *         STATUS = ?
	 *  AND
	 *         RESERVE1 IS NULL
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス「preparing」
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String selectNoOwnerRequests(String tableName);

	/**
	 * リクエスト表からリトライ日時未設定のレコード一覧を取得します。
	 * 
	 *         <pre>
	 * SELECT CKEY,RESERVE5 FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 *         STATUS = ?
	 *  AND
	 *         RESERVE5 IS NULL
	 *  FETCH FIRST 0 ROW ONLY
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス「preparing」
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param i 最大取得行数
	 * @return SQL文
	 */
	String getIntervalForHasNotNextRetryTime(String tableName, int i);

	/**
	 * リクエスト表を調整用に最適化するためのデータ取得SQLを組み立てます。
	 * 
	 *         <pre>
	 * SELECT
	 * RIQUEST_TIME
	 * FROM
	 * &lt;--tablename--?&gt;
	 * WHERE
	 * STATUS = ?
	 * ORDER BY
	 * RIQUEST_TIME ASC
	 * FETCH FIRST ? ROW ONLY
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : ステータス「remainingIn」 <br>
	 * ? : 自動リトライの件数
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String getIntervalForHasNotNextRetryTimeForAdjust(String tableName);

	/**
	 * リクエスト表のオーナーIDを更新します。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 * SET
	 *         RESERVE1=?
	 * WHERE
	 *         CKEY IN (?,?,?)
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : サーバインスタンスID <br>
	 * ? : CKEY .. ... <br>
	 * ? : CKEY
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param size CKEYの数
	 * @return SQL文
	 */
	String updateRequestOwner(String tableName, int size);

	/**
	 * リクエスト表に次回リトライ日時を設定します。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 * SET
	 *         RESERVE5=?
	 * WHERE
	 *         CKEY IN (?,?,?)
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : 現在時刻に、調整間隔を加算した日時(タイムスタンプ) <br>
	 * ? : CKEY ... <br>
	 * ? : CKEY
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param size CKEYの数
	 * @return SQL文
	 */
	String updateNextRetryTime(String tableName, int size);

	/**
	 * リクエスト表のステータスが変ステータスのレコードを検索し、修復します。
	 * <ul>
	 * <li>status=running/owner_id=サーバ -> "waitng/NULL"に変換</li>
	 * <li>status=preparing/owner_id=サーバ -> "preparing/NULL"に変換</li>
	 * </ul>
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 * SET
	 *         STATUS = ?
	 *  WHERE
	 *         STATUS = ?
	 *  AND
	 *         RESERVE1 NOT LIKE ?
	 *  AND RESERVE1 IS NOT NULL
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : 変換後ステータス「preparing」 <br>
	 * ? : 判定用ステータス「preparing」 <br>
	 * ? : 判定用サーバID ... <br>
	 * ? : 判定用サーバID
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String repairStatus(String tableName);

	/**
	 * リクエスト表の行に「status=preparing&owner_id=指定サーバー」というマークを
	 * つけます。これは、行を取得する前に行います。（他サーバとの競合を防ぐ為)
	 * また、この処理のみのトランザクションとなります。
	 * 
	 *         <pre>
	 * UPDATE
	 * &lt;--tablename--?&gt;
	 * SET
	 *         RESERVE1 = ?, STATUS = ?
	 * WHERE
	 *         STATUS = ?
	 * FETCH FIRST 1 ROWS ONLY
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : サーバインスタンスID <br>
	 * ? : 変換後ステータス「preparing」 <br>
	 * ? : 変換前ステータス「preparing」
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String prepare(String tableName);

	/**
	 * サーバーが「行を取得して別トランザクションでオーナ変更とステータス変更」しま
	 * す。まずは「アップデートできるかどうか確認」のため、キー項目とオーナIDを取得して
	 * おきます。
	 * 
	 *         <pre>
	 * UPDATE (
	 * &lt;--tablename--?&gt;
	 *  
	 *  WHERE
	 *          STATUS = ?
	 *   AND
	 *          RESERVE1 = ?
	 *  FETCH FIRST 1 ROWS ONLY 
	 * )
	 * SET
	 *         RESERVE1 = ?, STATUS = ?
	 *  WHERE
	 *         STATUS = ?
	 *   AND   RESERVE1 IS NULL
	 * </pre>
	 * 
	 * ? : テーブル名 <br>
	 * ? : 変換前ステータス「preparing」 <br>
	 * ? : サーバID <br>
	 * ? : サーバID <br>
	 * ? : 変換後ステータス「preparing」 <br>
	 * ? : 変換前ステータス「preparing」
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @return SQL文
	 */
	String changeOwnerAndPrepare(String tableName);

	/**
	 * テーブルを48用に拡張するSQLを組み立てます。
	 * 
	 * @param tableName チェックポイント テーブル名
	 * @param serverIds サーバIDのリスト
	 * @return SQL文
	 */
	String alterTableTo48(String tableName, List<String> serverIds);
}

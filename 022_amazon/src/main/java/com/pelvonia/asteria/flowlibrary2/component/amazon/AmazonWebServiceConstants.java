/*
 * Shared constants for the AWS components, inherited along with AmazonConstants by every class
 * that implements this interface. The int error states are passed as the state of
 * ComponentExceptionByMessageCode and tested in setExceptionParam, where ERROR_STATE_API selects
 * AWS errors whose code and message are copied out. The string error codes are the message codes
 * behind each exception. The property name strings are the keys under which components register
 * their properties: a shared block for connection and credentials, then blocks per service such as
 * S3, SimpleDB, SQS, RDB, Redshift and DynamoDB. The fixed values at the end hold charsets,
 * content types, message attribute names and the SQS FIFO suffix.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.connection.amazon.AmazonConstants;

/**
 * AWS関連コンポーネント定数定義
 */
public interface AmazonWebServiceConstants extends AmazonConstants {

	// ------------------------------------------------------------
	// エラーステータス
	// ------------------------------------------------------------

	/** APIエラー */
	int ERROR_STATE_API = 1;
	/** 接続エラー */
	int ERROR_STATE_CONNECT = 2;
	/** JOB NOT FOUND例外ステータス:=3 */
	public static final int ERROR_STATE_JOB_NOT_FOUND = 3;
	/** NOT FOUND例外ステータス:=4 */
	public static final int ERROR_STATE_NOT_FOUND = 4;
	/** ALREADY EXISTS例外ステータス:=5 */
	public static final int ERROR_STATE_ALREADY_EXISTS = 5;

	// ------------------------------------------------------------
	// エラーコード
	// ------------------------------------------------------------
	/** エラーコード「接続定義エラー」 */
	String ERROR_CODE_CONNECTION_DEFINITION_ERROR = "1";
	/** エラーコード「サービスエラー」 */
	String ERROR_CODE_SERVICE_ERROR = "201";
	/** エラーコード「接続エラー」 */
	String ERROR_CODE_CONNECT_ERROR = "301";

	/** エラーコード「接続取得エラー」 */
	String ERROR_CODE_FAILED_TO_GET_CLIENT_ERROR = "1001";
	/** エラーコード「StreamExceptionエラー」 */
	String ERROR_CODE_STREAM_ERROR = "2001";
	/**
	 * A message code in the 2000 series alongside the stream error; where it is raised is up to
	 * the concrete components.
	 */
	String ERROR_CODE_VALUE_CONVERT = "2002";
	/**
	 * Next code in the same series, after the value conversion code.
	 */
	String ERROR_CODE_CREATE_STREAM_ERROR = "2003";

	// ------------------------------------------------------------
	// プロパティ
	// ------------------------------------------------------------
	/** 接続定義プロパティ */
	String PROP_CONNECTION = "Connection";

	/** UseConnectionプロパティ */
	String PROP_USE_CONNECTION = "UseConnection";
	/** アクセスキープロパティ */
	String PROP_ACCESS_KEY = "AccessKey";
	/** シークレットキープロパティ */
	String PROP_SECRET_KEY = "SecretKey";
	/** タイムアウトプロパティ */
	String PROP_TIMEOUT = "Timeout";

	/** リクエストタイムアウト */
	String PROP_REQUEST_TIMEOUT = "RequestTimeout";

	/** プロキシ設定プロパティ */
	String PROP_USE_PROXY = "UseProxy";

	/** AmazonWebサービスエクセプションプロパティ */
	String PROP_API_EXCEPTION = "APIException";
	/** AmazonWebサービスエクセプションプロパティ */
	String PROP_CONNECT_EXCEPTION = "ConnectException";

	/** プロトコルプロパティ */
	String PROP_PROTOCOL = "Protocol";

	/** リージョン */
	String PROP_REGION = "Region";

	/** AWS の一時認証情報を発行するための AWS アクセスキーを持つユーザーと異なるアカウントへの IAM ロール */
	String PROP_ASSUME_ROLE_ARN = "AssumeRoleArn";
	/** IAMロールの制限時間 */
	String PROP_DURATION_SECONDS = "DurationSeconds";

	/** ループ処理*/
	String PROP_LOOP_PROCESS = "LoopProcess";

	/** ゼロカウント時に例外発生*/
	String PROP_COUNT_ZERO_EXCEPTION = "CountZeroException";

	/** 削除確定*/
	String PROP_COMMIT_DELETE = "CommitDelete";

	/** NotFound例外*/
	String PROP_NOT_FOUND_EXCEPTION = "NotFoundException";

	/** 削除ロールバック*/
	String PROP_ROLLBACK_DELETE = "RollbackDelete";

	/** AlreadyExist例外*/
	String PROP_ALREADY_EXIST_EXCEPTION = "AlreadyExistException";

	// --------- S3（Simple Storage Service）------------------------------------
	/** バケット名*/
	String PROP_BUCKET_NAME = "BucketName";
	/** オブジェクト名 */
	String PROP_OBJECT_NAME = "ObjectName";
	/** サーバーサイド暗号化 */
	String PROP_SERVERSIDE_ENCRYPTION = "Encryption";
	/** サーバーサイド暗号化タイプ */
	String PROP_SERVERSIDE_ENCRYPTION_TYPE = "EncryptionType";
	/** サーバーサイド暗号化キー */
	String PROP_SERVERSIDE_ENCRYPTION_KEY = "EncryptionKey";

	// --------- SimpleDB ------------------------------------
	/** ドメイン名 */
	String PROP_DOMAIN_NAME = "DomainName";
	/** アイテム名 */
	String PROP_ITEM_NAME = "ItemName";
	/** SimpleDBプロパティモード */
	String PROP_MODE = "Mode";
	/** SimpleDBモードPut */
	String PROP_MODE_VALUE_PUT = "Put";
	/** SimpleDBモードDelete */
	String PROP_MODE_VALUE_DELETE = "Delete";
	/** SimpleDBモードSelect */
	String PROP_MODE_VALUE_SELECT = "Select";
	/** SimpleDBモードGetAttributes */
	String PROP_MODE_VALUE_GET_ATTRIBUTES = "GetAttributes";
	/** モードObject */
	String PROP_MODE_VALUE_OBJECT = "Object";
	/** モードManifest */
	String PROP_MODE_VALUE_MANIFEST = "Manifest";

	// --------- SQS ------------------------------------
	/** キュー名 */
	String PROP_QUEUE_NAME = "QueueName";
	/** メッセージグループID ：SQS*/
	String PROP_MESSAGE_GROUP_ID = "MessageGroupId";
	/** 重複排除IDの設定 */
	String PROP_SETTING_MESSAGE_DEDUPLICATION_ID = "SettingMessageDeduplicationId";
	/** メッセージ重複排除ID */
	String PROP_MESSAGE_DEDUPLICATION_ID = "MessageDeduplicationId";
	// --- 例外パラメータ
	String EXPARAM_CODE = "Code";
	/**
	 * Together with EXPARAM_CODE, the parameter name under which setExceptionParam attaches the
	 * AWS error message to an API-state exception.
	 */
	String EXPARAM_MESSAGE = "Message";

	// --------- RDB ------------------------------------
	/** RDBコネクションプロパティ */
	String PROP_RDB_CONNECTION = "RDBConnection";
	/** RDBテーブル名 */
	String PROP_TABLE_NAME = "TableName";
	/** SQLプロパティ */
	String PROP_SQL = "SQL";
	/**
	 * Unlike the commented entries around them, these RDB names are bare property keys; each
	 * string is the name a component registers the property under.
	 */
	String PROP_OPTION = "Option";
	String PROP_FIELDS = "Fields";
	String PROP_OPTIONS = "Options";
	String PROP_IS_TEMP_TABLE = "IsTempTable";
	String PROP_DROP_EXIST_TABLE = "DropExistTable";
	String PROP_DIST_STYLE = "DistStyle";
	String PROP_DIST_KEY = "DistKey";
	String PROP_SORT_KEY = "SortKey";
	/**
	 * Key for the parameter list bound into SQL; the next entry names a separate property for
	 * transforming those parameters.
	 */
	String PROP_SQL_PARAMETER = "SQLParameter";
	/** SQLパラメータ変換プロパティ */
	String PROP_TRANSFORM_SQL_PARAMETER = "TransformSQLParameter";
	/** SQLビルダープロパティ */
	String PROP_SQL_BUILDER = "SQLBuilder";
	/** テーブル存在時エラープロパティ */
	String PROP_IS_EXIST_TABLE_ERROR = "IsExistTableError";
	/** テーブル存在例外プロパティ */
	String PROP_TABLE_EXIST_EXCEPTION = "NotFoundException";

	// --------- RedShift ------------------------------------
	/** MasterKeyプロパティ*/
	String PROP_MASTER_KEY = "MasterKey";
	/** フォーマットプロパティ*/
	String PROP_FORMAT = "Format";
	/** セパレータプロパティ*/
	String PROP_SEPARATOR = "Separator";
	/** QuoteByプロパティ*/
	String PROP_QUOTE_BY = "QuotedBy";
	/** Json値*/
	String PROP_JSON_VALUE = "JsonValue";
	/** GZipプロパティ*/
	String PROP_GZIP = "GZip";

	// --------- DynamoDB ------------------------------------
	/** セカンドインデックス名 */
	String PROP_INDEX_NAME = "IndexName";
	/** パーティションキー名 */
	String PROP_HASH_NAME = "HashName";
	/** パーティションキー形式 */
	String PROP_HASH_TYPE = "HashType";
	/** ソートキー名 */
	String PROP_RANGE_NAME = "RangeName";
	/** ソートキー形式 */
	String PROP_RANGE_TYPE = "RangeType";


	// ------------------------------------------------------------
	// 固定値
	// ------------------------------------------------------------
	/** UTF-8文字セット*/
	String UTF8_CHARSET = "utf-8";
	/** Base64*/
	String BASE64 = "base64";
	/** 空文字 */
	String EMPTY_STRING = "";
	/** DELIMITER */
	String DELIMITER = "/";

	/** メッセージ属性.送信者ID */
	String MESSAGE_ATTR_SENDER_ID = "SenderId";
	/** メッセージ属性.送信日時 */
	String MESSAGE_ATTR_SENT_TIMESTAMP = "SentTimestamp";
	/** メッセージ属性.受信回数 */
	String MESSAGE_ATTR_RECEIVE_COUNT = "ApproximateReceiveCount";
	/** メッセージ属性.初回受信日時 */
	String MESSAGE_ATTR_FIRST_RECEIVE_TIMESTAMP = "ApproximateFirstReceiveTimestamp";

	/** タイプtxt*/
	String CONTENT_TYPE_TEXT = "text/plain";
	/** タイプhtml*/
	String CONTENT_TYPE_HTML = "text/html";
	/** タイプxml*/
	String CONTENT_TYPE_XML = "application/xml";
	/** タイプjson*/
	String CONTENT_TYPE_JSON = "application/json";
	/** タイプoctet-stream*/
	String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

	/**
	 * SQS requires FIFO queue names to end with this suffix, so components can test or append it
	 * when working with a queue name.
	 */
	String FIFO_QUEUE_SUFFIX = ".fifo";
}

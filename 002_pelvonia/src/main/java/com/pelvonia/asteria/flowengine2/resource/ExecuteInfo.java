/*
 * Holds the integer message codes that the flow engine uses to log or report execution events, and
 * provides one shared instance that turns those codes into text. The constants sit in numeric
 * blocks by subject, with gaps between blocks: flow start and end, connections, components,
 * transactions, parallel runs, streams, checkpoints, MIME and others. Each code's text lives in
 * ExecuteInfoResourceBundle under the key made of the code's decimal digits. A new code therefore
 * needs both a constant here and a matching row there. The instance is built when the class is
 * initialized, and it loads that bundle once.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ResourceBundle;

/**
 * フロー処理実行時のメッセージ情報クラス.
 * 
 */
public class ExecuteInfo extends com.pelvonia.asteria.util.resource.MessageFormatByResource {

	//===================================================================================
	//                                                          Field
	//                                                      ------------------
	/**
	 * 明示的なフロー実行
	 */
	public static final int START_EXECUTE_FLOW = 1;
	/**
	 * Paired with START_EXECUTE_FLOW. Its bundle text uses the same %1 as the start text, plus a
	 * millisecond figure as %2.
	 */
	public static final int END_EXECUTE_FLOW = 2;

	/**
	 * サブフロー実行
	 */
	public static final int START_EXECUTE_SUBFLOW = 3;
	/**
	 * In each of these START/END pairs the end code is the start code plus one. Every END_ text
	 * adds the bracketed %2ms figure after the shared %1.
	 */
	public static final int END_EXECUTE_SUBFLOW = 4;

	/**
	 * 例外フロー実行
	 */
	public static final int START_EXECUTE_EXCEPTIONFLOW = 5;
	public static final int END_EXECUTE_EXCEPTIONFLOW = 6;

	/**
	 * 暗黙的なフロー実行
	 */
	public static final int START_INVOKE_FLOW = 7;
	/**
	 * Codes 7 and 8 resolve to the same Start SubFlow and End SubFlow texts as codes 3 and 4. The
	 * formatted text alone therefore does not show which of the two kinds of run produced it; only
	 * the code does.
	 */
	public static final int END_INVOKE_FLOW = 8;

	/**
	 * インライン・サブフロー実行
	 */
	public static final int START_EXECUTE_INLINE_SUBFLOW = 9;
	/**
	 * The inline pair follows the same shape as the other flow pairs: one argument on start, and
	 * that argument plus a millisecond figure on end.
	 */
	public static final int END_EXECUTE_INLINE_SUBFLOW = 10;

	/**
	 * 接続
	 */
	public static final int INIT_CONNECTION = 21;
	/**
	 * Every connection text takes two arguments and prints them joined by a dot, as %1.%2.
	 */
	public static final int TERM_CONNECTION = 22;
	public static final int COMMIT_CONNECTION = 23;
	public static final int ROLLBACK_CONNECTION = 24;
	public static final int RESET_CONNECTION = 25;

	/**
	 * コンポーネント実行
	 */
	public static final int INIT_COMPONENT = 41;
	/**
	 * START_EXECUTE_COMPONENT and EXECUTE_LOOP_COMPONENT print their second argument in
	 * parentheses after the first, as %1(%2). The other lifecycle codes in this block take a
	 * single argument.
	 */
	public static final int START_EXECUTE_COMPONENT = 42;
	public static final int EXECUTE_LOOP_COMPONENT = 43;
	public static final int COMMIT_COMPONENT = 44;
	public static final int ROLLBACK_COMPONENT = 45;
	public static final int TERM_COMPONENT = 46;
	public static final int ENDFLOW_COMPONENT = 47;
	/**
	 * EXCEPTION_HANDLER joins two arguments with a dot, like the connection codes, rather than
	 * using the parenthesised form.
	 */
	public static final int EXCEPTION_HANDLER = 48;
	public static final int COMMIT_TRANSACTION_MANAGER = 49;
	public static final int ROLLBACK_TRANSACTION_MANAGER = 50;

	/**
	 * Codes 51 to 53 share one text shape: a first argument in parentheses, then a colon and a
	 * second argument. COMPONENT_WARNING, COMPONENT_ERROR and COMPONENT_FATAL use that same shape.
	 */
	public static final int COMPONENT_INFO = 51;
	public static final int COMPONENT_DEBUGINFO = 52;
	public static final int COMPONENT_DEBUG = 53;

	/**
	 * トランザクション
	 */
	public static final int START_TRANSACTION = 54;
	/**
	 * START_TRANSACTION takes two colon-separated arguments, while PREPARE, COMMIT and ROLLBACK
	 * take one each.
	 */
	public static final int PREPARE_TRANSACTION = 55;
	public static final int COMMIT_TRANSACTION = 56;
	public static final int ROLLBACK_TRANSACTION = 57;

	/**
	 * パラメータ
	 */
	public static final int PARAMETER_INFO = 61;
	/**
	 * PARAMETER_INFO above formats two arguments labelled Name= and Value=, while this code
	 * formats only one.
	 */
	public static final int IGNORE_NOT_DEFINED_PARAMETER = 62;

	/**
	 * リカバリ
	 */
	public static final int RECOVERY_DATA_START = 71;
	/**
	 * RECOVERY_DATA_START is the only code below 1000 whose text takes three arguments; these
	 * three take one each. The failure case is RECOVERY_DATA_FAILED, placed far away at 2171 in
	 * the error range.
	 */
	public static final int RECOVERY_DATA_SUCCEEDED = 72;
	public static final int RECOVERY_IGNORED = 73;
	public static final int RECOVERY_INFO = 74;

	/**
	 * 例外フロー未設定
	 */
	public static final int EXCEPTION_FLOW_NOT_SET = 81;

	/**
	 * 明示的なフロー実行(並列)
	 */
	public static final int START_PARALLEL_EXECUTE_FLOW = 91;
	/**
	 * The parallel start and end texts each take two arguments, where the single-flow pair takes
	 * one plus a duration.
	 */
	public static final int END_PARALLEL_EXECUTE_FLOW = 92;
	public static final int PUT_PARALLEL_QUEUE = 93;
	public static final int WAIT_PARALLEL_QUEUE = 94;
	/**
	 * WAIT_PARALLEL_ALL_FLOW and START_PARALLEL_CANCEL have texts with no placeholders, so they
	 * need no arguments. The other parallel codes take one, apart from the start and end pair
	 * above.
	 */
	public static final int WAIT_PARALLEL_ALL_FLOW = 95;
	public static final int START_PARALLEL_KILL_FLOW = 96;
	public static final int END_PARALLEL_KILL_FLOW = 97;
	public static final int START_PARALLEL_CANCEL = 98;

	/**
	 * 処理時間
	 */
	public static final int PROCESS_TIME = 901;

	/**
	 * 指定エンコードと宣言エンコードが違う
	 */
	public static final int ANOTHER_ENCODING_DECLARED = 1001;

	/**
	 * 指定されたExceptionフローが見つからない
	 */
	public static final int EXCEPTION_FLOW_NOT_FOUND = 1002;

	/**
	 * デバッグログファイルが作成できない
	 */
	public static final int FAIL_CREATE_DEBUGLOG = 1003;

	/**
	 * マクロの取込に失敗
	 */
	public static final int FAIL_MACRO_CONVERSION = 1004;

	/**
	 * 例外をキャッチ
	 */
	public static final int CATCH_EXCEPTION = 1011;

	/**
	 * コンポーネント警告
	 */
	public static final int COMPONENT_WARNING = 1054;

	/**
	 * Oracle XA接続でrecoverに特別な権限が必要な場合の警告メッセージ
	 */
	public static final int XA_ORACLE_RECOVER_WARN = 1071;

	/**
	 * AWSConnection未設定の警告
	 */
	public static final int AMAZON_COMPONENT_CONNECTION_WARN = 1081;

	/*
	 * 処理中断
	 */
	public static final int ABORT_FLOW = 2001;
	/**
	 * COMMIT_EXCEPTION, ROLLBACK_EXCEPTION and TERM_EXCEPTION each take one argument, like
	 * ABORT_FLOW.
	 */
	public static final int COMMIT_EXCEPTION = 2002;
	public static final int ROLLBACK_EXCEPTION = 2003;
	public static final int TERM_EXCEPTION = 2004;
	public static final int RECURSIVE_FLOW_CALL = 2005;
	public static final int UNEXPECTED_THROWABLE = 2006;
	public static final int CANCEL_EXECUTE_FLOW = 2007;
	public static final int FAIL_CANCEL_EXECUTE_FLOW = 2008;
	/**
	 * RESUME_TIMEOUT takes two bracketed arguments. In the rest of the 2001 to 2010 block each
	 * code takes one, except FAIL_CANCEL_EXECUTE_FLOW, which takes none.
	 */
	public static final int RESUME_TIMEOUT = 2009;
	public static final int NO_REACTION_FROM_FLOW = 2010;

	/*
	 * 実行ユーザ.
	 */
	public static final int FAIL_GET_USER = 2021;
	/**
	 * FAIL_GET_USER takes one argument; EXECUTE_USER_NOT_SET has a fixed text with no placeholder.
	 */
	public static final int EXECUTE_USER_NOT_SET = 2022;

	/**
	 * コンポーネントエラー
	 */
	public static final int COMPONENT_ERROR = 2055;
	/**
	 * COMPONENT_FATAL has the same parenthesised-tag-then-message shape as COMPONENT_ERROR; only
	 * the leading wording differs.
	 */
	public static final int COMPONENT_FATAL = 2056;

	/**
	 * 無効なエンコード
	 */
	public static final int UNSUPPORTED_ENCODING = 2061;

	/**
	 * 無効なXML
	 */
	public static final int INVALID_XML = 2062;

	/**
	 * XML解析失敗
	 */
	public static final int FAIL_PARSE_XML = 2063;

	/**
	 * ストリーム読み込み失敗
	 */
	public static final int STREAM_IO_EXCEPTION = 2064;

	/**
	 * マッピング失敗
	 */
	public static final int MAPPER_STREAM_EXCEPTION = 2065;

	/**
	 * レコードなし
	 */
	public static final int STREAM_HAS_NO_RECORD = 2066;

	/**
	 * ストリーム種別不正
	 */
	public static final int INVALID_STREAM_TYPE = 2067;

	/**
	 * 入力ストリーム多すぎ
	 */
	public static final int TOO_MANY_STREAM = 2068;

	/**
	 * 入力ストリーム種別不正
	 */
	public static final int INVALID_TYPE_STREAM_INPUT = 2069;

	/**
	 * コンテナ対応なし
	 */
	public static final int CONTAINER_NOT_ACCEPT = 2070;

	/**
	 * 非対応のストリーム変換
	 */
	public static final int NOT_SUPPORTED_CONVERT = 2071;

	/**
	 * 非対応のファイルサイズ
	 */
	public static final int UNSUPPORTED_FILE_SIZE = 2072;

	/**
	 * ストリームフィールドを取得できない
	 */
	public static final int FAIL_PARSE_FIELD_VALUE = 2073;

	/**
	 * 検証エラー
	 */
	public static final int VALIDATION_ERROR_FOUND = 2074;

	/**
	 * 型変換に失敗
	 */
	public static final int FAIL_CONVERT_VALUE = 2075;

	/**
	 * ストリームプロパティが見つからない
	 */
	public static final int STREAM_PROPERTY_NOT_FOUND = 2076;

	/**
	 * マッピングのフィールド設定が見つからない
	 */
	public static final int MAPPING_FIELD_NOT_FOUND = 2077;

	/**
	 * ストリーム未対応のフォーマット
	 */
	public static final int ILLEGAL_STREAM_FORMAT = 2078;

	/**
	 * フィールド定義が異なる
	 */
	public static final int INVALID_FIELD_DEFINITION = 2079;

	/**
	 * 保持ストリームのログファイルディレクトリが作成できない
	 */
	public static final int STREAM_LOG_FILE_DIR_CANT_CREATE = 2080;

	/**
	 * JSON解析失敗
	 */
	public static final int FAIL_PARSE_JSON = 2081;

	/**
	 * JSONフィールドに階層値マッピング
	 */
	public static final int FAIL_MAP_JSON_PARENT = 2082;

	/**
	 * ストリームサイズが大きすぎて変換できない
	 */
	public static final int HCS_STREAM_TOO_LARGE_FOR_CONVERSION = 2083;

	/**
	 * パラメータ不正
	 */
	public static final int WRONG_PARAMETER = 2101;
	/**
	 * WRONG_PARAMETER and INVALID_PROPERTY_VALUE both take a name and then a value. The bundle
	 * labels them Name= or Property= and Value=.
	 */
	public static final int INVALID_PROPERTY_VALUE = 2102;

	/**
	 * フィールド数不一致
	 */
	public static final int FIELD_COUNT_MISMATCH = 2121;

	/**
	 * 未対応のデータ型（フィールドの型）
	 */
	public static final int NOT_SUPPORTED_DATATYPE = 2122;

	/**
	 * データ型不一致（取得データとフィールドの型が違う）
	 */
	public static final int DATATYPE_MISMATCH = 2123;

	/**
	 * 無効なフィールド長
	 */
	public static final int INVALID_RECORD_LENGTH = 2124;

	/**
	 * SQL例外発生
	 */
	public static final int SQL_EXCEPTION = 2125;

	/**
	 * データベースから取得したフィールドサイズが大きすぎて対応できない
	 */
	public static final int UNSUPPORTED_LOB_SIZE = 2126;

	/**
	 * リカバリ失敗.
	 */
	public static final int RECOVERY_DATA_FAILED = 2171;

	/**
	 * チェックポイント：ループ内実行不可コンポーネント
	 */
	public static final int CHECKPOINT_COMPONENT_UNSUPPORT_EXECUTE_IN_LOOP = 2181;

	/**
	 * チェックポイント：ステータス更新失敗
	 */
	public static final int CHECKPOINT_COMPONENT_UPDATE_TO_SUCCESS_FAILED = 2182;

	/**
	 * チェックポイント：リクエストが存在しない
	 */
	public static final int CHECKPOINT_REQUEST_IS_NOT_EXIST = 2183;

	/**
	 * チェックポイント：リクエストが実行済みです２重実行防止
	 */
	public static final int CHECKPOINT_REQUEST_IS_ALREADY_EXECUTED = 2184;

	/**
	 * チェックポイント：再実行用コンポーネントが見つらない
	 */
	public static final int CHECKPOINT_RESTART_COMPONENT_NOTFOUND_ERROR = 2185;

	/**
	 * チェックポイント：リクエストが他のサーバで再実行が可能
	 */
	public static final int CHECKPOINT_REQUEST_IS_OTHER_SERVER_CANNOT_RERUN = 2186;

	/**
	 * チェックポイント：リクエストのキューマネージャが初期化されていない
	 */
	public static final int CHECKPOINT_REQUEST_QUEUE_MANAGER_IS_NOT_INITIALIZED = 2187;

	/**
	 * チェックポイント：最大リトライ回数を超える
	 */
	public static final int CHECKPOINT_REQUEST_OVER_MAX_RETRY = 2188;

	/**
	 * チェックポイント：サーバーの状態が使用可能ではない
	 */
	public static final int CHECKPOINT_SERVER_IS_NOT_READY = 2189;

	/**
	 * 並列実行失敗
	 */
	public static final int PARALLEL_EXECUTE_ERROR = 2190;

	/**
	 * 条件定義なし
	 */
	public static final int CONDITION_EXPR_NULL = 2201;

	/**
	 * 無効な条件定義
	 */
	public static final int INVALID_CONDITION_EXPR = 2202;

	// Format関連
	public static final int ILLEGAL_FORMAT_PROPERTY = 2211;
	/**
	 * The texts for 2211 to 2214 all concern property macros, and each takes exactly one argument.
	 */
	public static final int FORMAT_PREDICATE_NEED = 2212;
	public static final int FORMAT_PREDICATE_NOT_NEED = 2213;
	public static final int UNKNOWN_FORMAT_KEYWORD = 2214;

	/**
	 * 無効な入力値
	 */
	public static final int INVALID_INPUT_VALUE = 2301;

	/**
	 * 無効なファイルパス
	 */
	public static final int INVALID_FILEPATH_VALUE = 2302;

	/**
	 * 絶対パス指定不許可
	 */
	public static final int ABSOLUTE_PATH_NOT_ALLOWED = 2303;

	/**
	 * ループ開始失敗
	 */
	public static final int FAIL_START_LOOP = 3001;

	/**
	 * 複数の戻り値
	 */
	public static final int MULTI_END_RESPONSE = 3002;

	/**
	 * 実行可能コンポーネントなし
	 */
	public static final int NO_COMPONENT_AVAILABLE = 3003;

	/**
	 * 出力が途切れている
	 */
	public static final int OUTPUT_LINK_NOT_FOUND = 3004;

	/**
	 * 並列分岐の合流後は複数ストリームを受け取ってはいけない
	 */
	public static final int BRANCH_END_MULTI_STREAM = 3005;

	/**
	 * Exceptionフローから不正な種別のストリームが返された
	 */
	public static final int INVALID_EXCEPTION_STREAM = 3006;

	/**
	 * 例外フロー終了時のステータスに対応するconnectorが見つからない
	 */
	public static final int INVALID_EXCEPTION_STATE = 3007;

	/**
	 * ChainFlowの繋がるフローが見つからない
	 */
	public static final int CHAIN_FLOW_NOT_FOUND = 3008;

	/**
	 * 不正なフロー終了
	 */
	public static final int INVALID_EXECUTE_END = 4001;

	/**
	 * 対応するConnectorが存在しない
	 */
	public static final int COMPONENT_EXIT_NOT_FOUND = 4002;

	/**
	 * コンテナーにストリームが追加できなかった
	 */
	public static final int FAIL_ADD_STREAM_TO_CONTAINER = 4003;

	/**
	 * サポートされていない操作
	 */
	public static final int OPERATION_NOT_SUPPORTED = 4004;

	/**
	 * ループ実行失敗
	 */
	public static final int INVALID_LOOP_STATUS = 4005;
	/**
	 * Codes 4001 to 4005 have fixed texts. These two take arguments: PROPERTY_NOT_FOUND takes one,
	 * and PROPERTY_CLASS_MISMATCH takes two in brackets.
	 */
	public static final int PROPERTY_NOT_FOUND = 4006;
	public static final int PROPERTY_CLASS_MISMATCH = 4007;

	/**
	 * MIMEエラー
	 */
	public static final int MIMEEXCEPTION_NONE = 8000;
	/**
	 * MIMEEXCEPTION_NONE and MIMEEXCEPTION_1 resolve to identical text, so a formatted message
	 * cannot tell the two apart.
	 */
	public static final int MIMEEXCEPTION_1 = 8001;
	public static final int MIMEEXCEPTION_2 = 8002;
	public static final int MIMEEXCEPTION_3 = 8003;
	public static final int MIMEEXCEPTION_4 = 8004;
	/**
	 * No MIME text has a placeholder. Each numbered code selects a fixed sentence naming the part
	 * of the MIME data at fault: character, length, Content-Type, transfer encoding, contents,
	 * header, multi-part, part or charset.
	 */
	public static final int MIMEEXCEPTION_5 = 8005;
	public static final int MIMEEXCEPTION_6 = 8006;
	public static final int MIMEEXCEPTION_7 = 8007;
	public static final int MIMEEXCEPTION_8 = 8008;
	public static final int MIMEEXCEPTION_9 = 8009;
	public static final int MIMEEXCEPTION_10 = 8010;

	/*
	 * エンタープライズライセンス.
	 */
	public static final int NO_ENTERPRISE_LICENSE = 9003;

	//===================================================================================
	//                                                          Singleton
	//                                                      ------------------
	/**
	 * オブジェクトのインスタンス
	 */
	private static ExecuteInfo _instance = new ExecuteInfo();

	/**
	 * 自身のインスタンスを取得
	 */
	public static ExecuteInfo getInstance() {
		// Returns the instance created during class initialization. That happens once per class
		// loader, so every caller in that loader shares it, and no lazy construction or locking is
		// involved.
		return _instance;
	}

	/**
	 * The constructor is protected, so subclasses can be built, but getInstance always returns an
	 * instance of this class itself. Because the static field runs this during class
	 * initialization, a MissingResourceException from the bundle lookup surfaces as
	 * ExceptionInInitializerError. Later uses of the class then fail with NoClassDefFoundError.
	 */
	protected ExecuteInfo() {
		// The bundle name is this class's fully qualified name plus "ResourceBundle", which gives
		// com.pelvonia.asteria.flowengine2.resource.ExecuteInfoResourceBundle. Renaming or moving
		// either class without the other makes getBundle throw MissingResourceException. The
		// one-argument getBundle uses the default locale at load time, so any locale-suffixed
		// variant of that class is chosen then, and later changes to the default locale are not
		// followed. "FLEX" is passed to the superclass unchanged.
		super("FLEX", ResourceBundle.getBundle(
			ExecuteInfo.class.getName() + "ResourceBundle"));
	}
}

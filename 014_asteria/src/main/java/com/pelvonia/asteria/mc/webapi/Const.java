package com.pelvonia.asteria.mc.webapi;

/**
 * 定数クラス.
 * 
 */
public final class Const {
    /** API種別(mcapi). */
    public final static String MCAPI = "mcapi";

    /** フローサービス状態(無効). */
    public final static int FLOW_SERVICE_STATUS_DISABLE = 11;

    /** API種別(flowservice). */
    public final static String FLOW_SERVICE_ID = "flowservice";

    /** API種別(ftpservice). */
    public final static String FTP_SERVICE_ID = "ftpservice";

    /** 空文字列. */
    public final static String EMPTY_STRING = "";
    
    /** boolean値 true. */
    public final static String TRUE = Boolean.TRUE.toString();
    
    /** boolean値 false. */
    public final static String FALSE = Boolean.FALSE.toString();

    /** 設定値 on. */
    public final static String ON = "on";

    /** 設定値 off. */
    public final static String OFF = "off";

    /** ドット. */
    public final static char CHAR_DOT = '.';

    /** スラッシュ. */
    public final static char CHAR_SLASH = '/';

    /** アンダーバー. */
    public final static char CHAR_UNDER_BAR = '_';

    /** コロン. */
    public final static char CHAR_COLON = ':';

    /** スペース. */
    public final static String SPACE = " ";
    
    /** セミコロン ;. */
    public final static String SEMICOLON = ";";

    /** イコール. */
    public final static String EQUAL = "=";

    /** カンマ,. */
    public final static String COMMA = ",";

    /** 改行. */
    public final static String ENTER = "\n";

    /** スラッシュ. */
    public final static String SLASH = "/";
    
    /** アンダーバー. */
    public final static String UNDER_SCORE = "_";

    /** 日時の区切り. */
    public final static String MIDFIX_TIME = "T";

    /** クエスチョン. */
    public final static String QUESTION = "?";

    /** アンド. */
    public final static String AND = "&";

    /** XML拡張子. */
    public final static String SUFFIX_XML = "xml";

    /** json拡張子. */
    public final static String SUFFIX_JSON = "json";

    /** HTML拡張子. */
    public final static String SUFFIX_HTML = "html";

    /** TEXT拡張子. */
    public final static String SUFFIX_TEXT = "text";
    
    /** ロール接辞 getUser. */
    public final static String ROLE_SUFFIX_GET_USER = ".getUser"; 

    /** ロール接頭辞 asteria. */
    public final static String ROLE_PREFIX_ASTERIA = "asteria";

    /** 出力フォーマット指定（複数形式許可）. */
    public static final int FORMAT_MULTI_FORMAT = 0;

    /** 出力フォーマット指定（XML）. */
    public static final int FORMAT_XML = 1;

    /** 出力フォーマット指定（JSON）. */
    public static final int FORMAT_JSON = 2;

    /** 出力フォーマット指定（HTML）. */
    public static final int FORMAT_HTML = 4;

    /** 出力フォーマット指定（TEXT）. */
    public static final int FORMAT_TEXT = 8;

    /** テンプレート使用形式（なし）. */
    public static final int NO_TEMPLATE = 0;

    /** テンプレート使用形式（個別）. */
    public static final int TEMPLATE_FILE = 1;

    /** テンプレート使用形式（layout）. */
    public static final int TEMPLATE_LAYOUT = 2;

    /** テンプレート配置ディレクトリ. */
    public static final String TEMPLATE_DIR = "template";

    /** layoutテンプレートパス. */
    public static final String VM_LAYOUT_FILE = "layout.vm";

    /** layoutテンプレートcontextキー. */
    public static final String VM_KEY_CONTEXT = "context";

    /** デフォルトエンコーディング. */
    public static final String DEFAULT_ENCODING = "utf-8";

    /** エンコーディング(base64). */
    public static final String ENCODE_BASE64 = "base64";

    /** Content-Type(xml). */
    public static final String CONTENT_TYPE_XML = "application/xml";

    /** Content-Type(json). */
    public static final String CONTENT_TYPE_JSON = "application/json";

    /** Content-Type(html). */
    public static final String CONTENT_TYPE_HTML = "text/html";

    /** Content-Type(text). */
    public static final String CONTENT_TYPE_TEXT = "text/plain";

    /** Content-Type(byte stream). */
    public static final String CONTENT_TYPE_OCTET = "application/octet-stream";

    /** Content-Type(zip file). */
    public static final String CONTENT_TYPE_ZIP = "application/zip";

    /** connection-type(rdb). */
    public static final String CONNECTION_TYPE_RDB = "rdb";

    /** connection-type(domino). */
    public static final String CONNECTION_TYPE_NOTES = "notes";

    /** connection-type(http). */
    public static final String CONNECTION_TYPE_HTTP = "http";

    /** connection-type(ftp). */
    public static final String CONNECTION_TYPE_FTP = "ftp";

    /** connection-type(smtp). */
    public static final String CONNECTION_TYPE_SMTP = "smtp";

    /** connection-type(pop3). */
    public static final String CONNECTION_TYPE_POP3 = "pop3";

    /** connection-type(imap4). */
    public static final String CONNECTION_TYPE_IMAP4 = "imap4";

    /** connection-type(aws). */
    public static final String CONNECTION_TYPE_AWS = "aws";

    /** connection-type(queue). */
    public static final String CONNECTION_TYPE_QUEUE = "queue";

    /** connection-type(jndi). */
    public static final String CONNECTION_TYPE_JNDI = "jndi";

    /** connection-type(neocore). */
    public static final String CONNECTION_TYPE_NEOCORE = "neocore";

    /** connection-type(generic). */
    public static final String CONNECTION_TYPE_GENERIC = "generic";

    /** trigger-type(url). */
    public static final String TRIGGER_TYPE_URL = "url";
    /** trigger-type(schedule). */
    public static final String TRIGGER_TYPE_SCHEDULE = "schedule";
    /** trigger-type(oneTime). */
    public static final String TRIGGER_TYPE_ONE_TIME = "oneTime";
    /** trigger-type(interval). */
    public static final String TRIGGER_TYPE_INTERVAL = "interval";
    /** trigger-type(daily). */
    public static final String TRIGGER_TYPE_DAILY = "daily";
    /** trigger-type(weekly). */
    public static final String TRIGGER_TYPE_WEEKLY = "weekly";
    /** trigger-type(monthly). */
    public static final String TRIGGER_TYPE_MONTHLY = "monthly";
    /** trigger-type(soap). */
    public static final String TRIGGER_TYPE_SOAP = "soap";
    /** trigger-type(ftp). */
    public static final String TRIGGER_TYPE_FTP = "ftp";
    /** trigger-type(mail). */
    public static final String TRIGGER_TYPE_MAIL = "mail";
    /** trigger-type(queue). */
    public static final String TRIGGER_TYPE_QUEUE = "queue";

    /** ownerType(system). */
    public static final String CONNECTION_OWNER_SYSTEM = "system";

    /** ownerType(user). */
    public static final String CONNECTION_OWNER_USER = "user";

    /** authentication type(POP before SMTP). */
    public static final String CONNECTION_AUTH_POP_BEFORE_SMTP = "POP before SMTP";

    /** authentication type(SMTP). */
    public static final String CONNECTION_AUTH_SMTP = "SMTP";

    /** web.xml 初期化パラメータ名 package.prefix. */
    public static final String INIT_PARAM_PACKAGE_PREFIX = "package.prefix";

    /** web.xml 初期化パラメータ名 stream.mime.type. */
    public static final String INIT_PARAM_STREAM_MIME_TYPE = "stream.mime.type";

    /** web.xml 初期化パラメータ名 default.session.timeout. */
    public static final String INIT_PARAM_DEFAULT_TIMEOUT = "default.session.timeout";

    /** デフォルト load package 名. */
    public static final String DEFAULT_LOAD_PACKAGE = "com.pelvonia.asteria.mc.webapi.contents";

    /** base resouce path. */
    public static final String RESOURCE_PATH = "com/pelvonia/asteria/mc/webapi/resource";

    /** htdocs resource path. */
    public static final String HTDOCS_RESOURCE_PATH = RESOURCE_PATH + "/htdocs";

    /** template resource path. */
    public static final String TEMPLATE_RESOURCE_PATH = RESOURCE_PATH + "/" + TEMPLATE_DIR;

    /** モデルファイル接尾語. */
    public static final String DEFAULT_MODEL_SUFFIX = "Model";

    /** APIモデルファイル接尾語. */
    public static final String DEFAULT_API_MODEL_SUFFIX = "Controller";

    /** レスポンスHTTPヘッダ名 - コンテンツ種別. */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /** レスポンスHTTPヘッダ名 - コンテンツ配置. */
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    /** レスポンスHTTPヘッダ名 - コンテンツエンコーディング. */
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    /** レスポンスHTTPヘッダ名 - コンテンツサイズ. */
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    /** レスポンスHTTPヘッダ名 - 日付. */
    public static final String HEADER_DATE = "Date";

    /** レスポンスHTTPヘッダ名 - 有効期限. */
    public static final String HEADER_EXPIRES = "Expires";

    /** レスポンスHTTPヘッダ名 - Cache関連. */
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";

    /** レスポンスHTTPヘッダ名 - Cache関連. */
    public static final String HEADER_PRAGMA = "Pragma";

    /**asteria header prefix**/
    public static final String HEADER_AS_PREFIX = "X-As-";

    /**セッションIDをリクエストヘッダ/レスポンスヘッダに格納する. */
    public static final String HEADER_AS_SESSIONID = HEADER_AS_PREFIX +"SessionId";

    /** レスポンスHTTPヘッダ用 - 出力抑制値. */
    public static final String HEADER_NO_CACHE = "no-cache";

    /** 表示用日時フォーマット. */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 表示用時間フォーマット. */
    public static final String TIME_ONLY_FORMAT = "HH:mm:ss";

    /** 表示用 HTTP Header Date フォーマット. */
    public static final String RFC1123_FORMAT = "E, dd MMM yyyy HH:mm:ss zzz";

    /** webapi日付時刻 フォーマット. */
    public static final String DATE_FORMAT_BASE = "yyyy-MM-dd'T'HH:mm:ss zzz";

    /** webapi日付 フォーマット. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** ファイル名日時フォーマット. */
    public static final String TIME_FORMAT_FILE_NAME = "yyyyMMdd-HHmmss";

    /** defaultタイムゾーン. */
    public static final String TIMEZONE_GMT = "GMT";

    /** レスポンスパラメータ - result. */
    public static final String ELEMENT_RESULT = "result";

    /** レスポンスパラメータ - status. */
    public static final String ELEMENT_STATUS = "status";

    /** レスポンスパラメータ - id. */
    public static final String ELEMENT_ID = "id";

    /** レスポンスパラメータ - list. */
    public static final String ELEMENT_LIST = "list";

    /** レスポンスパラメータ - name. */
    public static final String ELEMENT_NAME = "name";

    /** レスポンスパラメータ - cache. */
    public static final String ELEMENT_CACHE = "cache";

    /** レスポンスパラメータ - data. */
    public static final String ELEMENT_DATA = "data";

    /** レスポンスパラメータ - record. */
    public static final String ELEMENT_RECORD = "record";

    /** レスポンスパラメータ - variables. */
    public static final String ELEMENT_VARIABLES = "variables";

    /** レスポンスパラメータ - variable. */
    public static final String ELEMENT_VARIABLE = "variable";

    /** レスポンスパラメータ - field. */
    public static final String ELEMENT_FIELD = "field";

    /** レスポンスパラメータ - type. */
    public static final String ELEMENT_TYPE = "type";

    /** レスポンスパラメータ - value. */
    public static final String ELEMENT_VALUE = "value";

    /** レスポンスパラメータ - error. */
    public static final String ELEMENT_ERROR = "error";

    /** レスポンスパラメータ - code. */
    public static final String ELEMENT_CODE = "code";

    /** レスポンスパラメータ - message. */
    public static final String ELEMENT_MESSAGE = "message";

    /** 属性名 - isnull. */
    public static final String ATTR_ISNULL = "isnull";

    /** 出力値 success. */
    public static final String VALUE_SUCCESS = "success";

    /** 出力値 failure. */
    public static final String VALUE_FAILURE = "failure";

    /** 設定ファイルが持つ拡張子.ifx. */
    public static final String CONF_FILE_SUFFIX = ".ifx";

    /** http. */
    public static final String HTTP = "http://";

    /** https. */
    public static final String HTTPS = "https://";

    /** クライアントのタイムアウト時間. */
    public static final int CLIENT_TIMEOUT = 3600;

    /**
     * プロトコル種別 - HTTP.
     */
    public static final String PROTOCOL_HTTP = "http";

    /**
     * プロトコル種別 - HTTPS.
     */
    public static final String PROTOCOL_HTTPS = "https";

    /**
     * リクエスト - ユーザ名. */
    public static final String REQUEST_PARAM_USER_NAME = "userName";

    /**
     * リクエスト - パスワード. */
    public static final String REQUEST_PARAM_PASSWORD = "password";

    /**
     * リクエスト - ロール取得方法指定. */
    public static final String REQUEST_PARAM_GET_ROLE = "getRole";

    /**
     * リクエスト - セッション持続指定. */
    public static final String REQUEST_PARAM_TIMEOUT = "timeout";

    /**
     * リクエスト - サービス指定. */
    public static final String REQUEST_PARAM_SERVICE = "service";

    /**
     * リクエスト - サービス自動起動指定. */
    public static final String REQUEST_PARAM_AUTO_START = "autoStart";

    /**
     * リクエスト - セッションID. */
    public static final String REQUEST_PARAM_SESSION_ID = "sessionId";

    /**
     * リクエスト - プロセス名. */
    public static final String REQUEST_PARAM_PROCESS = "process";

    /**
     * リクエスト - タイプ名. */
    public static final String REQUEST_PARAM_TYPE = "type";

    /**
     * リクエスト - ID. */
    public static final String REQUEST_PARAM_ID = "id";

    /**
     * リクエスト - 名称. */
    public static final String REQUEST_PARAM_NAME = "name";

    /**
     * リクエスト - コピー元名称. */
    public static final String REQUEST_PARAM_SRCNAME = "srcName";

    /**
     * リクエスト - コピー先名称. */
    public static final String REQUEST_PARAM_DESTNAME = "destName";

    /**
     * リクエスト - オーナタイプ. */
    public static final String REQUEST_PARAM_OWNER_TYPE = "ownerType";

    /**
     * リクエスト - 年. */
    public static final String REQUEST_PARAM_YEAR = "year";

    /**
     * リクエスト - 日付. */
    public static final String REQUEST_PARAM_DATE = "date";

    /**
     * リクエスト - ファイル名. */
    public static final String REQUEST_PARAM_FILE_NAME = "fileName";

    /**
     * リクエスト - ロール. */
    public static final String REQUEST_PARAM_ROLE = "role";

    /**
     * リクエスト - ステータス. */
    public static final String REQUEST_PARAM_STATUS = "status";

    /**
     * リクエスト - 終了時間. */
    public static final String REQUEST_PARAM_END_TIME = "endTime";

    /**
     * リクエスト - レンジ. */
    public static final String REQUEST_PARAM_RANGE = "range";

    /**
     * リクエスト - インターバル. */
    public static final String REQUEST_PARAM_INTERVAL = "interval";

    /**
     * リクエスト - locale. */
    public static final String REQUEST_PARAM_LOCALE = "locale";

    /**
     * リクエスト - path. */
    public static final String REQUEST_PARAM_PATH = "path";

    /**
     * リクエスト - worker. */
    public static final String REQUEST_PARAM_WORKER = "worker";

    /**
     * リクエスト - レベル. */
    public static final String REQUEST_PARAM_LEVEL = "level";

    /**
     * リクエスト - ページサイズ. */
    public static final String REQUEST_PARAM_PAGE_SIZE = "pageSize";

    /**
     * リクエスト - ページ番号. */
    public static final String REQUEST_PARAM_PAGE_NUMBER = "pageNumber";

    /**
     * リクエスト - 順序. */
    public static final String REQUEST_PARAM_ORDER = "order";

    /**
     * リクエスト - 開始時間. */
    public static final String REQUEST_PARAM_START_TIME = "startTime";

    /**
     * リクエスト - キーワード. */
    public static final String REQUEST_PARAM_KEYWORD = "keyword";

    /**
     * リクエスト - アプリケーションログ名. */
    public static final String REQUEST_PARAM_APPLICATION_LOG_NAME = "applicationLogName";

    /**
     * リクエスト - 'かつ'フラグ. */
    public static final String REQUEST_PARAM_IS_AND = "isAnd";

    /**
     * リクエスト - ドメイン. */
    public static final String REQUEST_PARAM_DOMAIN = "domain";

    /**
     * リクエスト - 属性. */
    public static final String REQUEST_PARAM_ATTRIBUTE = "attribute";

    /**
     * リクエスト - PrivateKeyPassword. */
    public static final String REQUEST_PARAM_PRIVATE_KEY_PASSWORD = "privateKeyPassword";

    /**
     * リクエスト - 出力形式指定. */
    public static final String REQUEST_PARAM_OUTPUT_FORMAT = "outputFormat";

    /**
     *  リクエスト - DataFormat プラグイン指定. */
    public static final String REQUEST_PARAM_DATA_FORMAT = "dataFormat";

    /**
     * リクエスト - 証明書エイリアス. */
    public static final String REQUEST_PARAM_ALIAS = "alias";

    /**
     * リクエスト - ファイルパスワード. */
    public static final String REQUEST_PARAM_FILE_PASSWORD = "filePassword";

    /**
     * リクエスト - ファイル秘密鍵パスワード. */
    public static final String REQUEST_PARAM_FILE_PRIVATE_KEY_PASSWORD = "filePrivateKeyPassword";

    /**
     * リクエスト - サブドメイン削除指定. */
    public static final String REQUEST_DELETE_SUB_DOMAINS = "deleteSubDomains";

    /**
     * リクエスト - ユーザ削除指定. */
    public static final String REQUEST_DELETE_USERS = "deleteUsers";

    /**
     * リクエスト - ホーム削除指定. */
    public static final String REQUEST_PARAM_DELETE_HOME = "deleteHome";

    /**
     * リクエスト - 言語. */
    public static final String REQUEST_PARAM_LANG = "lang";

    /**
     * リクエスト - 言語定義 . */
    public static enum LANG {en, ja, zh_CN};

    /**
     * リクエスト - 旧パスワード. */
    public static final String REQUEST_PARAM_OLD_PASSWORD = "oldPassword";

    /**
     * リクエスト - 新パスワード. */
    public static final String REQUEST_PARAM_NEW_PASSWORD = "newPassword";

    /**
     * リクエストファイル - certFile. */
    public static final String REQUEST_FILE_CERTIFICATE = "certFile";

    /**
     * リクエストファイル - chainFile. */
    public static final String REQUEST_FILE_CHAIN = "chainFile";

    /**
     * リクエストファイル - Cacertファイル. */
    public static final String REQUEST_FILE_CA = "caFile";

    /**
     * リクエストファイル - filedata. */
    public static final String REQUEST_FILE_DATA = "filedata";

    /**
     * システムプロパティ - os.arch. */
    public static final String SYSTEM_OS_ARCHITECTURE = "os.arch";

    /**
     * システムプロパティ - os.name. */
    public static final String SYSTEM_OS_NAME = "os.name";

    /**
     * システムプロパティ - os.version. */
    public static final String SYSTEM_OS_VERSION = "os.version";

    /**
     * システムプロパティ - java.vendor. */
    public static final String SYSTEM_JAVA_VENDOR = "java.vendor";

    /**
     * システムプロパティ - java.version. */
    public static final String SYSTEM_JAVA_VERSION = "java.version";

    /**
     * システムプロパティ - sun.arch.data.model. */
    public static final String SYSTEM_JAVA_DATA_MODEL = "sun.arch.data.model";

    /** 数値型(Number). **/
    public static final String TYPE_NUMBER = "number";

    /** JSONオブジェクト(DataMap). **/
    public static final String TYPE_JSON_OBJECT = "jsonObject";

    /** JSONオブジェクト(DataMapArray). **/
    public static final String TYPE_DATAMAP_ARRAY = "array of jsonObject";

    /** 文字列型(String). **/
    public static final String TYPE_STRING = "string";

    /** Boolean型. **/
    public static final String TYPE_BOOLEAN = "boolean";

    /** 文字列配列型(StringArray). **/
    public static final String TYPE_STRING_ARRAY = "array of string";

    /** integer array型. **/
    public static final String TYPE_INTEGER_ARRAY = "array of number";
    /** File型. **/
    public static final String TYPE_FILE = "file";

    /**
     * リクエスト - すべてのユーザーを取得する.
     */
    public static final String REQUEST_PARAM_SHOW_ALL_USER = "showAllUsers";

    /**
     * リクエスト - 所有者ユーザー.
     */
    public static final String REQUEST_PARAM_TARGET_USER = "targetUser";

    /**
     * リクエスト - Purge(データベースから完全に削除).
     */
    public static final String REQUEST_PARAM_PURGE = "purge";
}

/*
 * Defines the web API's numeric error codes and one shared message formatter whose texts come from
 * a resource bundle. The codes are int constants grouped by their thousands digit under the HTTP
 * status named in the block comments: 2xxx for Bad Request, 3xxx for Forbidden, 4xxx for Not
 * Found, 5xxx for Internal Server Error, and 6000 for Method Not Allowed. Callers get the
 * formatter through getInstance, which returns the single object built when the class initializes.
 * Its constructor loads the bundle and passes it, together with the label "API", to the
 * MessageFormatByResource superclass.
 */
package com.pelvonia.asteria.mc.webapi.resource;

import java.util.ResourceBundle;

/**
 * Each code is a compile-time constant, so javac copies its value into every class that reads it;
 * changing a number here reaches those classes only after they are recompiled. Within a status
 * group the hundreds digit separates topics, such as 21xx for JSON keys, 22xx for uploads, 23xx
 * for request parsing and 24xx for logins, domains, users and version control credentials. The
 * x000 value of each group, such as 2000 or 5000, is the general code. For example, NOT_FOUND_USER
 * is 4002: the 4 puts it among the Not Found codes, and 002 follows NOT_FOUND_URL at 4001.
 */
public class ErrorInfo extends MessageFormatByResource {

    /* BadRequest (400) */
    /** パラメータ値がBadRequestであることを意味する */
    public static final int BAD_REQUEST = 2000;
    /** パラメータ値が不正であることを意味する */
    public static final int PARAMETER_WRONG_VALUE = 2001;
    /** パラメータ値が指定されていないことを意味する */
    public static final int PARAMETER_NO_VALUE = 2002;
    /** JSON内のパラメータ型が想定したものではないことを意味する */
    public static final int PARAMETER_TYPE_MISMATCH = 2003;
    /** パラメータ値が指定されたパラメータ制限値以上であることを意味する */
    public static final int PARAMETER_LENGTH_MIN = 2004;
    /** パラメータ値の数が正しくないことを意味する */
    public static final int PARAMETER_INVALID_WORKER_SIZE = 2005;
    /** キーの値が不正であることを意味する */
    public static final int KEY_WRONG_VALUE = 2101;
    /** キーの値が指定されていないことを意味する */
    public static final int KEY_NO_VALUE = 2102;
    /**
     * 指定キーの型が正しくないことを意味する。
     * ex. 文字列を期待しているキーに対して数値が与えられた場合
     */
    public static final int KEY_TYPE_MISMATCH = 2103;
    /** 指定したキーの型がMapではないことを意味する */
    public static final int JSON_MAP_TYPE_MISMATCH = 2104;
    /** リクエストのJSONの中のデータが想定したものではないことを意味する */
    public static final int JSON_INVALID_TYPE = 2105;
    /** リクエストのJSONの中のデータの型が正しくないことを意味する */
    public static final int JSON_DIFFERENT_TYPE = 2106;
    /** キーの値が指定されたキー制限値以上であることを意味する */
    public static final int KEY_LENGTH_MIN = 2107;
    /** パラメータで指定された値が異なることを意味する */
    public static final int KEY_WRONG = 2108;
    /** Post レスポンスとしてuploadファイルは存在するがアップロードできないことを意味する */
    public static final int UPLOAD_FILE_EXIST = 2201;
    /** Post レスポンスとしてアップロードファイルの名前が不正であることを意味する */
    public static final int UPLOAD_FILE_NAME = 2202;
    /** Post レスポンスとして指定するuploadファイルが存在しないことを意味する */
    public static final int UPLOAD_FILE_NOT_FOUND = 2203;
    /** 指定したアップロードの証明書がパースできなかったことを意味する */
    public static final int UPLOAD_CERTIFICATE_PARSE = 2204;
    /** notExistedはbackup pathが存在しないことを意味する */
    public static final int UPLOAD_FILE_NOT_BACKUP = 2205;
    /** Flow Data パースエラーを意味する */
    public static final int REQUEST_DATA_PARSE = 2301;
    /** リクエストデータの読み込みに失敗したことを意味する */
    public static final int REQUEST_DATA_READ = 2302;
    /** リクエストデータのContent-Typeが正しくないことを意味する */
    public static final int CONTENT_TYPE_INVALID = 2303;
    /** URLパースエラー */
    public static final int REQUEST_URL_PARSE = 2304;
    /** 時間のパースエラー */
    public static final int DATA_TIME_PARSE = 2305;
    /** 日付のパースエラー */
    public static final int DATA_DATE_PARSE = 2306;
    /** ログインで指定されたパスワードが誤っていることを意味する */
    public static final int WRONG_PASSWORD = 2401;
    /** ログインで指定されたユーザが誤っていることを意味する */
    public static final int WRONG_USERNAME = 2402;
    /** パラメータで指定された domainName は既に存在することを意味する  */
    public static final int DOMAIN_EXISTS = 2403;
    /** 子ドメインが存在する domain を削除しようとしたことを意味する  */
    public static final int DELETE_DOMAIN_WITH_CHILD = 2404;
    /** ログインユーザが所属するドメインを削除しようとしたことを意味する  */
    public static final int DELETE_SELF_DOMAIN = 2405;
    /** ユーザが存在するドメインを削除しようとしたことを意味する  */
    public static final int DELETE_DOMAIN_WITH_USER = 2406;
    /** 指定された userName と domainName は既に存在することを意味する  */
    public static final int USER_EXISTS = 2407;
    /**
     * DELETE_SUPER_USER, 2408, sits in the 24xx group among the other deletion refusals, between
     * USER_EXISTS at 2407 and DELETE_SELF at 2409; the literal alone fixes its value.
     */
    public static final int DELETE_SUPER_USER = 2408;
    /** ログインユーザ自身を削除しようとしたことを意味する  */
    public static final int DELETE_SELF = 2409;
    /** パラメータで指定された contextPath は既に存在することを意味する */
    public static final int CONTEXT_PATH_EXISTS = 2410;
    /** ログインユーザが所属するサーバーを削除しようとしたことを意味する  */
    public static final int DELETE_SELF_SERVER = 2411;
    /** ファイルパスが絶対パスでないことを意味する */
    public static final int FILE_PATH_NOT_ABSOLUTE = 2412;
    /** SVNにアクセスする際のパスワードが無効であることを意味する */
    public static final int WRONG_SVN_USERNAME_PASSWORD = 2413;
    /** ログインユーザのサブドメインにあるasuを削除しようとしたことを意味する  */
    public static final int DELETE_SUBDOMAIN_ASU = 2414;
    /** Gitにアクセスする際のパスワードが無効であることを意味する */
    public static final int WRONG_GIT_USERNAME_PASSWORD = 2415;
    /** Gitにアクセスするためのトークンが無効であることを意味する */
    public static final int WRONG_GIT_USERNAME_TOKEN = 2416;
    /** Gitにアクセスするための ssh公開鍵または ssh秘密鍵が無効であることを意味する */
    public static final int WRONG_GIT_SSH_CREDENTIALS = 2417;
    /** GitのリモートブランチのURLが、SSHではないことを意味する */
    public static final int GIT_URL_MISMATCH_NOT_SSH = 2418;
    /** GitのリモートブランチのURLが、HTTPではなくSSHであることを意味する */
    public static final int GIT_URL_MISMATCH_REQUIRES_SSH = 2419;
    /** Gitのブランチ切り替えに失敗したことを意味する */
    public static final int GIT_SWITCH_BRANCH_ERROR = 2420;

    /** インポートされたトリガと同じ名前のトリガが存在することを意味する  */
    public static final int TRIGGER_EXISTS = 2501;
    /** インポートされたトリガの名前が一覧で複数存在することを意味する  */
    public static final int TRIGGER_DUPLICATE = 2502;
    /** リクエストのトリガパラメータの変換に失敗したことを意味する */
    public static final int TRIGGER_PARAMETER_CONVERT_ERROR = 2503;

    /** パラメータで指定されたserver名が既に存在することを意味する */
    public static final int SERVER_NAME_EXIST = 2601;

    /** 親のファイラーからコピー、削除をしようとしたことを意味する */
    public static final int COPY_OR_DELETE_FROM_PARENT_FOLDER = 2701;
    /** 同じフォルダをコピーしようとしたことを意味する*/
    public static final int SET_SAME_FOLDER = 2702;

    /** 署名に必要な公開鍵の公開指数の指定が不正であることを意味する */
    public static final int VALIDATE_PUBLIC_KEY = 2801;
    /** 証明書の有効期限が不正であることを意味する */
    public static final int VALIDATE_VALID_PERIOD = 2802;
    /** パラメータで指定された aliasName は既に存在することを意味する  */
    public static final int ALIAS_EXIST = 2803;

    /** データベースのJDBC初期化失敗を意味する */
    public static final int CONNECTION_INIT = 2901;
    /** JDBC初期化中にライブラリが見つからないことを意味する */
    public static final int CONNECTION_LIBRARY_NOT_FOUND = 2902;
    /** 指定した接続名が既に存在する場合 */
    public static final int CONNECTION_ALREADY_EXIST = 2903;
    /** 指定した接続名のアプリログが既に存在する場合 */
    public static final int APPLICATION_LOG_EXISTS = 2904;
    /** 指定した接続名が無効な名前である場合 */
    public static final int INVALID_CONNECTION_NAME = 2905;

    /* Forbidden (403) */
    /** 禁止されているリクエストであることを意味する */
    public static final int FORBIDDEN = 3000;
    /** 未ログインの場合 */
    public static final int NOT_LOGGED_IN = 3001;
    /** ログイン失敗の場合 */
    public static final int FAILED_LOG_IN = 3002;

    /** ユーザが必要とされるロール権限を有していないことを意味する */
    public static final int REQUIRE_ROLE = 3101;
    /** 特定のURLに対して、ユーザが必要とされるロール権限を有していないことを意味する */
    public static final int REQUIRE_ROLE_FOR_URL = 3102;
    /** システム用のDB接続を操作しようとしていることを意味する */
    public static final int FORBIDDEN_SYSTEM_CONNECTION = 3103;
    /** DB接続の設定(システムDB)で権限無し(改ざんの可能性がある)場合を意味する */
    public static final int NO_PERMISSION_TO_SET_EXECUTION_USER = 3104;

    /* NotFound (404) */
    /** リクエストされたリソースが見つからないことを意味する */
    public static final int NOT_FOUND = 4000;
    /**
     * 指定したパスのリクエストURLが見つからないことを意味する<br/>
     * ex. ログとアプリの組み合わせを見つけることができない
     */
    public static final int NOT_FOUND_URL = 4001;
    /**
     * 指定したキーに対する、ユーザが見つからない場合<br/>
     * ex. userNameに対するユーザがDBに見つからない
     */
    public static final int NOT_FOUND_USER = 4002;
    /** セッションが存在しない場合 */
    public static final int NOT_FOUND_SESSION = 4003;
    /** カレンダーが存在しない場合 */
    public static final int NOT_FOUND_CALENDAR = 4004;
    /** 指定したキーに対する、コネクションが見つからない場合 */
    public static final int NOT_FOUND_CONNECTION = 4005;
    /** サービスが見つからない場合 */
    public static final int NOT_FOUND_SERVICE = 4006;
    /** ログファイルを取得する対象のログの履歴がない場合 */
    public static final int NOT_FOUND_LOG = 4007;
    /** 指定したファイルが見つからない場合 */
    public static final int NOT_FOUND_FILE = 4008;
    /** 指定したキーに対する、トリガが見つからない場合 */
    public static final int NOT_FOUND_TRIGGER = 4009;
    /** 指定したキーに対する、ドメインが見つからない場合 */
    public static final int NOT_FOUND_DOMAIN = 4010;
    /** 指定したキーに対する、属性が見つからない場合 */
    public static final int NOT_FOUND_ATTRIBUTE = 4011;
    /** 指定したキーに対する、フローコンテキストが見つからない場合 */
    public static final int NOT_FOUND_CONTEXT = 4012;
    /** 指定したキーに対する証明書が見つからなかったことを意味する  */
    public static final int NOT_FOUND_CERTIFICATE = 4013;
    /** 指定したキーに対するサーバが見つからない場合 */
    public static final int NOT_FOUND_SERVER = 4014;
    /** 指定したキーに対するログファイルが見つからない場合 */
    public static final int NOT_FOUND_LOG_FILE = 4015;
    /** 指定したキーに対するログページが見つからない場合 */
    public static final int NOT_FOUND_LOG_PAGE = 4016;
    /** フォームのメタデータが見つからない場合 */
    public static final int NOT_FOUND_FORM_METADATA = 4017;

    /* InternalServerError (500) */
    /** サーバーエラーを意味する */
    public static final int SERVER_ERROR = 5000;
    /** ファイルの読み込みに失敗したことを意味する */
    public static final int FILE_READ = 5001;
    /** ファイルの書き込みに失敗したことを意味する */
    public static final int FILE_WRITE = 5002;
    /** ファイルのパースに失敗したことを意味する */
    public static final int FILE_PARSE = 5003;
    /** ファイルの削除に失敗したことを意味する */
    public static final int DELETING = 5004;
    /** zip形式内データ形式が不正であることを意味する */
    public static final int ZIP_FORMAT = 5005;
    /** zip 圧縮に失敗したことを意味する */
    public static final int ZIPPING = 5006;
    /** zip 解凍に失敗したことを意味する */
    public static final int UNZIPPING = 5007;
    /** ディレクトリの作成に失敗したことを意味する */
    public static final int MK_DIR = 5008;
    /** メール送信に失敗したことを意味する */
    public static final int SEND_MAIL = 5009;
    /** ファイルのコピー・移動に失敗したことを意味する */
    public static final int FILE_MOVE = 5010;
    /** エンジンとの接続に問題が発生したことを意味する */
    public static final int COMMUNICATION_ERROR = 5101;
    /** 内部エラーが発生したことを表す */
    public static final int SERVER_INTERNAL_ERROR = 5102;
    /** 全データの破棄に失敗したことを意味する */
    public static final int SERVER_CLEAR_FAIL = 5103;
    /** アクセスしたサーバーのURLが不正であることを表す */
    public static final int SERVER_URL_NOT_FOUND = 5104;
    /** 還元を試みたサーバーが停止していないことを表す */
    public static final int STOP_SERVICE_BEFORE_RESTORE = 5105;
    /** サービスが起動していないことを表す */
    public static final int SERVICE_NOT_RUNNING = 5106;
    /** SVNと通信ができなかったことを意味する */
    public static final int VC_COMMUNICATION_ERROR_SVN = 5107;
    /** Gitと通信ができなかったことを意味する */
    public static final int VC_COMMUNICATION_ERROR_GIT = 5108;

    /** サーバー側の管理コンソールの設定ファイルにプロセスが設定されていないことを意味する */
    public static final int CONFIGURATION_NO_PROCESS = 5201;
    /** サーバー側の管理コンソールの設定ファイルにプロセスが設定されていないことを意味する */
    public static final int CONFIGURATION_NO_PROCESSES = 5202;
    /** サーバー側の管理コンソールの設定ファイルにプロセスのログ設定がないことを意味する */
    public static final int CONFIGURATION_NO_LOG_SETTING = 5203;
    /** サーバー側の管理コンソールの設定ファイルに設定がないことを意味する */
    public static final int CONFIGURATION_NO_ELEMENT = 5204;
    /** サーバー側の管理コンソールの設定ファイルにProcessの設定がないことを意味する */
    public static final int CONFIGURATION_NO_PROCESS_ELEMENT = 5205;
    /** サーバー側の管理コンソールの設定ファイルが正常に取得できない場合 */
    public static final int CONFIGURATION_WRONG_VALUE = 5206;

    /** 復号に失敗したことを意味する */
    public static final int DECRYPT = 5301;
    /** 暗号化に失敗したことを意味する */
    public static final int ENCRYPT = 5302;
    /** 証明書の読み込みに失敗したことを意味する */
    public static final int CERTIFICATE_READ = 5303;
    /** 証明書のパースに失敗したことを意味する */
    public static final int CERTIFICATE_PARSE = 5304;
    /** 証明書のキーストアへの書き込みに失敗したことを意味する */
    public static final int KEY_STORE_STORE = 5305;
    /** 鍵生成用のキーストア操作で失敗したことを意味する */
    public static final int KEY_STORE_OPERATION = 5306;
    /** 鍵の生成に失敗したことを意味する */
    public static final int KEY_GENERATION = 5307;
    /** アップロードされた秘密鍵の読み込みに失敗したことを意味する */
    public static final int PRIVATE_KEY_READ = 5308;
    /** CSRの作成に失敗したことを意味する */
    public static final int CSR_CREATE = 5309;
    /** CSRが見つからなかったことを意味する */
    public static final int NOT_FOUND_CSR = 5310;

    /** パラメータで指定されたtrigger名が既に存在することを意味する  */
    public static final int TRIGGER_SAME_NAME = 5401;

    /** ログインユーザの引き数から取得した結果から要素数が０だったことを意味する */
    public static final int LOG_SEARCH = 5501;

    /** ドキュメントファイルの書きだしに失敗したことを意味する  */
    public static final int CREATE_DOCUMENT = 5601;
    /** jarファイルの読み込みに失敗したことを意味する */
    public static final int READ_JAR_FILE = 5602;
    /** コネクションエントリーの作成に失敗したことを意味する */
    public static final int CREATE_CONNECTION_ENTRY = 5603;

    /* MethodNotAllowed (405) */
    /** 許可されていないリクエストメソッドに送信されたことを意味する */
    public static final int METHOD_NOT_ALLOWED = 6000;

    /**
     * The static initializer builds this object, so the bundle lookup in the constructor runs when
     * the class is first initialized, not at the first getInstance call. If getBundle throws
     * MissingResourceException here, initialization fails with ExceptionInInitializerError. Any
     * later use that needs the class initialized, such as getInstance, then fails with
     * NoClassDefFoundError. Reading the int codes from other classes does not trigger
     * initialization, because their values are inlined.
     */
    private static ErrorInfo _instance = new ErrorInfo();

    /**
     * Returns the same object on every call without any locking, because the JVM finishes the
     * static initializer once for this class before the first call can proceed.
     */
    public static ErrorInfo getInstance(){
        return _instance;
    }

    /**
     * The constructor is protected rather than private, so subclasses and classes in this package
     * can create further instances. Each such instance looks up its bundle again with the default
     * locale current at that time. The one-argument getBundle searches with the class loader of
     * the calling class, here the loader of ErrorInfo, so the bundle classes or properties files
     * must be visible to that loader.
     */
    protected ErrorInfo() {
        // The base name is the fully qualified class name with "ResourceBundle" appended directly.
        // For example, it gives com.pelvonia.asteria.mc.webapi.resource.ErrorInfoResourceBundle.
        // Renaming or moving this class changes that name, so the bundle files must move with it.
        // The locale is the JVM default at the moment the class initializes. Later changes to the
        // default locale do not affect this instance.
        super("API", ResourceBundle.getBundle(ErrorInfo.class.getName() + "ResourceBundle"));
    }
}

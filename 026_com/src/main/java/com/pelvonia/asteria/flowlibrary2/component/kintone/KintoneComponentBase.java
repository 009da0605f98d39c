/*
 * Supplies the connection handling and error mapping shared by the kintone components. The
 * constructor registers a connection property and an API exception property. init asks the execute
 * context for the connection named by that property and keeps its underlying Connection, which
 * subclasses reach through getConnection during doExecute. execute runs doExecute and turns any
 * DBException into a component exception with message code 201 and state 1, the same state number
 * the APIException property is registered with. term closes and forgets the connection.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnection;
import com.pelvonia.asteria.connection.kintone.Connection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;

/**
 * Kintoneコンポーネントの基底クラス。
 */
public abstract class KintoneComponentBase extends SimpleComponent implements KintoneConstants {
    /* ライセンス文字列 */
    private static final String LICENSE_NAME = "flowservice-kintone";

    /* コンポーネント内プロパティ名 */
    /** 接続プロパティ定義 */
    public static final String PROP_CONNECTION = "Connection";

    /** APIエラーの例外プロパティ定義 */
    private static final String PROP_API_EXCEPTION = "APIException";

    /** APIエラーの例外プロパティの状態番号 */
    protected static final int ERROR_STATE_API = 1;

    /* メッセージコード */
    /** APIエラーメッセージ */
    protected static final String ERROR_CODE_API_ERROR = "201";

    /** 接続文字列プロパティ */
    private ConnectionProperty _propConnection = new ConnectionProperty("KintoneConnection", PROP_CONNECTION);

    /** APIエラーの例外プロパティ */
    private ExceptionProperty _apiException = new ExceptionProperty(
        PROP_API_EXCEPTION,
        ERROR_STATE_API);

    /** KintoneのConnection */
    private Connection _connection = null;

    /**
     * コンストラクタ。<br>
     * プロパティの生成、設定を行う。
     */
    public KintoneComponentBase() {
        registProperty(_propConnection);
        registProperty(_apiException);
    }

    /**
     * ライセンス文字列を返す。
     * @return ライセンス文字列
     */
    public String getLicenseStr() {
       return LICENSE_NAME;
    }

   /**
    * コンポーネントを初期化する。<br>
    * Kintoneへの接続を取得する。
    * @param context 実行コンテキスト
    * @throws FlowException 初期化処理でエラーが発生した場合
    */
   public void init(ExecuteContext context) throws FlowException {
        try {
            // If the context cannot supply the connection, term runs before the error is rethrown,
            // closing whatever Connection the field still holds.
            final KintoneConnection conn = (KintoneConnection)context.getConnection(_propConnection);
            _connection = conn.getConnection();
        } catch (FlowException e) {
            term(context);
            throw e;
        }
   }

   /**
    * コンポーネントの終了処理を行う。
    * @param context 実行コンテキスト
    */
   public void term(ExecuteContext context) {
        // Clearing the field after close makes a repeated term, or the term called from a failed
        // init, do nothing.
        if (_connection != null) {
            _connection.close();
            _connection = null;
        }
   }

    /**
     * コンポーネントが実行された際のイベント。
     * @param context 実行コンテキスト
     * @return 実行結果
     * @throws FlowException フローエラーが発生した場合
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        try {
            return doExecute(context);
        } catch (DBException e) {
            // The DBException's toString text becomes the message argument, and ERROR_STATE_API
            // links the failure to the APIException property.
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_API_ERROR, e.toString(), ERROR_STATE_API);
        }
    }

    /**
     * コンポーネントが実行された際の共通処理。
     * @param context 実行コンテキスト
     * @return 実行結果
     * @throws DBException  DB例外
     * @throws FlowException フローエラーが発生した場合
     */
    protected abstract boolean doExecute(ExecuteContext context) throws DBException, FlowException;

    /**
     * KintoneのConnectionを取得する。
     * @return Connectionインスタンス
     */
    protected Connection getConnection() {
        // Null before init has succeeded and after term.
        return _connection;
    }
}

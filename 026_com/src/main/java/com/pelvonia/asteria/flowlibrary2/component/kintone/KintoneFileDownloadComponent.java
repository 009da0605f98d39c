/*
 * Downloads a kintone file, named by the FileKey property, to a local path and then calls
 * passStream. The target path comes from FilePath resolved through the HomeDirectory property,
 * whose absolute-path and parent-directory permissions are copied from AllowAbsolute and
 * AllowUpDir during init. doExecute rejects a target that is an existing directory and creates
 * missing parent folders. Only then does it issue the GET request through the connection opened by
 * the base class.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.io.File;

/**
 * Kintoneのファイルダウンロードコンポーネントクラス。
 */
public class KintoneFileDownloadComponent extends KintoneComponentBase {
    /** コンポーネント定数 */
    private static final String COMPONENT_NAME = "KintoneFileDownload";

    /** フォルダ存在時の状態番号 */
    private static final int STATE_FOLDER_ALREADY_EXIST = 2;

    /** エラーコード値 */
    private static final String ERROR_FOLDER_ALREADY_EXIST = "1";

    /** エラーコード値 */
    private static final String ERROR_FAILED_MAKE_FOLDER = "2";

    /* プロパティ名定数 */
    /** ファイルキープロパティ名 */
    private static final String PROP_FILE_KEY = "FileKey";

    /** ファイルパスプロパティ名 */
    private static final String PROP_FILE_PATH = "FilePath";

    /** ホームディレクトリプロパティ名 */
    private static final String PROP_HOME_DIRECTORY = "HomeDirectory";

    /** 絶対パス指定可否プロパティ名 */
    private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";

    /** 上位ディレクトリ指定可否プロパティ名 */
    private static final String PROP_ALLOW_UPDIR = "AllowUpDir";

    /** フォルダ存在例外プロパティ名 */
    private static final String PROP_FOLDER_ALREADY_EXIST_EXCEPTION = "FolderAlreadyExistException";

    /* プロパティ */
    /** ファイルキープロパティ */
    private StringProperty _propFileKey = new StringProperty(
        PROP_FILE_KEY,
        true,
        true);

    /** ファイルパスプロパティ */
    private StringProperty _propDestFilePath = new StringProperty(
        PROP_FILE_PATH,
        true,
        true);

    /** ホームディレクトリプロパティ */
    private PathResolverProperty _propHomeMode = new PathResolverProperty(
        PROP_HOME_DIRECTORY,
        "Relative");

    /** 絶対パス指定可否プロパティ */
    private BooleanProperty _propAllowAbsolute = new BooleanProperty(
        PROP_ALLOW_ABSOLUTE,
        true,
        false,
        true);

    /** 上位ディレクトリ指定可否プロパティ */
    private BooleanProperty _propAllowUpDir = new BooleanProperty(
        PROP_ALLOW_UPDIR,
        true,
        false,
        true);

    /** フォルダ存在時の例外プロパティ */
    private ExceptionProperty _propFileAlreadyExistException = new ExceptionProperty(
        PROP_FOLDER_ALREADY_EXIST_EXCEPTION,
        STATE_FOLDER_ALREADY_EXIST);

    /**
     * コンストラクタ。<br>
     * プロパティの生成、設定を行う。
     */
    public KintoneFileDownloadComponent() {

        // 511: すべてのストリーム形式
        getInputConnector().setAcceptType(511);
        getOutputConnector().setAcceptType(511);

        // The FolderAlreadyExistException property uses state 2, the same number passed with the
        // exception thrown when the target is a directory.
        registProperty(_propFileKey);
        registProperty(_propDestFilePath);
        registProperty(_propHomeMode);
        registProperty(_propAllowAbsolute);
        registProperty(_propAllowUpDir);
        registProperty(_propFileAlreadyExistException);
    }

    /**
     * コンポーネントを初期化する。<br>
     * パス解決の設定を行う。
     * @param context 実行コンテキスト
     * @throws FlowException 初期化処理でエラーが発生した場合
     */
    @Override
    public void init(ExecuteContext context) throws FlowException {
        // The base init opens the connection first; if it throws, the path flags below are not
        // applied.
        super.init(context);

        // Setting the flags here, before any execution, makes FileOperationComponent.getFile in
        // doExecute resolve FilePath under the chosen permissions.
        _propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
        _propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
    }

    /**
     * コンポーネントのコンポーネント名を取得する。
     * @return コンポーネントのコンポーネント名
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * 当コンポーネントの実行処理を行う。<br>
     * @param context 実行コンテキスト
     * @return コンポーネントの実行結果<br>
     *              <code>true</code>を返した場合、次ジャンクションで分岐を継続する。<br>
     *              <code>false</code>を返した場合、以降の分岐処理を打ち切る。
     * @throws DBException dbライブラリから送出される例外
     * @throws FlowException フローエンジンから送出される例外
     */
    @Override
    protected boolean doExecute(ExecuteContext context) throws DBException, FlowException {
        //対象のパス取得
        File dest = FileOperationComponent.getFile(
            this, context, _propHomeMode, _propDestFilePath.strValue());

        //ダウンロード先のパスがディレクトリだったら例外
        if (dest.isDirectory()) {
            // An existing directory at the target is refused before any folder is created or any
            // request is sent; an existing regular file is not checked here.
            throw new ComponentExceptionByMessageCode(
                this,
                ERROR_FOLDER_ALREADY_EXIST,
                dest.getAbsolutePath(),
                STATE_FOLDER_ALREADY_EXIST);
        }

        //ファイル格納先フォルダの作成
        File dir = new File(dest.getParent());
        // mkdirs runs only when the parent is missing, and a false result ends the run with
        // message code 2; unlike the directory case, this error is thrown without a state number.
        if (!dir.exists() && !dir.mkdirs()) {
            //作成に失敗したら例外
            throw new ComponentExceptionByMessageCode(
                this,
                ERROR_FAILED_MAKE_FOLDER,
                dir.getAbsolutePath());
        }

        //ファイルダウンロード処理の呼び出し
        callDownloadFile(_propFileKey.strValue(), dest);

        //入力をそのまま渡す
        passStream();

        // Reached only after the download request returns without throwing; a DBException from it
        // is turned into the API error by the base execute.
        return true;
    }

    /**
     * ファイルのダウンロードを実行する。
     * @param fileKey ファイルのfileKey
     * @param dest 出力先ファイル
     * @throws DBException 途中でエラーが発生した場合
     */
    private void callDownloadFile(String fileKey, File dest) throws DBException {
        // The request path is the FileKey text appended to file.json?fileKey=, so a key abc gives
        // file.json?fileKey=abc; dest is handed over as the output file.
        getConnection().request(
            "GET",
            "file.json?fileKey=" + fileKey,
            null,
            dest);
    }
}

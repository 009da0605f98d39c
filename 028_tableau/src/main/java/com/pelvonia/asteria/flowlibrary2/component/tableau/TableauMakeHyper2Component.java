/*
 * Writes the records of the input stream as rows of the Extract.Extract table in a Tableau .hyper
 * file through the Hyper API, then hands the stream on. init resolves the target path and, in
 * append mode, opens a connection; execute reruns that setup whenever the FilePath value has
 * changed, and write then builds or reads the table definition, sets up one Inserter and adds one
 * row per record. In new mode the file is replaced, its rows executed and the connection closed
 * within each execute call. In append mode the inserter stays open across calls, and its rows are
 * executed only by commit or by the next re-initialization. rollback closes everything, dropping
 * rows never executed, and in new mode deletes the files registered while FileDelete is on.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.component.tableau.plugin.ReceiverHyper2;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;
import com.tableau.hyperapi.Catalog;
import com.tableau.hyperapi.Connection;
import com.tableau.hyperapi.CreateMode;
import com.tableau.hyperapi.Endpoint;
import com.tableau.hyperapi.HyperException;
import com.tableau.hyperapi.Inserter;
import com.tableau.hyperapi.SchemaName;
import com.tableau.hyperapi.Sql;
import com.tableau.hyperapi.SqlType;
import com.tableau.hyperapi.TableDefinition;
import com.tableau.hyperapi.TableName;
import com.tableau.hyperapi.TypeTag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Tableau Hyper API を使って .HYPERファイルを生成するコンポーネント。
 * 入力ストリームのレコードを Extract.Extract テーブルに書き込む。
 */
public class TableauMakeHyper2Component extends TableauComponentBase implements Transaction {

    private static final String COMPONENT_NAME = "TableauMakeHyper2";

    // テーブルのデフォルト値

    /** テーブルのスキーマ名。 */
    private static final String DEFAULT_SCHEMA_NAME = "Extract";
    /** テーブル名。 */
    private static final String DEFAULT_TABLE_NAME = "Extract";
    /** defaultのテーブル。 */
    public static final TableName DEFAULT_TABLE = new TableName(DEFAULT_SCHEMA_NAME, DEFAULT_TABLE_NAME);

    // 例外プロパティ用のステータスコード

    private static final int STATE_FOLDER_ALREADY_EXIST = 1;
    /**
     * Each state code is given both to its ExceptionProperty below and to the matching exception
     * thrown in doInit or write.
     */
    private static final int STATE_FILE_ALREADY_EXIST = 2;

    // エラーコード

    /** 必須プロパティが設定されていない。 */
    private static final String ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED = "1";

    /** フォルダは既に存在する。 */
    private static final String ERROR_CODE_FOLDER_ALREADY_EXIST = "2";

    /** フォルダを作成できない。 */
    private static final String ERROR_CODE_FAILED_CREATE_FOLDER = "3";

    /** ファイルを開くのに失敗した。 */
    private static final String ERROR_CODE_FAILED_OPEN_FILE = "4";

    /** ファイルが存在する。 */
    private static final String ERROR_CODE_FILE_ALREADY_EXIST = "5";

    /** ファイルを上書きするのに失敗した。 */
    private static final String ERROR_CODE_FAILED_OVERWRITE_FILE = "6";

    /** ファイルの削除に失敗した。 */
    private static final String ERROR_CODE_FAILED_DELETE_FILE = "8";

    /** Hyper作成エラー。 */
    private static final String ERROR_CODE_FAILED_MAKE_HYPER = "10";

    // プロパティ名

    /** (B) 作成/追加するファイルのパス。 */
    private static final String PROP_FILE_PATH = "FilePath";

    /** (B) パスの扱いの基準。 */
    private static final String PROP_HOME_DIRECTORY = "HomeDirectory";

    /** (B) 絶対パスを許可する。 */
    private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";

    /** (B) 親ディレクトリへの参照を許可する。 */
    private static final String PROP_ALLOW_UPDIR = "AllowUpDir";

    /** (B) 作成モード。 */
    private static final String PROP_APPEND_MODE = "AppendMode";

    /** (B) ファイルが存在する時上書きする。 */
    private static final String PROP_ALLOW_OVERWRITE = "AllowOverwrite";

    /** (B) エラー時にファイルを削除する。 */
    private static final String PROP_FILE_DELETE = "FileDelete";

    /** (C) フィールド定義のカテゴリ。 */
    private static final String PROP_CATEGORY_FIELDS = "Fields";

    /** (D) フォルダが既に存在する場合の例外。 */
    private static final String PROP_FOLDER_ALREADY_EXIST_EXCEPTION = "FolderAlreadyExistException";

    /** (D) ファイルが既に存在する場合の例外。 */
    private static final String PROP_FILE_ALREADY_EXIST_EXCEPTION = "FileAlreadyExistException";

    // AppendMode の列挙値

    /** 新規作成。 */
    public static final String APPEND_MODE_NEW = "new";
    /** 既存ファイルへの追加。 */
    public static final String APPEND_MODE_APPEND = "append";

    // フィールド定義のプロパティ名

    public static final String PROP_CATEGORY_FIELDS_NAME = "Name";
    public static final String PROP_CATEGORY_FIELDS_TYPE = "Type";
    public static final String PROP_CATEGORY_FIELDS_COLLATION = "Collation";

    /**
     * Its string value is also saved in _saveFilePath, so execute can notice a changed path and
     * run doInit again.
     */
    private StringProperty _propDestFilePath = new StringProperty(PROP_FILE_PATH, true, true);

    /**
     * Resolves FilePath against a base location; init copies in its absolute-path and
     * parent-directory permissions from the two boolean properties below.
     */
    private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY,
            "Relative");
    /**
     * Read only in init, before doInit resolves the path through _propHomeMode.
     */
    private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, true, true, true);
    private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, true, true, true);

    /**
     * isAppendMode and isNewMode compare this string exactly, and the choice decides the
     * CreateMode, when the connection opens and whether rollback deletes files.
     */
    private EnumProperty _propAppendMode = new EnumProperty(PROP_APPEND_MODE, true, true, APPEND_MODE_APPEND);
    private BooleanProperty _propAllowOverwrite = new BooleanProperty(PROP_ALLOW_OVERWRITE, true, true, true);
    /**
     * When true, doInit lists the target file in _deleteFiles so that rollback in new mode can
     * delete it; commit empties that list.
     */
    private BooleanProperty _propFileDelete = new BooleanProperty(PROP_FILE_DELETE, true, true, false);

    /**
     * When the table is created, each field's Name and Type give one column, in field order, which
     * is also the order in which record values are read.
     */
    private FieldsCategoryProperty _propFields = new FieldsCategoryProperty(PROP_CATEGORY_FIELDS);

    // フォルダが既に存在した場合のビヘイビアーを設定するプロパティ
    private ExceptionProperty _propFolderAlreadyExistException = new ExceptionProperty(
            PROP_FOLDER_ALREADY_EXIST_EXCEPTION,
            STATE_FOLDER_ALREADY_EXIST);
    // ファイルが既に存在した場合のビヘイビアーを設定するプロパティ
    private ExceptionProperty _propFileAlreadyExistException = new ExceptionProperty(PROP_FILE_ALREADY_EXIST_EXCEPTION,
            STATE_FILE_ALREADY_EXIST);

    /** Tableau Hyper API で接続状態を管理するクラス。 */
    private Connector _connector;

    /** テーブル定義。 */
    private TableDefinition _tableDef;

    /** 列のマッピングや名前を変換。 */
    private ColumnTransformation _columnTransformation;

    /** ファイルのパス。 */
    private File _dest = null;

    /** 前回のプロパティ値。 */
    private String _saveFilePath = null;

    /** rollback 時に削除するファイル。 */
    private List<File> _deleteFiles = null;

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * Only connectors and properties are set up here; files and Hyper connections are handled from
     * init onward.
     */
    public TableauMakeHyper2Component() {
        // コネクタのAccept Typeを設定
        this.getInputConnector().setAcceptType(16);
        this.getOutputConnector().setAcceptType(16);

        // AppendMode 列挙値
        _propAppendMode.addEnumeration(APPEND_MODE_NEW);
        _propAppendMode.addEnumeration(APPEND_MODE_APPEND);

        // 書き込み先ファイルのパス
        registerProperty(_propDestFilePath);

        // Relative, UpDir Allow を設定するプロパティ
        registerProperty(_propHomeMode);
        registerProperty(_propAllowAbsolute);
        registerProperty(_propAllowUpDir);

        // ファイルの追加モードを設定するプロパティ
        registerProperty(_propAppendMode);
        registerProperty(_propAllowOverwrite);
        registerProperty(_propFileDelete);

        // フィールド定義のカテゴリ
        registerProperty(_propFields);

        // Exceptionを設定するプロパティ
        registerProperty(_propFolderAlreadyExistException);
        registerProperty(_propFileAlreadyExistException);
    }

    @Override
    public void init(ExecuteContext context) throws FlowException {
        // The base class is initialized first because open, reached from doInit, reads
        // _hyperProcess from that base class.
        super.init(context);
        // プロパティから設定値を取得

        _propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
        // These permissions must be set before doInit resolves _dest through _propHomeMode.
        _propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());

        doInit(context);
    }

    /**
     * Runs from init and again from execute whenever FilePath changes, so each step must cope with
     * the connector, definition and deletion list left by an earlier run.
     */
    private void doInit(ExecuteContext context) throws FlowException {
        // 変更チェック用に保存ファイルのパスを保持する（未設定の場合はエラー）
        this._saveFilePath = getPropertyValue(_propDestFilePath).strValue();

        // Tableau Hyper file のパス
        _dest = FileOperationComponent.getFile(this, context, _propHomeMode, _propDestFilePath.strValue());
        // すでにフォルダが存在する場合はエラー
        if (_dest.isDirectory()) {
            // The exception carries the full path and STATE_FOLDER_ALREADY_EXIST, the same code
            // given to _propFolderAlreadyExistException.
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FOLDER_ALREADY_EXIST, getFullPath(_dest),
                    STATE_FOLDER_ALREADY_EXIST);
        }

        // 追加モードが 有効な場合、この段階でHyper ファイルを開く
        if (isAppendMode()) {
            // On re-initialization the previous file's collected rows are committed and its
            // connector is closed before the new path is opened.
            if (_connector != null) {
                try {
                    // The pending rows must be executed here, because close alone would discard
                    // them.
                    _connector.commit();
                } catch (HyperException e) {
                    // _dest already holds the new path at this point, so a failure is reported
                    // against the new path, not the file being committed.
                    ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_MAKE_HYPER,
                            getFullPath(_dest));
                    ce.setOriginalException(e);
                    throw ce;
                }
                _connector.close();
            }
            // The cached definition and column mapping describe the old file; clearing them makes
            // write read or create the table in the new one.
            _tableDef = null;
            _columnTransformation = null;
            // Append mode opens with CREATE_IF_NOT_EXISTS, so an existing file keeps its contents.
            _connector = open(_dest);
        }

        // エラー時にファイルを削除するオプションが有効な場合
        // 削除対象をListに登録して rollback 時に削除
        if (_propFileDelete.booleanValue()) {
            // The list survives re-initialization and is dropped only in term, so files for
            // several FilePath values can be collected within one run.
            if (_deleteFiles == null) {
                _deleteFiles = new ArrayList<>();
            }
            // doInit can run several times per instance, so each path is listed once. A file that
            // already exists and may not be overwritten is never written here, so it is not listed.
            if (_deleteFiles.contains(_dest) == false && (_propAllowOverwrite.booleanValue() || !_dest.exists())) {
                // For example, with AllowOverwrite false and the file already present nothing is
                // added; with AllowOverwrite true the file is added even though it existed before.
                _deleteFiles.add(_dest);
            }
        }
    }

    /**
     * Creates any missing parent folders, then connects to the Hyper endpoint on the full path of
     * _dest (both callers pass _dest), using the mode from getCreateMode.
     */
    private Connector open(File file) throws FlowException {
        // もしない場合、フォルダを作成
        File parent = file.getParentFile();
        try {
            // createDirectories does not fail when the folders already exist, so error code 3 is
            // thrown only when they cannot be made.
            Files.createDirectories(parent.toPath());
        } catch (IOException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_CREATE_FOLDER);
            ce.setOriginalException(e);
            throw ce;
        }
        try {
            return new Connector(this._hyperProcess.getEndpoint(), getFullPath(_dest), getCreateMode());
        } catch (HyperException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_OPEN_FILE);
            ce.setOriginalException(e);
            throw ce;
        }
    }

    /**
     * Closes the connection without executing pending rows and forgets the deletion list, so a
     * later run starts with an empty list.
     */
    @Override
    public void term(ExecuteContext context) {
        doTerm(context);
        // 削除対象リストをクリア
        _deleteFiles = null;
    }

    /**
     * Shared by term and rollback; clearing _saveFilePath makes the next execute see a changed
     * path and run doInit again.
     */
    private void doTerm(ExecuteContext context) {
        _dest = null;
        _saveFilePath = null;
        // コネクタをクローズ
        if (_connector != null) {
            _connector.close();
        }
    }

    /**
     * Called for each input stream: refreshes the setup if FilePath changed, writes every record,
     * then passes the stream on and reports success.
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        // Registering with the context lets it treat this component as a Transaction, whose commit
        // and rollback are defined below.
        context.addTransaction(this);

        // 書き込み先ファイル名が変更された場合、ファイルの再構築を行う
        if (_propDestFilePath.strValue().equals(_saveFilePath) == false) {
            // In append mode this commits and closes the old file before opening the new path; in
            // new mode it only repoints _dest.
            doInit(context);
        }

        write(context);
        passStream();
        return true;
    }

    /**
     * Append keeps an existing file (CREATE_IF_NOT_EXISTS), and new replaces it
     * (CREATE_AND_REPLACE); in new mode write has already deleted any existing file before
     * opening.
     */
    private CreateMode getCreateMode() throws PropertyException {
        return isAppendMode() ? CreateMode.CREATE_IF_NOT_EXISTS : CreateMode.CREATE_AND_REPLACE;
    }

    /**
     * In new mode the whole file is produced and closed within this call; in append mode the rows
     * stay pending in the connector's inserter until commit.
     */
    private void write(ExecuteContext context) throws FlowException {
        try {
            // append mode が new の場合は、新規作成モードとする
            if (isNewMode()) {
                // 上書きを許可しない場合に既にファイルが存在する場合はエラー
                if (_dest.exists()) {
                    // With AllowOverwrite false, an existing file stops the write with
                    // STATE_FILE_ALREADY_EXIST before anything is opened or deleted.
                    if (_propAllowOverwrite.booleanValue() == false) {
                        throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FILE_ALREADY_EXIST,
                                getFullPath(_dest), STATE_FILE_ALREADY_EXIST);
                    }
                    // 既存の Hyper ファイルを削除
                    deleteFile(_dest, ERROR_CODE_FAILED_OVERWRITE_FILE);
                }

                // New mode opens a fresh connection on every call, and the finally block below
                // closes it again.
                _connector = open(_dest);
            }

            // テーブルの Definition が未作成時
            if (_tableDef == null) {
                // The catalog is consulted only while _tableDef is null: in append mode until
                // doInit clears it, in new mode on every call because finally resets it.
                Catalog catalog = _connector.getConnection().getCatalog();
                // An existing Extract.Extract table keeps its own columns, so the Fields category
                // is not used for a file that already has the table.
                if (false == catalog.hasTable(DEFAULT_TABLE)) {
                    // フィールド定義から TableDefinition を生成
                    _tableDef = makeTableDefinition();
                    // スキーマ、テーブルを新規作成
                    catalog.createSchema(new SchemaName(DEFAULT_SCHEMA_NAME));
                    // The schema is created first because the table name is qualified by the
                    // Extract schema.
                    catalog.createTable(_tableDef);
                } else {
                    // 既にあるテーブルを該当の TableDefinition とする
                    _tableDef = catalog.getTableDefinition(DEFAULT_TABLE);
                }
            }

            // initInserter keeps an inserter the connector already holds, so in append mode rows
            // from several execute calls go into one inserter.
            initInserter(_connector, _tableDef);
            insertData(context, _connector.getInserter(), _tableDef);
            // new mode closes the connector below, which drops rows the inserter has not written
            if (isNewMode()) _connector.commit();

        } catch (HyperException e) {
            // Hyper errors from the catalog, the inserter or the commit all become error code 10
            // with the target's full path.
            ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_MAKE_HYPER,
                    getFullPath(_dest));
            ce.setOriginalException(e);
            throw ce;
        } finally {
            // Runs after a failure as well, so in new mode neither the connection nor the cached
            // definition outlives the call.
            if (isNewMode()) {
                _tableDef = null;
                if (_connector != null) {
                    _connector.close();
                }
            }
        }
    }

    /**
     * Executes and closes the pending inserter, which in append mode writes every row gathered
     * since the last commit; in new mode write has already done this, so only the list is cleared.
     */
    @Override
    public void commit(ExecuteContext context) throws FlowException {
        try {
            if (_connector != null) {
                _connector.commit();
            }
            if (_deleteFiles != null) {
                // Emptying the list keeps a later rollback from deleting files that were
                // committed.
                _deleteFiles.clear();
            }
        } catch (HyperException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_MAKE_HYPER,
                    getFullPath(_dest));
            ce.setOriginalException(e);
            throw ce;
        }
    }

    /**
     * Closes the connection first, which drops unexecuted rows, then deletes listed files only in
     * new mode; in append mode listed files are kept.
     */
    @Override
    public void rollback(ExecuteContext context) throws FlowException {
        doTerm(context);

        if (isNewMode() && _deleteFiles != null) {
            for (File file : _deleteFiles) {
                // A failure ends the loop with error code 8 before the list is cleared;
                // Files.delete also treats a missing file as a failure.
                deleteFile(file, ERROR_CODE_FAILED_DELETE_FILE);
            }
            _deleteFiles.clear();
        }
    }

    /**
     * プロパティの値を取得する。設定されていない場合はExceptionをスローする。
     *
     * @param property プロパティ。
     * @return 値。
     * @throws ComponentExceptionByMessageCode プロパティが設定されていない場合。
     */
    private Value getPropertyValue(ValueProperty property) throws ComponentExceptionByMessageCode {
        Value value = property.getValue();
        // Null is tested before strValue, so a null value and an empty string both count as unset;
        // a property not marked required is returned as is, even when null.
        if (property.isRequired() && (value.isNull() || value.strValue().isEmpty())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED,
                    property.getName());
        }
        return value;
    }

    /**
     * ファイルを削除する。
     * @param file ファイル。
     * @param errorMessageKey エラーメッセージのキー。
     * @throws ComponentException 削除に失敗した場合。
     */
    private void deleteFile(File file, String errorMessageKey) throws ComponentException {
        try {
            // The caller picks the error code: 6 when clearing a file for overwrite, 8 when
            // rolling back.
            Files.delete(file.toPath());
        } catch (IOException e) {
            ComponentException ce = new ComponentExceptionByMessageCode(this, errorMessageKey, getFullPath(file));
            ce.setOriginalException(e);
            throw ce;
        }
    }

    private String getFullPath(File file) {
        String fullpath;
        try {
            // Canonical form resolves links and dot segments; if that lookup fails, the absolute
            // path is used so messages and open still get a path.
            fullpath = file.getCanonicalPath();
        } catch (IOException e) {
            fullpath = file.getAbsolutePath();
        }
        return fullpath;
    }

    /**
     * append mode が append であることを示す。
     * @return true(追加)、false(新規作成)。
     */
    private boolean isAppendMode() throws PropertyException {
        String modeValue = _propAppendMode.strValue();
        // Exact, case-sensitive comparison; a value matching neither enumeration makes both
        // isAppendMode and isNewMode false.
        return modeValue.equals(APPEND_MODE_APPEND);
    }

    /**
     * append mode が new であることを示す。
     * @return true(新規作成)、false(追記)。
     */
    private boolean isNewMode() throws PropertyException {
        String modeValue = _propAppendMode.strValue();
        return modeValue.equals(APPEND_MODE_NEW);
    }

    /**
     * フィールド定義から TableDefinition を生成
     */
    private TableDefinition makeTableDefinition() throws FlowException {

        // テーブル定義を生成。デフォルトは Extract.Extract とする
        TableDefinition tableDef = new TableDefinition(DEFAULT_TABLE);

        // Field order decides column order, and insertData puts record value i into column i.
        List<CategoryField> cfields = _propFields.getFields();
        for (CategoryField field : cfields) {
            // An unknown Type name makes getSqlType throw before the table is created.
            SqlType type = getSqlType(field.getType());
            tableDef.addColumn(field.getName(), type);
        }

        return tableDef;
    }

    /**
     * フィールドの Type 名から SqlType に変換。
     * Type の名前は TypeTag の列挙値
     * */
    private SqlType getSqlType(String type) {

        // valueOf needs the exact constant name, such as BIG_INT, and throws
        // IllegalArgumentException for any other string.
        switch (TypeTag.valueOf(type)) {
            case BIG_INT:
                return SqlType.bigInt();
            case BOOL:
                return SqlType.bool();
            case BYTES:
                return SqlType.bytes();
            case DATE:
                return SqlType.date();
            case DOUBLE:
                return SqlType.doublePrecision();
            case GEOGRAPHY:
                return SqlType.geography();
            case INT:
                return SqlType.integer();
            case NUMERIC:
                // Precision 18 with scale 5 leaves room for 13 digits before the decimal point and
                // 5 after it.
                return SqlType.numeric(18, 5);
            case SMALL_INT:
                return SqlType.smallInt();
            case TEXT:
                return SqlType.text();
            case TIME:
                return SqlType.time();
            case TIMESTAMP:
                return SqlType.timestamp();
            case TIMESTAMP_TZ:
                return SqlType.timestampTz();
            default:
                // Tags without a case above become text columns.
                return SqlType.text();
        }
    }

    /**
     * データを複数回挿入する場合に、毎回の開始・終了処理を行うためのコネクションのカプセル化
     */
    private class Connector {
        private Connection _connection;
        private Inserter _inserter;

        /**
         * CreateMode decides whether the file is kept or replaced when the connection opens; the
         * inserter is attached later by initInserter.
         */
        public Connector(Endpoint endpoint, String dest, CreateMode createMode) throws HyperException {
            _connection = new Connection(endpoint, dest, createMode);
        }

        public Connection getConnection() {
            return _connection;
        }

        public Inserter getInserter() {
            return _inserter;
        }

        public void setInserter(Inserter inserter) {
            this._inserter = inserter;
        }

        /**
        * 更新したデータをコミットする。
        * @throws HyperException 挿入の実行に失敗した場合。
        */
        public void commit() throws HyperException {
            // With no inserter this does nothing, as after an earlier commit or in new mode once
            // write has finished.
            if (_inserter != null) {
                try {
                    // The nested finally blocks close and forget the inserter even when execute or
                    // close throws, so the next initInserter builds a new one.
                    _inserter.execute();
                } finally {
                    try {
                        _inserter.close();
                    } finally {
                        _inserter = null;
                    }
                }
            }
        }

        /**
         * リソースを解放する。
         */
        public void close() {

            // An inserter closed without execute keeps none of its rows; this is how term and
            // rollback drop pending data.
            if (_inserter != null) {
                try {
                    _inserter.close();
                } finally {
                    _inserter = null;
                }
            }

            // Each reference is nulled in finally, so calling close twice does nothing the second
            // time.
            if (_connection != null) {
                try {
                    _connection.close();
                } finally {
                    _connection = null;
                }
            }
        }
    }

    /**
     * 列の名前や位置を変換するクラス。
     *
     */
    private class ColumnTransformation {
        /**
         * The two lists are parallel: index i of each describes the same target column, in table
         * order.
         */
        private List<TableDefinition.Column> _tableDefinitionColumns = new ArrayList<>();
        private List<Inserter.ColumnMapping> _inserterColumnMappings = new ArrayList<>();

        public List<TableDefinition.Column> getTableDefinitionColumns() {
            return _tableDefinitionColumns;
        }

        public List<Inserter.ColumnMapping> getInserterColumnMappings() {
            return _inserterColumnMappings;
        }

        public void add(TableDefinition.Column tableDefinitionColumn,
                Inserter.ColumnMapping inserterColumnMapping) {
            // Both lists grow together so they keep the same length.
            _tableDefinitionColumns.add(tableDefinitionColumn);
            _inserterColumnMappings.add(inserterColumnMapping);
        }
    }

    /**
     * Keeps the table's column order; for a GEOGRAPHY column named loc the inserter gets a text
     * column loc_as_text whose value is cast into loc, and every other column maps to itself by
     * name and type.
     */
    private ColumnTransformation createColumnTransformation(TableDefinition tableDef) {
        ColumnTransformation columnTransformation = new ColumnTransformation();

        for (TableDefinition.Column column : tableDef.getColumns()) {
            if (column.getType().getTag() == TypeTag.GEOGRAPHY) {
                // GEOGRAPHY カラムは一時的にテキストとして挿入し、SQL の CAST でジオグラフィ型に変換する
                String textToGeographyColumnName = createTextToGeography(column.getName().getUnescaped());
                columnTransformation.add(
                        new TableDefinition.Column(textToGeographyColumnName, SqlType.text()),
                        new Inserter.ColumnMapping(column.getName(),
                                createTextToGeographyCastExpression(textToGeographyColumnName)));
            } else {
                // その他の TypeTag のカラム → 名前・位置を変換しない
                columnTransformation.add(
                        new TableDefinition.Column(column.getName(), column.getType()),
                        new Inserter.ColumnMapping(column.getName()));
            }
        }

        return columnTransformation;
    }

    private String createTextToGeography(String name) {
        return name + "_as_text";
    }

    // Cast expression は、カラムの名前を正しくエスケープする必要がある
    private String createTextToGeographyCastExpression(String geographyColumnName) {
        // For loc_as_text this yields CAST("loc_as_text" AS GEOGRAPHY).
        return "CAST(" + Sql.escapeName(geographyColumnName) + " AS GEOGRAPHY)";
    }

    /**
     * データ挿入。
     * @param context ExecuteContext。
     * @param inserter inserter。
     * @param tableDef テーブル定義。
     * @throws FlowException Exception。
     * @throws HyperException HyperException。
     */
    private void insertData(ExecuteContext context, Inserter inserter, TableDefinition tableDef) throws FlowException,
            HyperException {

        // A null record ends the loop, so a stream that starts with null adds no rows.
        Record record = getInputConnector().getStream().getRecord();

        try {

            // The count comes from the table definition, not the record, so values past the last
            // column are never read.
            int columnCount = tableDef.getColumnCount();
            while (record != null) {
                for (int i = 0; i < columnCount; ++i) {
                    setRowData(inserter, record.getValue(i), tableDef.getColumn(i));
                }

                // 行を挿入
                inserter.endRow();

                // notifyRunning is called once per record, after its row is ended.
                record = record.nextRecord();
                context.notifyRunning();
            }

        } finally {
            // record is non-null here only when an exception left the loop early; its resources
            // are released before the exception propagates.
            if (record != null) {
                record.closeResources();
            }
        }
    }

    private void initInserter(Connector connector, TableDefinition tableDef) {
        // One inserter lives per connector until commit or close clears it, so repeated execute
        // calls in append mode add to the same batch.
        if (connector.getInserter() != null) {
            return;
        }

        // A cached transformation is reused, a table without GEOGRAPHY columns needs none, and
        // otherwise one is built and cached in _columnTransformation for later inserters.
        Inserter inserter = null;

        // ColumnTransformation 取得
        if (_columnTransformation != null) {
            // ColumnTransformation 情報からカラムのマッピングを生成
            inserter = new Inserter(connector.getConnection(), tableDef,
                    _columnTransformation.getInserterColumnMappings(),
                    _columnTransformation.getTableDefinitionColumns());
        } else if (needsColumnMapping(tableDef) == false) {
            // カラムのマッピングは必要ない場合、tableDef のみでInserterを生成
            inserter = new Inserter(connector.getConnection(), tableDef);
        } else {
            // カラムのマッピングが必要
            _columnTransformation = createColumnTransformation(tableDef);
            // ColumnTransformation 情報からカラムのマッピングを生成
            inserter = new Inserter(connector.getConnection(), tableDef,
                    _columnTransformation.getInserterColumnMappings(),
                    _columnTransformation.getTableDefinitionColumns());
        }

        // 生成した inserter をコネクタにセット
        connector.setInserter(inserter);
    }

    /**
     * GEOGRAPHY is the only type routed through a text column and a cast, so one such column is
     * enough.
     */
    private boolean needsColumnMapping(TableDefinition tableDef) {
        // GEOGRAPHY カラムが存在するか確認
        for (TableDefinition.Column column : tableDef.getColumns()) {
            if (column.getType().getTag() == TypeTag.GEOGRAPHY) {
                return true;
            }
        }
        return false;
    }

    /**
     * 行データをセットする。
     * @param inserter inserter。
     * @param value Value。
     * @param column Column。
     * @throws StreamException StreamException。
     * @throws ComponentException ComponentException。
     */
    private void setRowData(Inserter inserter, Value value, TableDefinition.Column column)
            throws StreamException, ComponentException {

        // null判定
        if (value.isNull()) {
            // A null value becomes SQL NULL whatever the column type.
            inserter.addNull();
            return;
        }

        // カラムの TypeTag ごとに値を追加
        TypeTag tag = column.getType().getTag();
        // The target column type picks the Value accessor; a GEOGRAPHY column receives a string,
        // which the inserter's text column and CAST turn into geography.
        switch (tag) {
            case BIG_INT:
                inserter.add(value.longValue());
                break;
            case BOOL:
                inserter.add(value.booleanValue());
                break;
            case BYTES:
                inserter.add(value.byteValue());
                break;
            case DATE:
                // Converted in the JVM default time zone, so the stored date can differ from the
                // UTC date: an instant at 15:30 UTC falls on the next day in a +09:00 zone.
                LocalDate localDate = value.dateValue()
                        .toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate();
                inserter.addDate(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth());
                break;
            case DOUBLE:
                inserter.add(value.doubleValue());
                break;
            case GEOGRAPHY:
                inserter.add(value.strValue());
                break;
            case INT:
                inserter.add(value.intValue());
                break;
            case NUMERIC:
                inserter.add(value.decimalValue());
                break;
            case SMALL_INT:
                // The cast keeps only the low 16 bits, so 40000 becomes -25536.
                inserter.add((short) value.intValue());
                break;
            case TEXT:
                inserter.add(value.strValue());
                break;
            case TIME:
                LocalTime localTime = value.dateValue()
                        .toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalTime();
                // Hyper takes microseconds, so nanoseconds are divided by 1000 and truncated:
                // 123456789 ns gives 123456.
                inserter.addTime(
                        localTime.getHour(),
                        localTime.getMinute(),
                        localTime.getSecond(),
                        localTime.getNano() / 1000);
                break;
            case TIMESTAMP:
                // Uses the same default-zone conversion as DATE, and the stored value carries no
                // offset.
                LocalDateTime localDateTime = value.dateValue()
                        .toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime();
                inserter.addTimestamp(
                        localDateTime.getYear(),
                        localDateTime.getMonthValue(),
                        localDateTime.getDayOfMonth(),
                        localDateTime.getHour(),
                        localDateTime.getMinute(),
                        localDateTime.getSecond(),
                        localDateTime.getNano() / 1000);
                break;
            case TIMESTAMP_TZ:
                // The instant is passed as its wall-clock fields in UTC.
                OffsetDateTime offsetDateTime = value.dateValue()
                        .toInstant()
                        .atZone(ZoneOffset.UTC)
                        .toOffsetDateTime();
                // Unlike TIMESTAMP, the fields do not depend on the JVM zone: an instant that
                // reads 09:00 at +09:00 is passed as 00:00.
                inserter.addTimestamp(
                        offsetDateTime.getYear(),
                        offsetDateTime.getMonthValue(),
                        offsetDateTime.getDayOfMonth(),
                        offsetDateTime.getHour(),
                        offsetDateTime.getMinute(),
                        offsetDateTime.getSecond(),
                        offsetDateTime.getNano() / 1000);
                break;
            default:
                // Any other tag is sent as its string value.
                inserter.add(value.strValue());
                break;
        }
    }

    @Override
    public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
        // Hands the test-time plugin request to a ReceiverHyper2 built with the test context.
        return new ReceiverHyper2(context).receive(request, ReceiverHyper2.class);

    }
}

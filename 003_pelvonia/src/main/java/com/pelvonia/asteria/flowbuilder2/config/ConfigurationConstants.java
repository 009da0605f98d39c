/*
 * Names the string keys under which FlowBuilder's settings are looked up. Each key is a dotted
 * "Group.item" name, and keys that share a prefix belong to one screen, dialog or feature. Because
 * they are interface fields with constant String values, any class that implements the interface
 * can use them unqualified. The compiler also inlines these compile-time constants into the
 * classes that use them, so changing a value means recompiling every class that refers to it. The
 * last three values are the standard Java system property names for the runtime vendor, the
 * version and the JVM data model.
 */
package com.pelvonia.asteria.flowbuilder2.config;

/**
 * コンフィグレーションファイルの定数集です。
 *
 */
public interface ConfigurationConstants {

	/** メイン画面の設定キー */
	public final static String MAINFRAME_UI = "MainFrame.ui";
	/** カレントディレクトリの設定キー */
	public final static String CURRENT_DIRECTORY = "Application.currentDirectory";
	/** アンドゥバッファ保存数の設定キー */
	public final static String UNDO_BUFFER_SIZE = "Undo.bufferSize";
	/** メッセージバッファ保存数の設定キー */
	public final static String MESSAGE_BUFFER_SIZE = "Message.bufferSize";
	/** グリッド表示可否の設定キー */
	public final static String GRID_DISPLAY = "Grid.display";
	/** グリッド線の幅の設定キー */
	public final static String GRID_WIDTH = "Grid.width";
	/** グリッドの位置調整に関する設定キー */
	public final static String GRID_ADJUSTMENT = "Grid.adjustment";
	/** グリッドの位置調整に関する説明の設定キー */
	public final static String GRID_ADJUSTMENT_DESC = "Grid.adjustmentDesc";
	/** グリッドの色 */
	public final static String GRID_COLOR = "Grid.color";
	/** グリッド選択数の設定キー */
	public final static String GRID_SELECTION_NUMBER = "Grid.selectionNumber";
	/** クイックアイコン表示可否の設定キー */
	public final static String QUICK_ICON_DISPLAY = "QuickIcon.display";
	/** クイックアイコンの色の設定キー */
	public final static String QUICK_ICON_COLOR = "QuickIcon.color";
	/** コンポーネント通常接続線に関する設定キー */
	public final static String FLOW_DEFAULT_LINE = "Flow.defaultLine";
	/** マッピングレイヤー通常接続線に関する設定キー */
	public final static String MAPPER_DEFAULT_LINE = "Mapper.defaultLine";
	/** シナリオ接続線に関する設定キー */
	public final static String SCENARIO_DEFAULT_LINE = "Scenario.defaultLine";
	/** プロパティの値の表示フォント */
	public final static String PROPERTY_FONT = "Property.font";
	/** 検索文字設定設定キー */
	public final static String SEARCHDLG_STRING = "SearchDialog.string";
	/** 検索対象設定設定キー */
	public final static String SEARCHDLG_LIMIT_TYPE = "SearchDialog.limitType";
	/** 制限タイプ設定設定キー */
	public final static String SEARCHDLG_LIMIT_PROPERTY = "SearchDialog.limitProperty";
	
	/** パレットからのドラッグアンドドロップに関する設定 */
	public final static String ALLOW_PALETTE_DND = "Palette.allowDnD";
	/** パレットの表示スタイル */
	public final static String PALETTE_STYLE = "Palette.style";
	
	/** プロジェクン保存時のエラーチェック */
	public final static String PROJECT_COMPILE_ON_SAVE = "Project.compileOnSave";
	/** 実行時に保存するかどうか */
	public final static String PROJECT_SAVE_ON_EXECUTE = "Project.saveOnExecute";
	/** トリガー実行
	 * （プロジェクトマネージャのパブリッシュ）時に保存するかどうか  */
	public final static String PROJECT_SAVE_ON_TRIGGER = "Project.saveOnTrigger";
	/** 実行時にすべてのプロジェクトを保存するかどうか */
	public final static String SAVE_ALL_ON_EXECUTE = "Project.saveAllOnExecute";
	
	/** 自動でコンポーネントを直列化するか */
	public final static String FLOW_AUTOLINK = "Flow.autoLink";
	/** 自動でコンポーネントを直列化する設定が空のフローのみに適用する */
	public final static String FLOW_AUTOLINK_EMPTY_ONLY = "Flow.autoLinkEmptyOnly";
	/** コンポーネントの切り離し時に接続の回復をするか */
	public final static String FLOW_DELETE_WITH_RESTORE_LINK = "Flow.deleteWithRestoreLink";
	/** マッピング項目の切り離し時に接続の回復をするか */
	public final static String MAPPER_DELETE_WITH_RESTORE_LINK = "Mapper.deleteWithRestoreLink";
	
	/** ファイルパネルのフィルター */
	public final static String FILEPANE_INCLUDES = "FilePane.includes";
	/** ファイルパネルのフィルター */
	public final static String FILEPANE_EXCLUDES = "FilePane.excludes";
	/** ファイルパネルでフィルターを有効にするか */
	public final static String FILEPANE_FILTER_ENABLED = "FilePane.filterEnabled";
	/** ファイルパネルのカラムの幅 */
	public final static String FILEPANE_COLWIDTH = "FilePane.colWidth";
	/** ファイルパネルのツールバーを表示するか */
	public final static String FILEPANE_TOOLBAR_VISIBLE = "FilePane.toolBarVisible";
	/** 接続パネルのツールバーを表示するか */
	public final static String CONNECTIONPANE_TOOLBAR_VISIBLE = "ConnectionPane.toolBarVisible";
	/** ツリーパネルのツールバーを表示するか */
	public final static String TREEPANE_TOOLBAR_VISIBLE = "TreePane.toolBarVisible";
	/** ツリーパネルのノードをダブルクリックで選択するかどうか */
	public final static String TREEPANE_SELECT_BY_DOUBLECLICK = "TreePane.selectByDoubleClick";
	/** 接続している定義ファイルを開くかどうか */
	public final static String OPEN_BINDER_CHILD = "FrameContent.openChild";
	
	/** ログのカテゴリのフィルター */
	public final static String LOGITEM_CATEGORIES = "LogItem.categories";
	/** フロー新規作成時のスタブフロー選択ダイアログのサイズ */
	public final static String NEWFLOW_DIALOG_SIZE = "NewFlowDialog.size";
	
	/** 変数エディタのカラムの幅 */
	public final static String VARIABLE_EDITOR_COLWIDTH = "VariableEditor.colWidth";
	/** フィールドエディタのカラムの幅 */
	public final static String FIELD_EDITOR_COLWIDTH = "FieldEditor.colWidth";
	/** カテゴリエディタのカラムの幅 */
	public final static String CATEGORY_EDITOR_COLWIDTH = "CategoryEditor.colWidth";
	
	/** 拡張インターフェースファイルの出力ダイアログの設定 */
	public final static String EXVAR_DIALOG_SIZE = "ExVarDialog.size";
	/**
	 * Sits with EXVAR_DIALOG_SIZE under the same "ExVarDialog" prefix and so falls under the
	 * Javadoc above. Every value in this interface must be distinct, because two constants with
	 * the same string would address the same setting entry.
	 */
	public final static String EXVAR_CHECK = "ExVarDialog.check";
	
	/** 定義ファイルセット作成時のオプション設定のダイアログの設定 */
	public final static String DEFINITIONSET_DIALOG_SIZE = "DefinitionSetDialog.size";
	/**
	 * Second key of the "DefinitionSetDialog" group, covered by the Javadoc above along with the
	 * dialog size key.
	 */
	public final static String DEFINITIONSET_DIALOG_OPTION = "DefinitionSetDialog.option";
	/**
	 * Its value has its own "DefinitinoConfigure" prefix rather than the "DefinitionSetDialog"
	 * prefix of its neighbours. Changing the string means values already kept under the old key
	 * are no longer found.
	 */
	public final static String DEFINITIONSET_CONFIGURE_FLAGS = "DefinitinoConfigure.flags";
	
	/** マッピングシミュレートのダイアログの設定 */
	public final static String MAPPING_SIMULATE_DIALOG_SIZE = "MappingSimulateInputDialog.size";
	/** フロー新規作成時に配置するコンポーネントの間隔 */
	public final static String FLOW_SHUTIN_DISTANCE = "Flow.shutinDistance";
	/** 親をクローズする際に子も終了するか */
	public final static String FRAMECONTENT_CLOSE_CHILDREN = "FrameContent.closeChildren";
	/** フローファイル終了時にプロジェクトを終了するか */
	public final static String FRAMECONTENT_CLOSE_PROJECT = "FrameContent.closeProject";
	/** フローファイル終了時に関数ライブラリを終了するか */
	public final static String FRAMECONTENT_CLOSE_FUNCLIB = "FrameContent.closeFunctionLib";
	
	/** マッピングの対応づけの方法 */
	public final static String MAPPER_MATCHING_METHOD = "Mapper.matchingMethod";
	/** マッピング項目の選択時に強調するかどうか */
	public final static String MAPPER_SELECTION_BOLD = "Mapper.selectionBold";
	
	/** 変数パネルの分割幅表示の設定 */
	public final static String VARIABLES_SPLIT = "Variables.split";
	/** インスペクタの表示割合の設定 */
	public final static String INSPECTOR_SPLIT = "Inspector.split";
	/** 実行ダイアログの分割位置 */
	public final static String EXECUTE_DIALOG_SPLIT = "ExecuteDialog.split";
	
	/** バックアップ作成の可否の設定 */
	public final static String BACKUP_ENABLED = "Backup.enabled";
	/** バックアップ作成時に確認するかの設定 */
	public final static String BACKUP_CONFIRM = "Backup.confirm";
	/** バックアップ作成数の設定 */
	public final static String BACKUP_COUNT = "Backup.count";
	/** ローカルヒストリの保存数の設定 */
	public final static String LOCALHISTORY_SIZE = "LocalHistory.size";
	
	/** マクロエディタの表示幅 */
	public final static String MACRO_EDITOR_SPLIT = "MacroEditor.split";
	/** マクロエディタのサイズ */
	public final static String MACRO_EDITOR_SIZE = "MacroEditor.size";
	/** ログの結果設定エディタの表示幅 */
	public final static String LOGITEM_EDITOR_SPLIT = "LogItemEditor.split";
	/** ログの結果設定エディタのサイズ */
	public final static String LOGITEM_EDITOR_SIZE = "LogItemEditor.size";
	
	/** ネイティブ関数開発SDKの出力先の設定 */
	public final static String SPEC_OUTPUT_DIR = "Spec.outputDir";
	/** ローカル関数ライブラリ作成の設定 */
	public final static String SDK_USE_DEFAULT_IMPORT = "SDK.useDefaultImport";
	/**
	 * Continues the "SDK" group started by SDK_USE_DEFAULT_IMPORT, under the same Javadoc about
	 * building a local function library.
	 */
	public final static String SDK_USE_TRY_CATCH = "SDK.useTryCatch";
	/**
	 * Last key of the "SDK" group. Like the others it is only a name; its value is interpreted by
	 * whatever reads it.
	 */
	public final static String SDK_ASTERIA_HOME = "SDK.asteriaHome";
	
	/** SQLビルダーのテーブルエイリアスの設定 */
	public final static String SQL_USE_TABLE_ALIAS = "SQLBuilder.useTableAlias";
	/** 既定スキーマ省略設定 */
	public final static String SQL_OMIT_DEFAULT_SCHEMA = "SQLBuilder.omitDefaultSchema";
	/** ツリーとの同期設定 */
	public final static String SQL_SYNC_SQL = "SQLBuilder.syncSQL";
	/** インデント出力設定 */
	public final static String SQL_INDENT_SQL = "SQLBuilder.indent";
	/** クォート設定 */
	public final static String SQL_QUOTE_NAME = "SQLBuilder.quoteName";
	/** SELECT文の最大取得行数 */
	public final static String SQL_SELECT_MAX = "SQLBuilder.selectMax";
	/** SQLビルダーのサイズ */
	public final static String SQL_DIALOG_SIZE = "SQLBuilder.size";
	/** 分割ロケーションの情報 */
	public final static String SQL_SPLIT_LOCATIONS = "SQLBuilder.splitLocations";
	
	/** フロー説明のフォント */
	public final static String DESCRIPTION_FONT = "Description.font";
	/** フロー説明のフォアグランド（文字色） */
	public final static String DESCRIPTION_FOREGROUND = "Description.foreground";
	/** フロー説明のバックグランド（背景色） */
	public final static String DESCRIPTION_BACKGROUND = "Description.background";
	/** コントロールキーのヒントをスキップするか */
	public final static String SKIP_HINT = "HintManager.Skip";
	/** 差分比較に使用するコマンド */
	public final static String DIFF_COMMAND = "Diff.Command";
	/** マッピングデバッガの表示文字のバイト数上限値 */
	public final static String MAPPING_DEBUGGER_LIMIT_BYTE_SIZE = "Mapping.Debugger.limitByteSize";
	
	/** プロキシを利用するか
	 * true : 利用する
	 * false : 利用しない
	 * none : 利用しな接続時に利用する場合ダイアログ表示で選択する */
	public final static String PROXY_USE = "Proxy.use";
	/** プロキシサーバーのアドレス/port/ユーザ/パスワード（HTTP) */
	public final static String PROXY_HTTP_HOST = "Proxy.http.host";
	/**
	 * Port, realm, user name and password of the HTTP proxy, all under the "Proxy.http." prefix
	 * described by the Javadoc above. The value for each is held as an ordinary setting string.
	 */
	public final static String PROXY_HTTP_PORT = "Proxy.http.port";
	public final static String PROXY_HTTP_REALM = "Proxy.http.realm";
	public final static String PROXY_HTTP_USERNAME = "Proxy.http.username";
	public final static String PROXY_HTTP_PASSWORD = "Proxy.http.password";
	/** プロキシサーバーのアドレス/port/ユーザ/パスワード（HTTPS） */
	public final static String PROXY_HTTPS_HOST = "Proxy.https.host";
	/**
	 * Mirrors the HTTP proxy keys above, with "https" in place of "http" as the middle segment, so
	 * each protocol's proxy is configured separately.
	 */
	public final static String PROXY_HTTPS_PORT = "Proxy.https.port";
	public final static String PROXY_HTTPS_REALM = "Proxy.https.realm";
	public final static String PROXY_HTTPS_USERNAME = "Proxy.https.username";
	public final static String PROXY_HTTPS_PASSWORD = "Proxy.https.password";
	/** 同一サーバーにはプロキシを使わないかどうか */
	public final static String PROXY_SAMESERVER = "Proxy.sameserver";
	/** フロー通信の設定 (true : 利用する,false : 利用しない,Proxy.none : 利用しな接続時に利用する場合ダイアログ表示で選択する, Proxy.use : プロキシ設定に依存) */
	public final static String PROXY_FLOWSERVICE = "Proxy.flowservice";

	/** javaのベンダーの設定 */
	public final static String SYSTEM_JAVA_VENDOR = "java.vendor";
	/** javaのバージョンの設定 */
	public final static String SYSTEM_JAVA_VERSION = "java.version";
	/** JVMのデータモデル（32bitか64bitか）の設定 */
	public final static String SYSTEM_JAVA_DATA_MODEL = "sun.arch.data.model";
}

/*
 * Loads the flow builder's user-interface strings once from a ResourceBundle picked by the current
 * locale, and stores them in public static final String fields that other code reads directly.
 * There are no methods: all work happens in the static initializer. It asks
 * ApplicationLocaleController for a locale, fetches the bundle for that locale, and then copies
 * keys r1 through r826 into the fields in declaration order. The first read of any field triggers
 * class initialization, so the locale in effect at that moment fixes every value for the life of
 * the class. A missing bundle or a missing key makes the whole initialization fail, not just one
 * field.
 */
package com.pelvonia.asteria.flowbuilder2.resource;

import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;

import java.util.ResourceBundle;

/**
 * UIリソースファイルから読み込んだ文字列を保持するクラス
 */
public class UI {
	// 名前
	public static final String APPLICATION_NAME;	//　applicationName
	/**
	 * Key r2. The fields are declared in the same order as the assignments in the static block,
	 * and those assignments follow the key numbers. A field's key can therefore be found by
	 * counting its position. Keeping declarations, assignments and key numbers in step makes a
	 * misplaced key much easier to spot.
	 */
	public static final String LABEL_MAXIMIZE_WORKSPACE;	//　スタジオバーを表示する
	/**
	 * OK and CANCEL read r3 and r4, while BUTTON_OK and BUTTON_CANCEL further down read r79 and
	 * r80. These are four separate bundle entries, so each locale file may give the two pairs
	 * different text. Editing one pair in a properties file never changes the other.
	 */
	public static final String OK;
	public static final String CANCEL;
	/**
	 * Keys r5 to r8. Each value is set in a static block, not from a literal, so these fields are
	 * not compile-time constants. Callers read them at run time instead of copying the text into
	 * their own class files. A change to the bundle therefore shows up without recompiling the
	 * classes that use these fields.
	 */
	public static final String PROJECT_NAME;	//　プロジェクト名
	public static final String PROJECT_FILENAME;	//　プロジェクトファイル名
	public static final String FLOW_NAME;	//　フロー名
	public static final String COMPONENT_NAME;	//　コンポーネント名
	/**
	 * Keys r9 to r14, a run with no in-line notes. Each text comes only from the bundle for the
	 * chosen locale, or from a parent bundle when that locale's file lacks the key. The code does
	 * no trimming, formatting or checking, so whatever String getString returns is stored as it
	 * is.
	 */
	public static final String STORED_DIRECTORY;
	public static final String FILENAME;
	public static final String FILEPATH;
	public static final String FILEDATE;
	public static final String FILESIZE;
	public static final String DIRECTORY;
	/**
	 * Keys r15 to r19, running from LAYER_NAME to EXVAR_NAME. The declaration order matters: an
	 * entry inserted into this run and given the next free number, instead of being appended at
	 * the end, would push every later key one step out of line with its field.
	 */
	public static final String LAYER_NAME;	//　レイヤ名
	public static final String FUNCTIONLIB_NAME;	//　関数ライブラリ名
	public static final String FUNCTION_NAME;	//　関数定義名
	public static final String VARIABLE_NAME;	//　変数名
	public static final String EXVAR_NAME;	//　共有変数名
	/**
	 * Keys r20 to r24. LABEL_NO here, and later LABEL_NONE, LABEL_NONE2 and OUTPUT_NONE, carry
	 * similar notes but read distinct keys: r21, r376, r377 and r362. They are independent
	 * entries, so each can be translated differently, and removing one from a properties file does
	 * not affect the others.
	 */
	public static final String LABEL_LAYER;	//　レイヤ
	public static final String LABEL_NO;	//　なし
	public static final String LABEL_CONDITION;	//　条件
	public static final String LABEL_LAYER_EACHROW;	//　 各行　
	public static final String LABEL_INITIALIZE;	//　初期化
	public static final String VERSION_INFO;	// バージョン情報
	/**
	 * VERSION_INFO above reads r25. This run of dialog names then reads r26 to r31, with the two
	 * exvar dialogs taking r30 and r31 in the order listed. A dialog title that looks wrong on
	 * screen can be traced to its properties entry by this numbering.
	 */
	public static final String NEW_PROJECT_DIALOG;	// 　新規プロジェクト
	public static final String NEW_FLOW_DIALOG;	//　新規フロー作成
	public static final String NEW_FUNCTIONLIB_DIALOG;	// 関数定義の新規作成
	public static final String NEW_FUNCTION_DIALOG;	// 関数定義分割
	public static final String NEW_EXVAR_DIALOG;	//　共有変数参照の新規登録
	public static final String EDIT_EXVAR_DIALOG;	//　共有変数参照の変更
	/**
	 * Keys r32 to r34, one for each dialog title kind. Only the first of the three has a note. The
	 * wording of the warning and info titles can be checked only in the properties files, because
	 * nothing in the code records it.
	 */
	public static final String ERROR_DIALOG_TITLE;	//　エラー
	public static final String WARNING_DIALOG_TITLE;
	public static final String INFO_DIALOG_TITLE;
	/**
	 * Keys r35 to r46 fill the twelve FIELD_POPUP_ fields in the order listed, from MOVE_UP at r35
	 * to COLLAPSE at r46. If a new entry were placed in the middle of this run and the numbers
	 * shifted, every later key would also need the same shift in every locale's properties file.
	 */
	public static final String FIELD_POPUP_MOVE_UP;	//　上へ移動
	public static final String FIELD_POPUP_MOVE_DOWN;	//　下へ移動
	public static final String FIELD_POPUP_BRANCH_UP;
	public static final String FIELD_POPUP_BRANCH_DOWN;
	public static final String FIELD_POPUP_INSERT;
	public static final String FIELD_POPUP_DELETE;
	public static final String FIELD_POPUP_NAMESPACE;	
	public static final String FIELD_POPUP_INLINE_EDITOR;
	public static final String FIELD_POPUP_IMPORT;
	public static final String FIELD_POPUP_EXPORT;
	public static final String FIELD_POPUP_EXPAND;
	public static final String FIELD_POPUP_COLLAPSE;
	/**
	 * Keys r47 to r60, from NEW_FIELD_DIALOG through FIELD_EDITABLE. FIELD_DESCRIPTION, despite
	 * its prefix, is not part of this run: it comes after the namespace and element/attribute
	 * entries and reads r64.
	 */
	public static final String NEW_FIELD_DIALOG;	//　パラメータ/フィールドの新規作成
	public static final String FIELD_NAME;	//　名前
	public static final String FIELD_TYPE;	//　型
	public static final String FIELD_REPEAT;
	public static final String FIELD_NODE_TYPE;
	public static final String FIELD_LABEL;	//　ラベル
	public static final String FIELD_START_POS;	//　開始位置
	public static final String FIELD_LENGTH;	//　長さ
	public static final String FIELD_FRACTION_LENGTH;	//　小数点以下
	public static final String FIELD_ACCESS;	//　アクセス属性
	public static final String FIELD_DEFAULT;	//　初期値
	public static final String FIELD_CURRENT;
	public static final String FIELD_READONLY;	//　参照のみ
	public static final String FIELD_EDITABLE;	//　変更可
	/**
	 * Keys r61 to r64. The element and attribute labels (r62, r63) sit between the namespace
	 * dialog title and FIELD_DESCRIPTION. This is why the FIELD_ prefix does not form one
	 * contiguous key range.
	 */
	public static final String NAMESPACE_DIALOG;	//　ネーム空間設定
	public static final String LABEL_ELEMENT;	//　要素
	public static final String LABEL_ATTRIBUTE;	//　属性
	public static final String FIELD_DESCRIPTION;	// 注釈
	/**
	 * Keys r65 to r73, one FILE_DESCRIPTION_ entry for each suffix in this order: FFT, XML, JSON,
	 * WSDL, DTD, CSV, HTML_FORM, XFP, XMP. Nothing in this class pairs these texts with file
	 * extensions or filters. They are plain strings taken from the bundle.
	 */
	public static final String FILE_DESCRIPTION_FFT;
	public static final String FILE_DESCRIPTION_XML;
	public static final String FILE_DESCRIPTION_JSON;
	public static final String FILE_DESCRIPTION_WSDL;
	public static final String FILE_DESCRIPTION_DTD;
	public static final String FILE_DESCRIPTION_CSV;
	public static final String FILE_DESCRIPTION_HTML_FORM;
	public static final String FILE_DESCRIPTION_XFP;
	public static final String FILE_DESCRIPTION_XMP;
	/**
	 * Keys r74 to r78, from ENCODING through EXTRA_EDITOR. LINEFEED at r77 is display text loaded
	 * from the bundle like every other field. This class does not define or insert any
	 * line-separator character itself.
	 */
	public static final String ENCODING;
	public static final String ELEMENT_REPEAT_AS_RECORD;	// 繰り返し要素をレコードとみなす
	public static final String SELECT_IO_COLUMN;
	public static final String LINEFEED;
	public static final String EXTRA_EDITOR;
	/**
	 * BUTTON_OK reads r79 and BUTTON_CANCEL reads r80. These are separate from OK and CANCEL at r3
	 * and r4, so the two pairs can show different wording in a locale.
	 */
	public static final String BUTTON_OK;
	public static final String BUTTON_CANCEL;
	/**
	 * Keys r81 and r82. NOT_SAVED, like every field here, is one fixed String chosen at class
	 * initialization. If a display language is switched later, this field keeps the text of the
	 * locale that was active when the class was first used.
	 */
	public static final String NODE_LOCAL_HISTORY;
	public static final String NOT_SAVED;
	/**
	 * Keys r83 to r98 fill this POPUPMENU_ run, ending with POPUPMENU_OPEN_FSMC. The POPUPMENU_
	 * prefix appears again in several later runs with other key ranges. The prefix alone therefore
	 * does not tell where in the bundle an entry lives; its position in this list does.
	 */
	public static final String POPUPMENU_OPEN;	// 　コンポーネントを開くPopupMenuItem
	public static final String POPUPMENU_OPEN_PROGRAM;	// 本文を開くPopupMenuItem	
	public static final String POPUPMENU_CLOSE;	//　閉じるPopupMenuItem
	public static final String POPUPMENU_CLOSE_ALL;	//　すぺてを閉じるPopupMenuItem
	public static final String POPUPMENU_SAVE;	//　保存
	public static final String POPUPMENU_BACKUP;	//　一時保存
	public static final String POPUPMENU_NEW_FLOW;	//　新規フロー
	public static final String POPUPMENU_DELETE;
	public static final String POPUPMENU_DELETE_AND_RESTORE_LINK;	// 配置と連結の復元
	public static final String POPUPMENU_BRING_TO_FRONT;	// 前面へ移動
	public static final String POPUPMENU_SEND_TO_BACK;	// 背面へ移動
	public static final String POPUPMENU_CLOSE_RIGHT_SIDE;	// 右側のタブをすべて閉じるPopItem
	public static final String POPUPMENU_CLOSE_LEFT_SIDE;	// 左側のタブをすべて閉じるPopItem
	public static final String POPUPMENU_CLOSE_OTHERS;	// このタブ以外すべて閉じるPopItem
	public static final String POPUPMENU_CHANGE_ORIENTATION;	// 横並び/タブを切替
	public static final String POPUPMENU_OPEN_FSMC;	// スペック作成のPopupMenuItem
	/**
	 * Keys r99 to r106, from LABEL_REGISTER_TEMPLATE through LABEL_NEW_FLOW. Sort by name and sort
	 * by creation read r104 and r105, directly after the general sort label at r103.
	 */
	public static final String LABEL_REGISTER_TEMPLATE;
	public static final String LABEL_SELECT_TEMPLATE;
	public static final String LABEL_AS_DEFAULT;
	public static final String LABEL_RELEASE_DEFAULT;
	public static final String LABEL_SORT;	//　並べ替え
	public static final String LABEL_SORT_NAME;
	public static final String LABEL_SORT_CREATE;
	public static final String LABEL_NEW_FLOW;	//　<新規フロー>
	/**
	 * Keys r107 to r126. POPUPMENU_RENAME, POPUPMENU_RENAME_FILE and POPUPMENU_RENAME_DIR share
	 * one note but read r110, r111 and r112. They are three separate bundle entries, and a locale
	 * may word them differently even though the notes match.
	 */
	public static final String POPUPMENU_CONNECT;	//　接続
	public static final String POPUPMENU_DISCONNECT;	//　切断
	public static final String POPUPMENU_REFRESH;	//　更新
	public static final String POPUPMENU_RENAME;	//　改名
	public static final String POPUPMENU_RENAME_FILE;	//　改名
	public static final String POPUPMENU_RENAME_DIR;	//　改名
	public static final String POPUPMENU_LOAD_LOCAL_FILE;	//　外部ファイルを読み込み
	public static final String POPUPMENU_NEW_SERVER;	//　新規サーバ
	public static final String POPUPMENU_NEW_DIRECTORY;	//　新規ディレクトリ
	public static final String POPUPMENU_NEW_PROJECT;
	public static final String POPUPMENU_NEW_CONNECTION;	//　新規名称を入力
	public static final String POPUPMENU_MKDIR;	//　新しいディレクトリ
	public static final String POPUPMENU_NEWFILE;	//　新しいファイル
	public static final String LABEL_DIRECTORY_NAME;	//　ディレクトリ名
	public static final String POPUPMENU_NEW_FUNCTIONLIB;	//　関数ライブラリ
	public static final String POPUPMENU_NEW_FUNCTION;	//　関数定義を作成
	public static final String POPUPMENU_OPEN_BACKUP;	// 保存前のデータを開く
	public static final String POPUPMENU_CANCEL_UPDATE;	// 更新をキャンセル
	public static final String POPUPMENU_TOOLBAR_VISIBLE;	// ツールバーの表示切替
	public static final String POPUPMENU_EXECUTE;	//　ポップアップメニューの「実行」
	/**
	 * Keys r127 to r142, from POPUPMENU_COMPILE through POPUPMENU_EXT_JAR_GETPUT. Compile and
	 * debug (r127, r128) follow directly after execute at r126 from the run above, so these three
	 * texts sit next to each other in the bundle.
	 */
	public static final String POPUPMENU_COMPILE;
	public static final String POPUPMENU_DEBUG;
	public static final String POPUPMENU_CLEAR_MESSAGE;	//　メッセージのクリア
	public static final String POPUPMENU_EDIT_MAPPINGS;	//　マッピング編集
	public static final String POPUPMENU_UPDATE_PARAM;	//　パラメータ更新
	public static final String POPUPMENU_UPDATE_SUBFLOW;
	public static final String POPUPMENU_NEW_DESCRIPTION;	//　注釈を追加
	public static final String POPUPMENU_SEARCH_PROPERTY;	// コンポーネントを検索
	public static final String POPUPMENU_SEARCH_SUBFLOW;	// サブフローを検索
	public static final String POPUPMENU_SEARCH_SUBFUNCTION;	// サブファンクションを検索
	public static final String POPUPMENU_SEARCH_VARIABLES;
	public static final String POPUPMENU_INLINE_SUBFLOW;	// インラインサブフロー変換
	public static final String POPUPMENU_HELP;
	public static final String POPUPMENU_DOWNLOAD_JAR;	// JARファイルのダウンロード
	public static final String POPUPMENU_UNINSTALL_JAR;	// JARファイルのアンインストール
	public static final String POPUPMENU_EXT_JAR_GETPUT;	// JARファイルの取得/登録
	/**
	 * Keys r143 to r168, a long run of LABEL_ fields plus CONFIRM_CHANGE_PARAMETER at r145. The
	 * backup group runs from LABEL_OPEN_BACKUP at r154 to LABEL_DISPOSE_BACKUP at r159, followed
	 * by plain LABEL_SAVE and LABEL_DISPOSE at r160 and r161.
	 */
	public static final String LABEL_EXT_JAR_UPLOAD;
	public static final String LABEL_CHANGE_PARAMETER;
	public static final String CONFIRM_CHANGE_PARAMETER;
	public static final String LABEL_CURRENT_PARAMETER;
	public static final String LABEL_FLOWVAR_INITIAL;
	public static final String LABEL_SERVER_JAR;
	public static final String LABEL_LOCAL_JAR;
	public static final String LABEL_PREVIEW;
	public static final String LABEL_DOWNLOAD;
	public static final String LABEL_UNINSTALL;
	public static final String LABEL_LINE_TYPE;
	public static final String LABEL_OPEN_BACKUP;
	public static final String LABEL_REPLACE_BACKUP;
	public static final String LABEL_RESTORE_BACKUP;
	public static final String LABEL_BACKUP_DATA;
	public static final String LABEL_SAVE_BACKUP;
	public static final String LABEL_DISPOSE_BACKUP;
	public static final String LABEL_SAVE;
	public static final String LABEL_DISPOSE;
	public static final String LABEL_TEST;
	public static final String LABEL_TEST_RESULT;
	public static final String LABEL_SUCCEED;
	public static final String LABEL_FAILED;
	public static final String LABEL_DETAIL;
	public static final String LABEL_ERROR_MESSAGE;
	public static final String LABEL_HELP;
	/**
	 * Keys r169 to r176. EXECUTE_BY_BROWSER and OPEN_BY_BROWSER read r174 and r175 and have no
	 * LABEL_ prefix, although they sit among LABEL_ fields. Naming in this class is not uniform,
	 * so a field should be found by its key, not by its prefix.
	 */
	public static final String LABEL_NAMESPACE;	//　ネーム空間
	public static final String LABEL_SQLBUILDER;
	public static final String LABEL_EXECUTE_FLOW;	//　フロー実行タブ
	public static final String LABEL_DEBUG_FLOW;	//　フローデバック
	public static final String LABEL_CANCEL_EXECUTE;
	public static final String EXECUTE_BY_BROWSER;
	public static final String OPEN_BY_BROWSER;
	public static final String LABEL_FAVORITES;
	/**
	 * Keys r177 to r193: palette and favorites entries, tab entries from r185 to r189, then help
	 * and palette-edit labels up to LABEL_ALLOW_PALETTE_DND at r193.
	 */
	public static final String POPUPMENU_REMOVE_PALETTE_LABEL;	// ラベルを削除
	public static final String POPUPMENU_ADD_FAVORITES;	// お気に入りに追加
	public static final String POPUPMENU_REMOVE_FAVORITES;	// お気に入りから削除
	public static final String POPUPMENU_INITIALIZE_PALETTE;	// パレットの初期化
	public static final String POPUPMENU_CHANGE_PALETTE_STYLE;	// 表示設定のPopupMenuItem
	public static final String POPUPMENU_PALETTE_STYLE_ICON;	// アイコン表示
	public static final String POPUPMENU_PALETTE_STYLE_TREE;	// ツリー表示
	public static final String POPUPMENU_PALETTE_STYLE_LIST;	// リスト表示
	public static final String LABEL_TABNAME;
	public static final String POPUPMENU_ADD_TAB;
	public static final String POPUPMENU_REMOVE_TAB;
	public static final String POPUPMENU_RENAME_TAB;
	public static final String POPUPMENU_SELECT_VISIBLE_TAB;
	public static final String LABEL_REFERENCE_HELP;
	public static final String LABEL_UPDATE_PALETTE;
	public static final String LABEL_EDIT_PALETTE;
	public static final String LABEL_ALLOW_PALETTE_DND;
	/**
	 * Keys r194 and r195. TITLE_MODIFIED and LABEL_READONLY are plain strings. This class combines
	 * neither of them with a title or a name; any joining happens outside it.
	 */
	public static final String TITLE_MODIFIED;
	public static final String LABEL_READONLY;
	/**
	 * Keys r196 to r211. The layer entries run from r196 to r205, then the two select entries take
	 * r206 and r207. The link-line entries follow: CHANGE_LINK_LINE at r208, then DIRECT, HOOKED
	 * and CURVED at r209 to r211.
	 */
	public static final String ADD_LAYER;	//　レイヤを追加
	public static final String CLONE_LAYER;	//　レイヤを複製
	public static final String REMOVE_LAYER;	// レイヤを削除
	public static final String CHANGE_LAYER;	// レイヤを変更する
	public static final String SEND_TO_LAYER;	//　選択中のレイヤへ
	public static final String SHOW_ALL_LAYER;	// すべてのレイヤを表示
	public static final String SELECTION_BOLD;
	public static final String LIST_LAYER;
	public static final String LAYER_CONDITION;	// レイヤ条件を編集
	public static final String LAYER_DESCRIPTION;	// 注釈
	public static final String SELECT_FLOW;
	public static final String SELECT_FUNCTION;
	public static final String CHANGE_LINK_LINE;
	public static final String DIRECT_LINK;
	public static final String HOOKED_LINK;
	public static final String CURVED_LINK;
	/**
	 * Keys r212 to r224. The trigger labels take r213 to r223, in the order list, URL, SOAP, FTP,
	 * POP3, QUEUE, ONETIME, INTERVAL, DAILY, WEEKLY, MONTHLY. LABEL_MONITOR closes the run at
	 * r224.
	 */
	public static final String LABEL_EXECUTE_SETTING;	//　呼び出し設定
	public static final String LABEL_TRIGGER_LIST;
	public static final String LABEL_TRIGGER_URL;	//　Web
	public static final String LABEL_TRIGGER_SOAP;	//　SOAP
	public static final String LABEL_TRIGGER_FTP;	//　FTP
	public static final String LABEL_TRIGGER_POP3;	//　POP3
	public static final String LABEL_TRIGGER_QUEUE;	//　Queue
	public static final String LABEL_TRIGGER_ONETIME;	//　一度だけ
	public static final String LABEL_TRIGGER_INTERVAL;	//　時間間隔
	public static final String LABEL_TRIGGER_DAILY;	//　毎日
	public static final String LABEL_TRIGGER_WEEKLY;	//　毎週
	public static final String LABEL_TRIGGER_MONTHLY;	//　毎月
	public static final String LABEL_MONITOR;
	/**
	 * Keys r225 to r238, from LABEL_DESCRIPTION through LABEL_FILE. LABEL_HTTP and LABEL_HTTPS
	 * read r235 and r236. Like every value here, they are whatever text the bundle holds, and
	 * nothing checks them as protocol names.
	 */
	public static final String LABEL_DESCRIPTION;	//　説明
	public static final String LABEL_EXEC_MODE;	//　実行モード
	public static final String LABEL_EXEC_USER;	//　実行ユーザ
	public static final String LABEL_SESSION_LIFETIME;	//　有効時間
	public static final String LABEL_SETTING;
	public static final String LABEL_TYPE;	//　種類
	public static final String LABEL_SUMMARY;	//　概略
	public static final String LABEL_URL;
	public static final String LABEL_PATH;
	public static final String LABEL_PROTOCOL;
	public static final String LABEL_HTTP;
	public static final String LABEL_HTTPS;
	public static final String LABEL_RUN_BROWSER;	//　を開く
	public static final String LABEL_FILE;
	/**
	 * Keys r239 to r258, from LABEL_PROJECT through LABEL_KIND. The variable-kind labels run from
	 * LABEL_FLOW_VARIABLES at r246 to LABEL_CONSTANTS at r257, with LABEL_EXTERNAL_VARIABLES at
	 * r253.
	 */
	public static final String LABEL_PROJECT;
	public static final String LABEL_FLOW;
	public static final String LABEL_MAPPER;
	public static final String LABEL_SCENARIO;
	public static final String LABEL_FUNCTIONLIB;	//　関数ライブラリ
	public static final String LABEL_COMPOSITE_FUNCTION;	//　複合関数
	public static final String LABEL_CONNECTION;	//　サーバ接続
	public static final String LABEL_FLOW_VARIABLES;	//　フロー内変数
	public static final String LABEL_STREAM_VARIABLES;	//　フロー内ストリーム変数
	public static final String LABEL_SYSTEM_VARIABLES;	//　システム変数
	public static final String LABEL_SUBFLOW;	//　サブフロー
	public static final String LABEL_MAPPER_AND_FUNCLIB;	//　マッパー&関数ライブラリ
	public static final String LABEL_STREAM_TYPE;
	public static final String LABEL_VARIABLES;
	public static final String LABEL_EXTERNAL_VARIABLES;	//　共有変数
	public static final String LABEL_REQUEST_VARIABLES;
	public static final String LABEL_SESSION_VARIABLES;
	public static final String LABEL_APPLICATION_VARIABLES;
	public static final String LABEL_CONSTANTS;
	public static final String LABEL_KIND;
	/**
	 * Keys r259 to r271. The exvar status and action labels take r259 to r270 in the order
	 * declared, and LABEL_EDITING ends the run at r271.
	 */
	public static final String LABEL_CHECK_EXVAR_STATUS;
	public static final String LABEL_DO_NOTHING;
	public static final String LABEL_EXVAR_CHECK_NOW;
	public static final String LABEL_EXVAR_CHECK_UPDATE;
	public static final String LABEL_EXVAR_UPDATE_ACTION;
	public static final String LABEL_EXVAR_SYNCHRONIZED;
	public static final String LABEL_EXVAR_EXECUTABLE;
	public static final String LABEL_EXVAR_SAVE_REQUIRED;
	public static final String LABEL_EXVAR_CHANGE_REQUIRED;
	public static final String LABEL_EXVAR_CHECK_STATUS;
	public static final String LABEL_EXVAR_OPEN_SELECTED;
	public static final String LABEL_EXVAR_UPDATE_CHECKED;
	public static final String LABEL_EDITING;
	/**
	 * Keys r272 to r281, from LABEL_LINK through LABEL_TEMPLATE. Created time and last modified
	 * read r274 and r275. These are label texts only; this class holds no times or dates.
	 */
	public static final String LABEL_LINK;
	public static final String LABEL_FRAME_INFO;
	public static final String LABEL_CREATED_TIME;
	public static final String LABEL_LAST_MODIFIED;
	public static final String LABEL_FIELD;
	public static final String LABEL_PALETTE;
	public static final String LABEL_CONNECTOR;	//　接続
	public static final String LABEL_START_TAB;	//　呼び出し
	public static final String LABEL_EXEC;
	public static final String LABEL_TEMPLATE;
	/**
	 * Keys r282 to r287 for the six EXEC_MODE_ fields, in the order NORMAL, DEBUG, PROFILE, TRACE,
	 * BREAKABLE, HIGH. Only the key links a field to its text, and the field name is never looked
	 * up. Renaming a field here needs no bundle change, but renumbering a key does.
	 */
	public static final String EXEC_MODE_NORMAL;
	public static final String EXEC_MODE_DEBUG;
	public static final String EXEC_MODE_PROFILE;
	public static final String EXEC_MODE_TRACE;
	public static final String EXEC_MODE_BREAKABLE;
	public static final String EXEC_MODE_HIGH;	//　高度な実行モード
	/**
	 * Keys r288 to r295, from LABEL_NEW through LABEL_RENAME. The register/deregister delete pair
	 * reads r290 and r291, directly after LABEL_DELETE at r289.
	 */
	public static final String LABEL_NEW;
	public static final String LABEL_DELETE;
	public static final String LABEL_REGISTER_DELETE;
	public static final String LABEL_DEREGISTER_DELETE;
	public static final String LABEL_UNDO;
	public static final String LABEL_REGISTER;
	public static final String LABEL_CLOSE;
	public static final String LABEL_RENAME;
	/**
	 * Keys r296 to r304, the log setting run from LABEL_LOGSETTING through LABEL_LOG_INHERIT. The
	 * output level, output on/off and output message labels read r300, r301 and r302 in that
	 * order.
	 */
	public static final String LABEL_LOGSETTING;
	public static final String LABEL_LOGSETTING_NAME;	//　ログ設定名
	public static final String LABEL_SUBCATEGORY;	//　サブカテゴリ
	public static final String LABEL_LOGLEVEL;	//　ログレベル
	public static final String LABEL_OUTPUT_LOGLEVEL;	//　出力ログレベル
	public static final String LABEL_OUTPUT_ENABLED;	//　出力ON/OFF
	public static final String LABEL_OUTPUT_MESSAGE;	//　出力メッセージ
	public static final String LABEL_DELETE_LOG;
	public static final String LABEL_LOG_INHERIT;
	/**
	 * Keys r305 to r315. TIME_HOUR, TIME_MIN and TIME_SEC read r311 to r313. LABEL_HOUR, LABEL_MIN
	 * and LABEL_SEC further down read r334 to r336. These are two independent triples, and a
	 * locale may word them differently.
	 */
	public static final String LABEL_MACRO_PALETTE;
	public static final String LABEL_EDIT_MACRO;
	public static final String LABEL_CATEGORY;
	public static final String LABEL_EDIT_SYSTEM_VARIABLES;
	public static final String LABEL_IMPORT;
	public static final String LABEL_EXPORT;
	public static final String TIME_HOUR;
	public static final String TIME_MIN;
	public static final String TIME_SEC;
	public static final String LABEL_NAME;
	public static final String LABEL_PROJECT_OR_SCENARIO;	//　プロジェクトorシナリオ
	/**
	 * Keys r316 to r321: three SOAP labels, then the TARGET_ fields ALL, FLOW and SCENARIO at
	 * r319, r320 and r321.
	 */
	public static final String LABEL_SOAP_ENDPOINT;
	public static final String LABEL_SOAP_OPERATION;
	public static final String LABEL_SOAP_TARGETOBJECTURI;
	public static final String TARGET_ALL;
	public static final String TARGET_FLOW;
	public static final String TARGET_SCENARIO;
	/**
	 * Keys r322 to r346, from LABEL_CONNECTION_NAME through LABEL_END. The mail and polling labels
	 * take r328 to r333. The pause, resume and end labels at r344 to r346 close the run.
	 */
	public static final String LABEL_CONNECTION_NAME;	//　接続先名
	public static final String LABEL_CONNECTION_TYPE;	//　接続タイプ
	public static final String LABEL_INTERVAL;
	public static final String LABEL_MAIN_FLOW;	//　メインフロー
	public static final String LABEL_ATTACHMENT_FLOW;	//　起動選択
	public static final String LABEL_INPUT_STREAM_TYPE;	//　入力ストリームの種類
	public static final String LABEL_MAIL_DIRECTORY;
	public static final String LABEL_ERROR_DIRECTORY;	//　エラーメール退避先
	public static final String LABEL_DELETE_CONDITION;
	public static final String LABEL_INPROCESS_ACTION;
	public static final String LABEL_TRANSACTION;
	public static final String LABEL_ERROR_MAIL_COUNT;	//　最大エラー件数
	public static final String LABEL_HOUR;
	public static final String LABEL_MIN;
	public static final String LABEL_SEC;
	public static final String LABEL_HOLIDAY_ACTION;
	public static final String LABEL_HOLIDAY_SETTING;
	public static final String LABEL_EXEC_COUNT;
	public static final String LABEL_LAST_EXEC;
	public static final String LABEL_STATUS;
	public static final String LABEL_REFERENCE;
	public static final String LABEL_SET;
	public static final String LABEL_PAUSE;	//　保留中にする
	public static final String LABEL_RESUME;	//　開始する
	public static final String LABEL_END;	//　終了する
	/**
	 * Keys r347 to r360. The two HOLIDAY_ choices and the before/after pair take r347 to r350. The
	 * MAIL_DELETE_ entries take r351 to r354. The RETURNVALUE prefix and suffix are two
	 * consecutive keys, r352 and r353, and each locale file supplies both separately.
	 */
	public static final String HOLIDAY_CANCEL;
	public static final String HOLIDAY_DO;
	public static final String HOLIDAY_BEFORE;	//　の直前
	public static final String HOLIDAY_AFTER;	//　の直後
	public static final String MAIL_DELETE_NORMALEND;	//　正常終了時のみ削除
	public static final String MAIL_DELETE_RETURNVALUE_PREFIX;
	public static final String MAIL_DELETE_RETURNVALUE_SUFFIX;	//　の時だけ削除
	public static final String MAIL_DELETE_NONE;	//　削除しない
	public static final String POLLING_INPROCESS_SKIP;	//　スキップする
	public static final String POLLING_INPROCESS_WAIT;	//　待機して実行する
	public static final String MAILACTION_TRANSACTION;	//　複数メールを一括で処理する
	public static final String OVERWRITE_ALL;	//　すべて上書き
	public static final String ALL;	//　すべて
	public static final String FILE_COPY_SUFFIX;	//　のコピー
	/**
	 * Keys r361 to r367. The three OUTPUT_ choices follow OUTPUT_STREAM at r361 in the order NONE,
	 * LOCAL, SERVER (r362 to r364). The three DEBUG_ options follow at r365 to r367.
	 */
	public static final String OUTPUT_STREAM;
	public static final String OUTPUT_NONE;	//　なし
	public static final String OUTPUT_LOCAL;	//　ローカルファイルに出力
	public static final String OUTPUT_SERVER;	//　サーバのファイルに出力
	public static final String DEBUG_START_SUSPEND;	//　スレッド開始時に中断する
	public static final String DEBUG_EXCEPTION_BREAK;	//　例外発生時に中断する
	public static final String DEBUG_RESERVE;	//　予約中中断する
	/**
	 * Keys r368 to r381. LABEL_NONE, LABEL_NONE2 and LABEL_EMPTY_STRING read r376, r377 and r378.
	 * The three are kept apart, so each locale controls all three texts separately. NORMAL_END,
	 * ABNORMAL_END and START_EXECUTE close the run.
	 */
	public static final String LABEL_RETURN_VALUE;
	public static final String LABEL_INPUT_INFO;
	public static final String LABEL_EXEC_RESULT;
	public static final String LABEL_INPUT_STREAM;
	public static final String LABEL_ARGUMENT;
	public static final String LABEL_CLEAR;
	public static final String LABEL_SET_BY_FILE;
	public static final String LABEL_SET_DIRECT;
	public static final String LABEL_NONE;
	public static final String LABEL_NONE2;	// なし(英語表記)
	public static final String LABEL_EMPTY_STRING;	// "" (半角ダブルクォーテーションで囲まれた空文字)
	public static final String NORMAL_END;
	public static final String ABNORMAL_END;
	public static final String START_EXECUTE;
	/**
	 * Keys r382 to r393, from LABEL_INDENT_XML through POPUPMENU_COPY_STREAMDEFINITION. The three
	 * sort entries for input, output and parameter read r389 to r391.
	 */
	public static final String LABEL_INDENT_XML;
	public static final String NEW_EXTERNAL_VARIABLES;	//　 共有変数の設定
	public static final String EDIT_APPLICATION_VARIABLES;
	public static final String LABEL_VISIBLE;	//　表示
	public static final String LABEL_EDIT;	//　編集
	public static final String LABEL_SELECT;	//　選択
	public static final String LABEL_VERSION_STATUS;
	public static final String POPUPMENU_SORT_INPUT;
	public static final String POPUPMENU_SORT_OUTPUT;
	public static final String POPUPMENU_SORT_PARAMETER;
	public static final String POPUPMENU_RETURN_FLOW;
	public static final String POPUPMENU_COPY_STREAMDEFINITION;
	/**
	 * Keys r394 to r402, the search and replace labels. LABEL_SEARCH_RESULT_COUNT and
	 * LABEL_SEARCH_RESULT_ZERO read r396 and r397. This class inserts no numbers into either; they
	 * are stored exactly as the bundle gives them.
	 */
	public static final String LABEL_SEARCH;
	public static final String LABEL_SEARCH_AGAIN;
	public static final String LABEL_SEARCH_RESULT_COUNT;
	public static final String LABEL_SEARCH_RESULT_ZERO;
	public static final String LABEL_REPLACE_ALL;
	public static final String LABEL_REPLACE_STRING;
	public static final String LABEL_REPLACE_NOT_FOUND;
	public static final String LABEL_REPLACE_NOT_ALLOWED;
	public static final String LABEL_REPLACE_NEXT;
	/**
	 * Keys r403 to r417. The range choices take r405 to r411 in the order declared, and the six
	 * OPTION_ fields take r412 to r417.
	 */
	public static final String SEARCH_STRING;	// 検索文字列
	public static final String SEARCH_RANGE;	//　検索範囲
	public static final String RANGE_FLOW;	//　対象フロー
	public static final String RANGE_PROJECT;	//　対象プロジェクト
	public static final String RANGE_ALL_PROJECT;	//　すべてのプロジェクト
	public static final String RANGE_FUNCTION;	//　対象関数定義
	public static final String RANGE_FUNCLIB;	//　対象ライブラリ
	public static final String RANGE_ALL_FUNCLIB;	//　すべてのライブラリ	
	public static final String RANGE_ALL_BOTH;	//　すべてのプロジェクトとライブラリ
	public static final String OPTION_REGEXP;	//　正規表現
	public static final String OPTION_DESCRIPTION;	//　注釈
	public static final String OPTION_CASESENSITIVE;	//　大文字と小文字を区別する
	public static final String OPTION_LOGICALOP;	//　論理演算
	public static final String OPTION_DOTALL;	//　改行に対する処理を変更
	public static final String OPTION_POWERSEARCH;	//　わずかな検索（大文字と小文字を区別しない、などの細かい条件指定ができる）
	/**
	 * Keys r418 to r426, from SEARCH_TARGET through LABEL_OBJECT. The blank line after this run
	 * splits only the declarations. In the static block, r426 is followed directly by r427.
	 */
	public static final String SEARCH_TARGET;	// 検索対象
	public static final String LIMIT_TYPE;	// 検索の範囲
	public static final String LIMIT_PROPERTY;	// プロパティの指定
	public static final String LABEL_COMPONENT;	// コンポーネント名
	public static final String LABEL_FUNCTION;	// ファンクション名
	public static final String LABEL_PROPERTY;	// プロパティ
	public static final String LABEL_VALUE;	// プロパティ値
	public static final String LABEL_COMPONENT_OR_FUNCTION;	// コンポーネント/ファンクション名
	public static final String LABEL_OBJECT;
	
	/**
	 * Keys r427 to r446. CATEGORY_EXCEPTION takes r427, right after LABEL_OBJECT at r426. The
	 * blank lines in this list show no gaps in the key numbering, so a maintainer counting keys
	 * should count fields, not lines.
	 */
	public static final String CATEGORY_EXCEPTION;	//　例外
	public static final String LABEL_BASIC;	//　基本
	public static final String LABEL_COPY;
	public static final String LABEL_CUT;
	public static final String LABEL_PASTE;
	public static final String LABEL_SELECT_ALL;
	public static final String LABEL_CLEAR_ALL;
	public static final String LABEL_CLONE;
	public static final String LABEL_SHOW_COMPILE_LOG;	//　配置されているコンポーネントの、現在のコンパイル状況
	public static final String LABEL_SAVE_IMAGE;	//　イメージファイルの保存
	public static final String LABEL_VARIABLE_NAVI;	//　変数ナビゲータ
	public static final String LABEL_SPEC_OUTPUT;	//　スペックの出力
	public static final String LABEL_OUTPUT_DIRECTORY;
	public static final String LABEL_SPEC_TITLE;	//　スペックの出力
	public static final String LABEL_SPEC;
	public static final String LABEL_OPTION;
	public static final String LABEL_SPEC_SEARCHREF;
	public static final String LABEL_SPEC_STATISTICS;	//　統計情報
	public static final String LABEL_SPEC_HISTORY;	//　更新履歴
	public static final String LABEL_PRINT_PAGE;

	/**
	 * Keys r447 to r491, the longest unbroken run. The three exception-handler labels take r447 to
	 * r449. The settings-page labels continue through LABEL_TREE_SELECT_BY_DOUBLECLICK at r491,
	 * covering grid, link, font, compile, backup, network, proxy and workspace entries in the
	 * order declared.
	 */
	public static final String LABEL_EXCEPTION_HANDLER_IGNORE;	//　例外を無視して続行
	public static final String LABEL_EXCEPTION_HANDLER_END_REQUEST;	//　エラーを表示してリクエスト終了
	public static final String LABEL_EXCEPTION_HANDLER_END_FLOW;	//　リクエストを終了せずフロー終了
	public static final String LABEL_CONFIGURATION;	//　設定	
	public static final String LABEL_EDIT_AND_VIEW;	//　編集と表示		
	public static final String LABEL_COMMON;	//　共通		
	public static final String LABEL_GRID;	// 　グリッドの表示
	public static final String LABEL_DISPLAY_GRID;
	public static final String LABEL_GRID_WIDTH;
	public static final String LABEL_COLOR;
	public static final String LABEL_ADJUST_OBJECT;	//　位置補正
	public static final String LABEL_ADJUST_DESC;	//　注釈補正
	public static final String LABEL_LINK_DEFAULT;
	public static final String LABEL_FLOW_AUTOLINK_ENABLED;	//　コンポーネント取込時に、静的マッピングを実行する
	public static final String LABEL_FLOW_AUTOLINK_EMPTY_ONLY;	//　空のコンポーネントのみ、静的マッピングを実行する
	public static final String LABEL_FONT;	//　フォント
	public static final String LABEL_INSPECTOR;
	public static final String LABEL_WHOLE;	//　全体
	public static final String LABEL_COMPILE_AND_EXECUTE;	//　コンパイル&実行
	public static final String LABEL_SAVE_ON_EXECUTE;	//　実行時に自動保存を行う
	public static final String LABEL_SAVE_ON_TRIGGER;	//　スケジュール実行時に自動保存を行う
	public static final String LABEL_COMPILE_ON_SAVE;	//　すべてのフロー・関数を保存時にコンパイルする
	public static final String LABEL_SAVE_ALL_ON_EXECUTE;	//　実行時/コンパイル時にリソースを保存する
	/**
	 * Within the run above, the backup labels take r470 to r474 and LABEL_LOCALHISTORY_SIZE takes
	 * r475. The network and proxy labels then follow from r476 to r484, ending with LABEL_USERNAME
	 * at r483 and LABEL_PASSWORD at r484. Like every field in this class, these two hold only
	 * label text from the bundle.
	 */
	public static final String LABEL_BACKUP;	//　バックアップ
	public static final String LABEL_BACKUP_ENABLED;	//　サーバ保存時にバックアップファイルを作成する
	public static final String LABEL_BACKUP_CONFIRM;	//　実行前にバックアップファイルの復元・削除を確認する
	public static final String LABEL_BACKUP_COUNT;	//　バックアップの世代数
	public static final String LABEL_BACKUP_CLEAR;	//　過去のバックアップを削除する
	public static final String LABEL_LOCALHISTORY_SIZE;	//　ローカルヒストリーの保存数
	public static final String LABEL_NETWORK;	//　ネットワーク
	public static final String LABEL_PROXY_SETTING;	//　プロキシ設定
	public static final String LABEL_USE_PROXY;	//　プロキシを使用する
	public static final String LABEL_USE_SAME_PROXY;	//　スタジオと同じプロキシを使用する
	public static final String LABEL_USE_PROXY_WITH_FLOWSERVICE;	//　フローサービスと同じプロキシを使用する
	public static final String LABEL_HOST;	//　ホスト
	public static final String LABEL_REALM;	//　レルム
	public static final String LABEL_USERNAME;	//　ユーザ名
	public static final String LABEL_PASSWORD;	//　パスワード
	public static final String LABEL_WORKSPACE_TYPE;	//　ワークスペース
	public static final String LABEL_WORKSPACE_DESCRIPTION;	//　（タブ、スペックシートなどワークスペースに関する設定）
	public static final String LABEL_TDI;	//　TDI
	public static final String LABEL_MDI;	//　MDI
	public static final String LABEL_UNDO_SIZE;	//　アンドゥの保存回数
	public static final String LABEL_MESSAGE_SIZE;	//　出力保存数
	public static final String LABEL_TREE_SELECT_BY_DOUBLECLICK;	//　ツリーをダブルクリックでフロー・関数を開く（シングルクリックでも選択状態になります。）
	/**
	 * Keys r492 to r519, from LABEL_SERVER_SETTING through LABEL_ENABLE_FILEFILTER.
	 * LABEL_APP_SETTING_CONFIRM at r501 has a multi-line note. A properties file writes such text
	 * as one entry, and getString returns it as a single String including any line breaks it
	 * holds.
	 */
	public static final String LABEL_SERVER_SETTING;
	public static final String LABEL_PORT;	//　ポート番号
	public static final String LABEL_FSMC_PORT;	//　FSMCポート番号
	public static final String LABEL_APP_SETTING_EXECUTE;	//　実行設定
	public static final String LABEL_SELECT_INIT_PARTS;	//　初期化するパーツ
	public static final String LABEL_APP_INIT_COMPONENT;	//　利用コンポーネント
	public static final String LABEL_APP_INIT_CONFIG;	//　設定
	public static final String LABEL_DISPLAY_LANGUAGE;	//　表示言語の変更
	public static final String LABEL_LANGUAGE_CHANGE;	//　表示言語を変更します
	public static final String LABEL_APP_SETTING_CONFIRM;	//　表示言語を変更すると可能な限り現在開いているフローやプロジェクトなどの一部分を閉じます。\nそれでも、閉じられない場合は保留中になり、再始動すると表示言語が反映されます。
	public static final String LABEL_APP_SETTING_RUNNING;	//　でのフロー実行中は変更できません
	public static final String LABEL_CANT_CLOSE_APP;	//　アプリケーションを終了することはできません。
	public static final String LABEL_FLOW_SHUTIN;	//　繋がっていないコンポーネントを詰める
	public static final String LABEL_FLOW_CLOSE_MAPPER;	//　マッパー、関数ライブラリ
	public static final String LABEL_FLOW_CLOSE_PROJECT;	//　プロジェクト関連リソース
	public static final String LABEL_MAPPER_BOLD;	//　IO名を太字にします。
	public static final String LABEL_FUNC_CLOSE_LIB;	//　関数ライブラリ
	public static final String LABEL_DEFAULT_LINK_TYPE;
	public static final String LABEL_SELECTION_LINK_NUMBER;	//　リンク線の端点に連番を付ける
	public static final String LABEL_DELETE_WITH_RESTORE_LINK;	//　配置ごと削除するときに元の接続線を復元する
	public static final String LABEL_DESCRIPTION_SETTING;	//　注釈
	public static final String LABEL_STREAM_PASSTHROUGH_ONLY;	//　ストリーム準拠変数のみ表示する
	public static final String LABEL_OPEN_BINDER_CHILD;	//　ダブルクリックで子プロセス/子マッパー/サブフローを開きます。
	public static final String LABEL_PROPERTY_FONT;
	public static final String LABEL_FILEPANE;	//　ファイルペイン
	public static final String LABEL_FILEPANE_INCLUDE_PATTERN;
	public static final String LABEL_FILEPANE_EXCLUDE_PATTERN;
	public static final String LABEL_ENABLE_FILEFILTER;	//　フィルタのON/OFF
	/**
	 * Keys r520 to r532. The nine SQL_ entries take r520 to r528. The two DESC_ entries follow at
	 * r529 and r530, then the table selection labels at r531 and r532.
	 */
	public static final String SQL_ADD_FIELDS;
	public static final String SQL_ADD_ALL_FIELDS;
	public static final String SQL_ADD_TABLE_BY_LIST;
	public static final String SQL_ADD_TABLE_BY_NAME;
	public static final String SQL_REMOVE_TABLE;
	public static final String SQL_RELATION_TYPE;
	public static final String SQL_REMOVE_RELATION;
	public static final String SQL_REFRESH_TABLE;
	public static final String SQL_ADD_SCHEMA;
	public static final String DESC_SELECT_CONNECTION;
	public static final String DESC_SELECT_TABLE;
	public static final String LABEL_TABLE_AND_FIELDS_SETTING;
	public static final String LABEL_SELECT_TABLE;
	
	/**
	 * Keys r533 to r546. The DEBUGGER_ actions take r533 to r541 and the four DEBUGGER_STATE_
	 * texts take r542 to r545. LABEL_NO_SETTING at r546 closes the run, just before the blank line
	 * above the mapper entries.
	 */
	public static final String DEBUGGER_SUSPEND;
	public static final String DEBUGGER_RESUME;
	public static final String DEBUGGER_STOP;
	public static final String DEBUGGER_STEP_IN;
	public static final String DEBUGGER_STEP_OUT;
	public static final String DEBUGGER_STEP_OVER;
	public static final String DEBUGGER_RUNUP_HERE;
	public static final String DEBUGGER_BREAKPOINT;
	public static final String DEBUGGER_GET_ALL_STREAM;
	public static final String DEBUGGER_STATE_RUNNING;
	public static final String DEBUGGER_STATE_SUSPEND;
	public static final String DEBUGGER_STATE_QUEUE;
	public static final String DEBUGGER_STATE_WAIT;
	public static final String LABEL_NO_SETTING;
	/**
	 * Keys r547 to r558. The five MAPPER_MATCHING_ entries take r547 to r551, and the seven XPATH_
	 * entries follow at r552 to r558.
	 */
	public static final String MAPPER_MATCHING_METHOD;
	public static final String MAPPER_MATCHING_SEQUENCE;
	public static final String MAPPER_MATCHING_SPACE;
	public static final String MAPPER_MATCHING_NAME;
	public static final String MAPPER_MATCHING_SELECTED;
	public static final String XPATH_SAVE_SAMPLE;
	public static final String XPATH_LOAD_SAMPLE;
	public static final String XPATH_SELECTED_PATH;
	public static final String XPATH_TARGET_PATH;
	public static final String XPATH_COPY_SELECTED;
	public static final String XPATH_SELECTED_VALUE;
	public static final String XPATH_ADD_PARAM;
	/**
	 * Keys r559 to r566. WSDL_IMPORT at r566 comes after the two stream format labels (r564,
	 * r565), not next to the other WSDL_ entries. This is one more case where the name prefix and
	 * the key order do not line up.
	 */
	public static final String WSDL_SERVICE_LIST;
	public static final String WSDL_PORT_LIST;
	public static final String WSDL_OPERATION_LIST;
	public static final String WSDL_PARSE_RESULT;
	public static final String WSDL_OPERATION_DETAIL;
	public static final String INPUT_STREAM_FORMAT;
	public static final String OUTPUT_STREAM_FORMAT;
	public static final String WSDL_IMPORT;
	/**
	 * Keys r567 to r574, the eight TOOLTIP_ fields. Four relate to files and directories and four
	 * to connections. Their declaration order is the only thing that ties each one to its key.
	 */
	public static final String TOOLTIP_NEWFILE;
	public static final String TOOLTIP_MKDIR;
	public static final String TOOLTIP_UPDIR;
	public static final String TOOLTIP_REFRESH;
	public static final String TOOLTIP_NEW_CONNECTION;
	public static final String TOOLTIP_REGISTER_CONNECTION;
	public static final String TOOLTIP_CANCEL_CONNECTION;
	public static final String TOOLTIP_TEST_CONNECTION;
	/**
	 * Keys r575 to r591, from LABEL_INOUT through LABEL_MAPPING. The property-definition labels
	 * run from LABEL_PROPERTY_NAME at r583 to LABEL_ADVANCED_SETTING at r590.
	 */
	public static final String LABEL_INOUT;
	public static final String LABEL_MIN_INPUT;
	public static final String LABEL_MAX_INPUT;
	public static final String LABEL_OUTPUT;
	public static final String LABEL_FUNCTION_VARIABLES;
	public static final String LABEL_ALLOW_INVOKE;
	public static final String LABEL_LINK_COUNT;
	public static final String LABEL_STREAM_FIELD;
	public static final String LABEL_PROPERTY_NAME;
	public static final String LABEL_PROPERTY_TYPE;
	public static final String LABEL_DISPLAY_NAME;
	public static final String LABEL_PROPERTY_EDITOR;
	public static final String LABEL_DEFAULT_VALUE;
	public static final String LABEL_REQUIRED;
	public static final String LABEL_TOOLTIP;
	public static final String LABEL_ADVANCED_SETTING;
	public static final String LABEL_MAPPING;
	/**
	 * Keys r592 to r607, the sixteen MAPPING_ fields from MAPPING_STREAM_DATA through
	 * MAPPING_EXCEPTION_STRING. MAPPING_EXTERNAL_VAR takes r601.
	 */
	public static final String MAPPING_STREAM_DATA;
	public static final String MAPPING_FIELD;
	public static final String MAPPING_RECORD_COUNT;
	public static final String MAPPING_RECORD_NO;
	public static final String MAPPING_STREAM_VAR;
	public static final String MAPPING_COMPONENT_PROPERTY;
	public static final String MAPPING_FLOW_VAR;
	public static final String MAPPING_MAPPER_VAR;
	public static final String MAPPING_SYSTEM_VAR;
	public static final String MAPPING_EXTERNAL_VAR;	// 共有変数
	public static final String MAPPING_LOG;
	public static final String MAPPING_PROPERTY;
	public static final String MAPPING_INPUT;
	public static final String MAPPING_OUTPUT;
	public static final String MAPPING_EXEC_COUNT;
	public static final String MAPPING_EXCEPTION_STRING;
	/**
	 * Keys r608 to r617, the ten TITLE_ fields from TITLE_PALETTE through TITLE_SEARCH_RESULT.
	 * TITLE_MODIFIED, TITLE_REPORT and TITLE_DIFF_LIST lie elsewhere (r194, r720, r721), so the
	 * TITLE_ prefix spans several parts of the bundle.
	 */
	public static final String TITLE_PALETTE;
	public static final String TITLE_TREE;
	public static final String TITLE_FILE;
	public static final String TITLE_INSPECTOR;
	public static final String TITLE_STREAM;
	public static final String TITLE_VARIABLES;
	public static final String TITLE_MESSAGE;
	public static final String TITLE_CONNECTION;
	public static final String TITLE_DEBUGGER;
	public static final String TITLE_SEARCH_RESULT;
	/**
	 * Keys r618 to r623, three pairs in the order true/false, exist/not exist, enable/disable.
	 * These are display strings from the bundle, not Java booleans, and nothing in this class
	 * parses or compares them.
	 */
	public static final String BOOLEAN_TRUE;
	public static final String BOOLEAN_FALSE;
	public static final String BOOLEAN_EXIST;
	public static final String BOOLEAN_NOT_EXIST;
	public static final String BOOLEAN_ENABLE;
	public static final String BOOLEAN_DISABLE;
	/**
	 * Keys r624 to r641, the eighteen PROFILE_ fields. The names and times take r624 to r635, and
	 * the phase labels from PROFILE_INIT to PROFILE_ENDFLOW take r636 to r641.
	 */
	public static final String PROFILE_PROJECT_NAME;
	public static final String PROFILE_FLOW_NAME;
	public static final String PROFILE_COMPONENT_NAME;
	public static final String PROFILE_TIMESTAMP;
	public static final String PROFILE_TIME;
	public static final String PROFILE_COUNT;
	public static final String PROFILE_MIN;
	public static final String PROFILE_MAX;
	public static final String PROFILE_SUM;
	public static final String PROFILE_LOOP_NOTHING;
	public static final String PROFILE_TERM_TIME;
	public static final String PROFILE_TOTAL_TIME;
	public static final String PROFILE_INIT;
	public static final String PROFILE_EXECUTE;
	public static final String PROFILE_LOOP;
	public static final String PROFILE_COMMIT;
	public static final String PROFILE_ROLLBACK;
	public static final String PROFILE_ENDFLOW;
	
	/**
	 * Key r642, a field standing alone between blank lines. It still takes the next number in
	 * sequence, right after PROFILE_ENDFLOW at r641.
	 */
	public static final String CONVERT_FINISHED;
	
	/**
	 * Keys r643 to r647 for the five REGEX_LABEL_ fields. Their text comes from the bundle and is
	 * never compiled or used as a pattern inside this class.
	 */
	public static final String REGEX_LABEL_REGEX;
	public static final String REGEX_LABEL_INPUT;
	public static final String REGEX_LABEL_RESULT;
	public static final String REGEX_LABEL_EDIT;
	public static final String REGEX_LABEL_OTHER_PROPERTY;
	
// バージョン管理機能
	public static final String LABEL_HOME;
	/**
	 * The block under the version-control header starts with LABEL_HOME at r648, declared just
	 * above. It runs on to LABEL_TEXT_DIFF at r745. The header comments in this list have no
	 * counterpart in the static block, where the assignments form one continuous list.
	 */
	public static final String LABEL_VERSION_CONTROL;
	public static final String LABEL_ADD;						// 追加
	public static final String LABEL_REVERT;					// 最新版に戻す
	public static final String LABEL_COMMIT;					// バージョンの登録
	public static final String LABEL_CLEANUP;					// クリーンアップ
	public static final String LABEL_UPDATE;					// 最新の状態に更新
	public static final String LABEL_REVISION;					// バージョン
	public static final String LABEL_UPDATE_HEAD;				// 最新のバージョンに更新
	public static final String LABEL_DISPLAY_LOG;				// ログの表示
	public static final String LABEL_COPY_PATH;
	public static final String LABEL_ACTION;					// 処理
	public static final String LABEL_MESSAGE;					// メッセージ
	public static final String LABEL_DATE;						// 日付
	public static final String LABEL_AUTHOR;					// 作者
	public static final String LABEL_MODIFIED;					// 変更された
	public static final String LABEL_NOT_MODIFIED;				// 変更されていない
	public static final String LABEL_REPLACE;
	public static final String LABEL_REPLACED;					// 置き換え済み
	public static final String LABEL_FROM;
	public static final String LABEL_TO;
	public static final String LABEL_FILTER;					// 抽出
	public static final String LABEL_HIDE_UNRELATED;			// 関係のないアクションは非表示
	public static final String LABEL_STOP_ON_COPY;				// コピーやブランチ時に履歴を辿らない
	public static final String LABEL_LIMIT;						// 表示上限
	public static final String LABEL_VC_LOGINFO;				// ログ情報
	public static final String LABEL_HEAD_REVISION;				// 最新
	public static final String LABEL_UPDATE_RECURSIVE;			// 再帰的
	public static final String LABEL_OMIT_EXTERNALS;			// 外部ファイルは取り込まない
	public static final String LABEL_UPDATE_TO_REVISION;		// バージョン指定
	/**
	 * Keys r678 to r683, the lock labels from LABEL_LOCK through LABEL_KEEP_LOCK. They are
	 * followed by the change-check and remote-status entries at r684 to r686.
	 */
	public static final String LABEL_LOCK;						// ロック
	public static final String LABEL_LOCK_NEEDS;				// 強制ロックが必要なファイル
	public static final String LABEL_GET_LOCK;					// ロックの取得
	public static final String LABEL_RELEASE_LOCK;				// ロックの解除
	public static final String LABEL_STEAL_LOCK;				// ロックの奪取
	public static final String LABEL_KEEP_LOCK;					// バージョンの登録時にロックを維持
	public static final String LABEL_CHECK_CHANGES;				// 変更の確認
	public static final String LABEL_REMOTE_STATUS;
	public static final String LABEL_LOCK_COMMENT;
	public static final String LABEL_SHOW_UNVERSIONED;			// バージョン管理されていないファイルも表示する
	public static final String LABEL_SHOW_UNMODIFIED;			// 変更されていないファイルも表示する
	public static final String LABEL_SHOW_IGNORED;				// バージョン管理対象外のファイルも表示する
	public static final String LABEL_CHECK_REPOSITORY;			// リポジトリの最新バージョンを調べる
	/**
	 * Keys r691 to r699, the nine status labels from LABEL_NORMAL to LABEL_IGNORED. Nothing in
	 * this class maps a status value to one of these strings; each is just text stored under its
	 * key.
	 */
	public static final String LABEL_NORMAL;					// 通常
	public static final String LABEL_CONFLICTED;				// 競合
	public static final String LABEL_MERGED;					// マージ済
	public static final String LABEL_RESOLVED;					// 解決済
	public static final String LABEL_OBSTRUCTED;				// エラー
	public static final String LABEL_MISSING;					// 欠損
	public static final String LABEL_UNVERSIONED;				// 未登録
	public static final String LABEL_UNKNOWN;					// 不明
	public static final String LABEL_IGNORED;					// 対象外
	public static final String LABEL_CHANGE_COUNT;				// 変更数
	public static final String LABEL_CHANGE_RANGE;				// 変更範囲
	public static final String LABEL_ADD_IGNORE_LIST;			// 登録対象から除外するファイルのリストを編集
	public static final String LABEL_REMOVE_IGNORE_LIST;		// 登録除外を解除
	public static final String LABEL_EDIT_IGNORE_PATTERN;		// 除外ファイルのパターン
	/**
	 * Key r705. The Subversion name appears only in the note, not in any code here, so this field
	 * is as plain as the others.
	 */
	public static final String LABEL_EDIT_SVN_PROPERTY;			// Subversionプロパティー
	public static final String DESC_EDIT_IGNORE_PATTERN;		// ファイル名。完全一致させたい場合は"/"で始めてください。
	/**
	 * Keys r707 to r719. DIFFAPP_NAME starts the diff and compare run, and LABEL_NO_COUNTER_PART
	 * ends it. LABEL_EXTERNAL_DIFF_COMMAND at r712 is a label only: this class runs no command.
	 */
	public static final String DIFFAPP_NAME;					// 外部差分アプリ
	public static final String LABEL_COMPARE;					// 比較
	public static final String LABEL_DIFF;						// 差分
	public static final String LABEL_PATTERN;					// パターン
	public static final String LABEL_COMMAND;					// コマンド
	public static final String LABEL_EXTERNAL_DIFF_COMMAND;		// 外部差分コマンドの編集
	public static final String LABEL_REVISION_DIFF;				// リビジョン指定による差分
	public static final String LABEL_WORKING_DIFF;				// ワーキングコピーとの差分
	public static final String LABEL_UPDATE_REVISION;			// 最新にする
	public static final String LABEL_REPLACE_REVISION;			// 指定のリビジョンに戻す
	public static final String LABEL_WORKING_BASE;				// ワーキングコピーと最初に登録された状態との差分
	public static final String LABEL_WORKING_COPY;				// ワーキングコピーとの差分
	public static final String LABEL_NO_COUNTER_PART;			// 対応するファイルはありません
	/**
	 * Keys r720 and r721, two TITLE_ fields placed inside the version-control block rather than
	 * with the other TITLE_ run at r608 to r617.
	 */
	public static final String TITLE_REPORT;					// バージョン情報
	public static final String TITLE_DIFF_LIST;					// 差分リスト
	/**
	 * Keys r722 to r737. The four side labels LEFT, RIGHT, TOP and BOTTOM take r722 to r725. The
	 * conflict labels run from LABEL_CONFLICT_OCCURED at r731 to LABEL_RESOLVE_LATER at r737.
	 */
	public static final String LABEL_LEFT;						// 左
	public static final String LABEL_RIGHT;						// 右
	public static final String LABEL_TOP;						// 上
	public static final String LABEL_BOTTOM;					// 下
	public static final String LABEL_SIZE;						// サイズ
	public static final String LABEL_LOCATION;					// 場所
	public static final String LABEL_ORDER;						// 順番
	public static final String LABEL_IGNORE_DESCRIPTION;		// 注釈
	public static final String LABEL_IGNORE_LOCATION;			// グリッド位置
	public static final String LABEL_CONFLICT_OCCURED;			// 競合が発生しました
	public static final String LABEL_RESOLVE_CONFLICT;			// 競合の解決
	public static final String LABEL_CONFLICT_OLD;				// 開始時
	public static final String LABEL_CONFLICT_MINE;				// あなたの変更
	public static final String LABEL_CONFLICT_NEW;				// リポジトリ
	public static final String LABEL_CONFLICT_NOW;				// 新しい状態
	public static final String LABEL_RESOLVE_LATER;				// 後で競合を解決
	/**
	 * Keys r738 to r745, the comparison-target labels and the output and text-diff options. This
	 * is the last run before the definition-management header.
	 */
	public static final String LABEL_DIFF_BASE;					// 比較：リポジトリの最新
	public static final String LABEL_DIFF_HEAD;					// 比較：ローカルの編集内容
	public static final String LABEL_DIFF_OTHER_PROJECT;		// 比較：プロジェクト
	public static final String LABEL_DIFF_OTHER_FLOW;			// 比較：フロー
	public static final String LABEL_DIFF_OTHER_FUNCTIONLIB;	// 比較：関数ライブラリ
	public static final String LABEL_DIFF_OTHER_FUNCTION;		// 比較：関数定義
	public static final String LABEL_OUTPUT_FILE;				// 比較結果を外部ファイルに出力
	public static final String LABEL_TEXT_DIFF;					// テキスト比較
	
// 定義管理   Applied-Definition
	public static final String DEFINITION_SET;								//定義セット
	/**
	 * The definition-management block begins with DEFINITION_SET at r746, declared just above, and
	 * continues here with NEW_DEFINITION_SET at r747. It runs to
	 * ASPECT_CONFIG_STREAMPANE_HOVER_CHECK at r783, then on through r804 after the blank line.
	 */
	public static final String NEW_DEFINITION_SET;							//定義セットの作成 
	public static final String EDIT_DEFINITION_SET;							//定義セットの編集
	public static final String DEFINITION_SET_NAME;							//定義セット名
	public static final String STREAM_DEFINITION_NAME;						//ストリームの定義名
	public static final String STREAM_DEFINITION;							//ストリームの定義
	public static final String DEFINITION_REVIEW;							//参照箇所
	public static final String DEFINITION_RELATION_TABLE;					//ストリーム定義 関連表
	public static final String NOT_FOUND_RELATED_DEFINITION;				//関連する定義なし
	public static final String NEW_STREAM_DEFINITION;						//ストリーム定義の作成
	public static final String NEW_STREAM_DEFINITION_SELECTION;				//ストリーム定義の作成_選択部分
	public static final String NEW_COMPONENT_DEFINITION;					//ストリーム定義の作成_配置コンポーネント
	public static final String NEW_FLOW_DEFINITION;							//ストリーム定義の作成_フロー本体
	public static final String NEW_FORMAT_FROM_SELECTION;					//フォーマット選択から作成
	/**
	 * Keys r760 to r768, nine STREAM_ names in the order CSV, RECORD, PARAMLIST, XML, TEXT, HTML,
	 * MIME, BIN, FIX. CREATE_DEFINITION_SET follows at r769.
	 */
	public static final String STREAM_CSV;
	public static final String STREAM_RECORD;
	public static final String STREAM_PARAMLIST;
	public static final String STREAM_XML;
	public static final String STREAM_TEXT;
	public static final String STREAM_HTML;
	public static final String STREAM_MIME;
	public static final String STREAM_BIN;	
	public static final String STREAM_FIX;	
	public static final String CREATE_DEFINITION_SET;							//定義セットの新規作成
	/**
	 * Keys r770 to r777, the four ERROR_ and four CONFIRM_ texts. All eight are plain strings, and
	 * this class shows none of them in a dialog.
	 */
	public static final String ERROR_FILE_NAME;									//「使えない文字があります」
	public static final String ERROR_NAME;										//「すでに定義されている名前が入っています」
	public static final String ERROR_FORMAT_NOT_SELECTED;						//「定義が選択されていません。フォーマットからストリーム定義を作成するには定義選択を行ってください」
	public static final String ERROR_FORMAT_HAS_RELATION;						//「すでに定義に関連づけられているフォーマットです。重複できません」
	public static final String CONFIRM_EDITING;									//「定義セットが編集状態です。ファイル選択を実施すると変更が消えてしまいます。編集を保存しますか？」
	public static final String CONFIRM_REVIEW_SAVE;								//「選択行の編集を保存しますか？」
	public static final String CONFIRM_REMOVE;									//「選択されたストリームの定義が使用されています」
	public static final String CONFIRM_CREATE;
	public static final String REFER_DEFINITION;								//「使用箇所を表示」	
	public static final String DELETE_DEFINITION;								//「ストリームの定義を削除」
	public static final String COPY_DEFINITION;									//「ストリームの定義をコピー」
	public static final String ADD_DEFINITION;
	public static final String CANT_UPDATE_STREAMPATH_STREAM;
	public static final String ASPECT_CONFIG_STREAMPANE_HOVER_CHECK;
	
	/**
	 * Keys r784 to r804, from ASPECT_CONFIG_STREAM_TYPE_ALL through LABEL_SYNC_DIALOG. The
	 * synchronization and discard entries take r786 to r801, then SELECT_NODE and the reference
	 * and dialog labels take r802 to r804.
	 */
	public static final String ASPECT_CONFIG_STREAM_TYPE_ALL;
	public static final String ASPECT_CONFIG_STREAM_TYPE_EACH;
	public static final String LABEL_RETURN;	
	public static final String LABEL_SYNCHRONIZE;								//同期
	public static final String LABEL_DISCARD_DEFINITION;
	public static final String SAVE_OPTION;
	public static final String NO_SYNC;
	public static final String SYNC_ALL_PROJECT;
	public static final String CANT_CHANGE_STREAM_DEF;
	public static final String CANT_SYNC_PROJECT;
	public static final String CANT_SYNC_FORMAT;
	public static final String CANT_DISCARD;	
	public static final String DONE_SYNC;
	public static final String DONE_DISCARD;
	public static final String REFER_STREAM;
	public static final String SKIP_SYNC_ITEM;
	public static final String CANT_USE_DEFINITION_SET;
	public static final String OPTION_SYNCHRONIZATION;
	public static final String SELECT_NODE;
	public static final String LABEL_REFERENCE_ITEMS;
	public static final String LABEL_SYNC_DIALOG;
	
//定義管理I/Oコンソール
	public static final String DEFSET_NOT_FOUND_DEFINITION;
	/**
	 * The I/O console block begins with DEFSET_NOT_FOUND_DEFINITION at r805, declared just above.
	 * The four DEFSET_STATUS_ fields take r806 to r809 and the two dialog options take r810 and
	 * r811.
	 */
	public static final String DEFSET_STATUS_LATEST;
	public static final String DEFSET_STATUS_OLD;
	public static final String DEFSET_STATUS_NOTFOUNDCOMPONENT;
	public static final String DEFSET_STATUS_UNKNOWN;
	public static final String DEFSET_DLG_OPT_REFRESH;
	public static final String DEFSET_DLG_OPT_COPY_REMEMBER;
	
//	マッピングシミュレート
	public static final String TITLE_SIMULATE_RESULT;
	/**
	 * The mapping-simulation block begins with TITLE_SIMULATE_RESULT at r812, declared just above.
	 * MENU_MAPPER_SIMULATE takes r813, and the run ends with INFO_NO_LIMIT_BYTE_LENGTH at r819.
	 */
	public static final String MENU_MAPPER_SIMULATE;
	public static final String ERROR_OVER_MAX_RECORD_NUMBER;
	public static final String LABEL_PAGE;
	public static final String LABEL_SAVE_FILE;
	public static final String LABEL_MAPPING_SIMULATE;
	public static final String INFO_SELECTION_RECORD;
	public static final String INFO_NO_LIMIT_BYTE_LENGTH;

// コンバータ
	public static final String CONVERTER_TITLE;
	/**
	 * The converter block begins with CONVERTER_TITLE at r820, declared just above. The two
	 * directory labels read r821 and r822.
	 */
	public static final String CONVERT_TARGET_DIRECTORY;
	public static final String CONVERT_DESTINATION_DIRECTORY;
	
	/**
	 * Keys r823 to r826, the last four keys. The three *_URL fields are filled from the bundle
	 * like any label, and nothing here checks the form of their text. A new field appended after
	 * them would take r827, in the declaration, in the static block and in at least the base
	 * properties file.
	 */
	public static final String LABEL_CAUTION;	// ！ アスタリアについて
	public static final String ADN_URL;	// ADN
	public static final String ADN_FORUM_URL;	// ADN　ほしいもの掲示板
	public static final String EXPERIMENTAL_URL;	// ADN　実験

	static {
		// Runs once, when the JVM first initializes UI. Class initialization is serialized, so
		// threads that touch UI during startup wait until every field is set, and then all see the
		// same values. The controller is consulted only here, so a locale change made through it
		// later leaves these fields unchanged.
		final ApplicationLocaleController controller =
			ApplicationLocaleController.getController();
		// getBundle looks up the base name com.pelvonia.asteria.flowbuilder2.resource.ui. It tries
		// names built from the given locale, then the default locale, then the bare base name, and
		// a class or a .properties file can satisfy each. If nothing is found it throws
		// MissingResourceException, and a null locale makes it throw NullPointerException. Either
		// way the static block stops and the class fails to initialize.
		final ResourceBundle r = ResourceBundle.getBundle(
			"com.pelvonia.asteria.flowbuilder2.resource.ui",
			controller.getLocationEntry().getLocale());
		// From here the assignments follow declaration order, with keys counting up from r1.
		// getString searches the chosen bundle and then its parents, so a key missing only from a
		// locale file falls back to the base file's text. A key missing everywhere throws
		// MissingResourceException, which surfaces as ExceptionInInitializerError on first use and
		// NoClassDefFoundError afterwards, so one absent key disables every field.
		APPLICATION_NAME = r.getString("r1");
		LABEL_MAXIMIZE_WORKSPACE = r.getString("r2");
		OK = r.getString("r3");
		CANCEL = r.getString("r4");
		PROJECT_NAME = r.getString("r5");
		PROJECT_FILENAME = r.getString("r6");
		FLOW_NAME = r.getString("r7");
		COMPONENT_NAME = r.getString("r8");
		STORED_DIRECTORY = r.getString("r9");
		FILENAME = r.getString("r10");
		FILEPATH = r.getString("r11");
		FILEDATE = r.getString("r12");
		FILESIZE = r.getString("r13");
		DIRECTORY = r.getString("r14");
		LAYER_NAME = r.getString("r15");
		FUNCTIONLIB_NAME = r.getString("r16");
		FUNCTION_NAME = r.getString("r17");
		VARIABLE_NAME = r.getString("r18");
		EXVAR_NAME = r.getString("r19");
		LABEL_LAYER = r.getString("r20");
		LABEL_NO = r.getString("r21");
		LABEL_CONDITION = r.getString("r22");
		LABEL_LAYER_EACHROW = r.getString("r23");
		LABEL_INITIALIZE = r.getString("r24");
		VERSION_INFO = r.getString("r25");
		NEW_PROJECT_DIALOG = r.getString("r26");
		NEW_FLOW_DIALOG = r.getString("r27");
		NEW_FUNCTIONLIB_DIALOG = r.getString("r28");
		NEW_FUNCTION_DIALOG = r.getString("r29");
		NEW_EXVAR_DIALOG = r.getString("r30");
		EDIT_EXVAR_DIALOG = r.getString("r31");
		ERROR_DIALOG_TITLE = r.getString("r32");
		WARNING_DIALOG_TITLE = r.getString("r33");
		INFO_DIALOG_TITLE = r.getString("r34");
		// FIELD_POPUP_MOVE_UP is the 35th assignment and reads r35; counting on,
		// FIELD_POPUP_COLLAPSE reads r46. Every field is a String and every key a string, so
		// swapping two adjacent lines still compiles and runs. The only sign of such a swap is two
		// labels showing each other's text.
		FIELD_POPUP_MOVE_UP = r.getString("r35");
		FIELD_POPUP_MOVE_DOWN = r.getString("r36");
		FIELD_POPUP_BRANCH_UP = r.getString("r37");
		FIELD_POPUP_BRANCH_DOWN = r.getString("r38");
		FIELD_POPUP_INSERT = r.getString("r39");
		FIELD_POPUP_DELETE = r.getString("r40");
		FIELD_POPUP_NAMESPACE = r.getString("r41");
		FIELD_POPUP_INLINE_EDITOR = r.getString("r42");
		FIELD_POPUP_IMPORT = r.getString("r43");
		FIELD_POPUP_EXPORT = r.getString("r44");
		FIELD_POPUP_EXPAND = r.getString("r45");
		FIELD_POPUP_COLLAPSE = r.getString("r46");
		NEW_FIELD_DIALOG = r.getString("r47");
		FIELD_NAME = r.getString("r48");
		FIELD_TYPE = r.getString("r49");
		FIELD_REPEAT = r.getString("r50");
		FIELD_NODE_TYPE = r.getString("r51");
		FIELD_LABEL = r.getString("r52");
		FIELD_START_POS = r.getString("r53");
		FIELD_LENGTH = r.getString("r54");
		FIELD_FRACTION_LENGTH = r.getString("r55");
		FIELD_ACCESS = r.getString("r56");
		FIELD_DEFAULT = r.getString("r57");
		FIELD_CURRENT = r.getString("r58");
		FIELD_READONLY = r.getString("r59");
		FIELD_EDITABLE = r.getString("r60");
		NAMESPACE_DIALOG = r.getString("r61");
		LABEL_ELEMENT = r.getString("r62");
		LABEL_ATTRIBUTE = r.getString("r63");
		FIELD_DESCRIPTION = r.getString("r64");
		FILE_DESCRIPTION_FFT = r.getString("r65");
		FILE_DESCRIPTION_XML = r.getString("r66");
		FILE_DESCRIPTION_JSON = r.getString("r67");
		FILE_DESCRIPTION_WSDL = r.getString("r68");
		FILE_DESCRIPTION_DTD = r.getString("r69");
		FILE_DESCRIPTION_CSV = r.getString("r70");
		FILE_DESCRIPTION_HTML_FORM = r.getString("r71");
		FILE_DESCRIPTION_XFP = r.getString("r72");
		FILE_DESCRIPTION_XMP = r.getString("r73");
		ENCODING = r.getString("r74");
		ELEMENT_REPEAT_AS_RECORD = r.getString("r75");
		SELECT_IO_COLUMN = r.getString("r76");
		LINEFEED = r.getString("r77");
		EXTRA_EDITOR = r.getString("r78");
		// BUTTON_OK and BUTTON_CANCEL are fetched separately from OK and CANCEL. The compiler does
		// not notice if two assignments name the same key. A line copied and left unedited would
		// make two fields share one text, while the key meant for the second field goes unread.
		BUTTON_OK = r.getString("r79");
		BUTTON_CANCEL = r.getString("r80");
		NODE_LOCAL_HISTORY = r.getString("r81");
		NOT_SAVED = r.getString("r82");
		POPUPMENU_OPEN = r.getString("r83");
		POPUPMENU_OPEN_PROGRAM = r.getString("r84");
		POPUPMENU_CLOSE = r.getString("r85");
		POPUPMENU_CLOSE_ALL = r.getString("r86");
		POPUPMENU_SAVE = r.getString("r87");
		POPUPMENU_BACKUP = r.getString("r88");
		POPUPMENU_NEW_FLOW = r.getString("r89");
		POPUPMENU_DELETE = r.getString("r90");
		POPUPMENU_DELETE_AND_RESTORE_LINK = r.getString("r91");
		POPUPMENU_BRING_TO_FRONT = r.getString("r92");
		POPUPMENU_SEND_TO_BACK = r.getString("r93");
		POPUPMENU_CLOSE_RIGHT_SIDE = r.getString("r94");
		POPUPMENU_CLOSE_LEFT_SIDE = r.getString("r95");
		POPUPMENU_CLOSE_OTHERS = r.getString("r96");
		POPUPMENU_CHANGE_ORIENTATION = r.getString("r97");
		POPUPMENU_OPEN_FSMC = r.getString("r98");
		LABEL_REGISTER_TEMPLATE = r.getString("r99");
		LABEL_SELECT_TEMPLATE = r.getString("r100");
		LABEL_AS_DEFAULT = r.getString("r101");
		LABEL_RELEASE_DEFAULT = r.getString("r102");
		LABEL_SORT = r.getString("r103");
		LABEL_SORT_NAME = r.getString("r104");
		LABEL_SORT_CREATE = r.getString("r105");
		LABEL_NEW_FLOW = r.getString("r106");
		POPUPMENU_CONNECT = r.getString("r107");
		POPUPMENU_DISCONNECT = r.getString("r108");
		POPUPMENU_REFRESH = r.getString("r109");
		POPUPMENU_RENAME = r.getString("r110");
		POPUPMENU_RENAME_FILE = r.getString("r111");
		POPUPMENU_RENAME_DIR = r.getString("r112");
		POPUPMENU_LOAD_LOCAL_FILE = r.getString("r113");
		POPUPMENU_NEW_SERVER = r.getString("r114");
		POPUPMENU_NEW_DIRECTORY = r.getString("r115");
		POPUPMENU_NEW_PROJECT = r.getString("r116");
		POPUPMENU_NEW_CONNECTION = r.getString("r117");
		POPUPMENU_MKDIR = r.getString("r118");
		POPUPMENU_NEWFILE = r.getString("r119");
		LABEL_DIRECTORY_NAME = r.getString("r120");
		POPUPMENU_NEW_FUNCTIONLIB = r.getString("r121");
		POPUPMENU_NEW_FUNCTION = r.getString("r122");
		POPUPMENU_OPEN_BACKUP = r.getString("r123");
		POPUPMENU_CANCEL_UPDATE = r.getString("r124");
		POPUPMENU_TOOLBAR_VISIBLE = r.getString("r125");
		POPUPMENU_EXECUTE = r.getString("r126");
		POPUPMENU_COMPILE = r.getString("r127");
		POPUPMENU_DEBUG = r.getString("r128");
		POPUPMENU_CLEAR_MESSAGE = r.getString("r129");
		POPUPMENU_EDIT_MAPPINGS = r.getString("r130");
		POPUPMENU_UPDATE_PARAM = r.getString("r131");
		POPUPMENU_UPDATE_SUBFLOW = r.getString("r132");
		POPUPMENU_NEW_DESCRIPTION = r.getString("r133");
		POPUPMENU_SEARCH_PROPERTY = r.getString("r134");
		POPUPMENU_SEARCH_SUBFLOW = r.getString("r135");
		POPUPMENU_SEARCH_SUBFUNCTION = r.getString("r136");
		POPUPMENU_SEARCH_VARIABLES = r.getString("r137");
		POPUPMENU_INLINE_SUBFLOW = r.getString("r138");
		POPUPMENU_HELP = r.getString("r139");
		POPUPMENU_DOWNLOAD_JAR = r.getString("r140");
		POPUPMENU_UNINSTALL_JAR = r.getString("r141");
		POPUPMENU_EXT_JAR_GETPUT = r.getString("r142");
		LABEL_EXT_JAR_UPLOAD = r.getString("r143");
		LABEL_CHANGE_PARAMETER = r.getString("r144");
		CONFIRM_CHANGE_PARAMETER = r.getString("r145");
		LABEL_CURRENT_PARAMETER = r.getString("r146");
		LABEL_FLOWVAR_INITIAL = r.getString("r147");
		LABEL_SERVER_JAR = r.getString("r148");
		LABEL_LOCAL_JAR = r.getString("r149");
		LABEL_PREVIEW = r.getString("r150");
		LABEL_DOWNLOAD = r.getString("r151");
		LABEL_UNINSTALL = r.getString("r152");
		LABEL_LINE_TYPE = r.getString("r153");
		LABEL_OPEN_BACKUP = r.getString("r154");
		LABEL_REPLACE_BACKUP = r.getString("r155");
		LABEL_RESTORE_BACKUP = r.getString("r156");
		LABEL_BACKUP_DATA = r.getString("r157");
		LABEL_SAVE_BACKUP = r.getString("r158");
		LABEL_DISPOSE_BACKUP = r.getString("r159");
		LABEL_SAVE = r.getString("r160");
		LABEL_DISPOSE = r.getString("r161");
		LABEL_TEST = r.getString("r162");
		LABEL_TEST_RESULT = r.getString("r163");
		LABEL_SUCCEED = r.getString("r164");
		LABEL_FAILED = r.getString("r165");
		LABEL_DETAIL = r.getString("r166");
		LABEL_ERROR_MESSAGE = r.getString("r167");
		LABEL_HELP = r.getString("r168");
		LABEL_NAMESPACE = r.getString("r169");
		LABEL_SQLBUILDER = r.getString("r170");
		LABEL_EXECUTE_FLOW = r.getString("r171");
		LABEL_DEBUG_FLOW = r.getString("r172");
		LABEL_CANCEL_EXECUTE = r.getString("r173");
		EXECUTE_BY_BROWSER = r.getString("r174");
		OPEN_BY_BROWSER = r.getString("r175");
		LABEL_FAVORITES = r.getString("r176");
		POPUPMENU_REMOVE_PALETTE_LABEL = r.getString("r177");
		POPUPMENU_ADD_FAVORITES = r.getString("r178");
		POPUPMENU_REMOVE_FAVORITES = r.getString("r179");
		POPUPMENU_INITIALIZE_PALETTE = r.getString("r180");
		POPUPMENU_CHANGE_PALETTE_STYLE = r.getString("r181");
		POPUPMENU_PALETTE_STYLE_ICON = r.getString("r182");
		POPUPMENU_PALETTE_STYLE_TREE = r.getString("r183");
		POPUPMENU_PALETTE_STYLE_LIST = r.getString("r184");
		LABEL_TABNAME = r.getString("r185");
		POPUPMENU_ADD_TAB = r.getString("r186");
		POPUPMENU_REMOVE_TAB = r.getString("r187");
		POPUPMENU_RENAME_TAB = r.getString("r188");
		POPUPMENU_SELECT_VISIBLE_TAB = r.getString("r189");
		LABEL_REFERENCE_HELP = r.getString("r190");
		LABEL_UPDATE_PALETTE = r.getString("r191");
		LABEL_EDIT_PALETTE = r.getString("r192");
		LABEL_ALLOW_PALETTE_DND = r.getString("r193");
		TITLE_MODIFIED = r.getString("r194");
		LABEL_READONLY = r.getString("r195");
		// The layer assignments, r196 to r205. getString returns the bundle's String as it is, so
		// these fields always hold exactly the text of the resolved entry, including any
		// surrounding spaces the properties file keeps.
		ADD_LAYER = r.getString("r196");
		CLONE_LAYER = r.getString("r197");
		REMOVE_LAYER = r.getString("r198");
		CHANGE_LAYER = r.getString("r199");
		SEND_TO_LAYER = r.getString("r200");
		SHOW_ALL_LAYER = r.getString("r201");
		SELECTION_BOLD = r.getString("r202");
		LIST_LAYER = r.getString("r203");
		LAYER_CONDITION = r.getString("r204");
		LAYER_DESCRIPTION = r.getString("r205");
		SELECT_FLOW = r.getString("r206");
		SELECT_FUNCTION = r.getString("r207");
		CHANGE_LINK_LINE = r.getString("r208");
		DIRECT_LINK = r.getString("r209");
		HOOKED_LINK = r.getString("r210");
		CURVED_LINK = r.getString("r211");
		LABEL_EXECUTE_SETTING = r.getString("r212");
		LABEL_TRIGGER_LIST = r.getString("r213");
		LABEL_TRIGGER_URL = r.getString("r214");
		LABEL_TRIGGER_SOAP = r.getString("r215");
		LABEL_TRIGGER_FTP = r.getString("r216");
		LABEL_TRIGGER_POP3 = r.getString("r217");
		LABEL_TRIGGER_QUEUE = r.getString("r218");
		LABEL_TRIGGER_ONETIME = r.getString("r219");
		LABEL_TRIGGER_INTERVAL = r.getString("r220");
		LABEL_TRIGGER_DAILY = r.getString("r221");
		LABEL_TRIGGER_WEEKLY = r.getString("r222");
		LABEL_TRIGGER_MONTHLY = r.getString("r223");
		LABEL_MONITOR = r.getString("r224");
		LABEL_DESCRIPTION = r.getString("r225");
		LABEL_EXEC_MODE = r.getString("r226");
		LABEL_EXEC_USER = r.getString("r227");
		LABEL_SESSION_LIFETIME = r.getString("r228");
		LABEL_SETTING = r.getString("r229");
		LABEL_TYPE = r.getString("r230");
		LABEL_SUMMARY = r.getString("r231");
		LABEL_URL = r.getString("r232");
		LABEL_PATH = r.getString("r233");
		LABEL_PROTOCOL = r.getString("r234");
		LABEL_HTTP = r.getString("r235");
		LABEL_HTTPS = r.getString("r236");
		LABEL_RUN_BROWSER = r.getString("r237");
		LABEL_FILE = r.getString("r238");
		LABEL_PROJECT = r.getString("r239");
		LABEL_FLOW = r.getString("r240");
		LABEL_MAPPER = r.getString("r241");
		LABEL_SCENARIO = r.getString("r242");
		LABEL_FUNCTIONLIB = r.getString("r243");
		LABEL_COMPOSITE_FUNCTION = r.getString("r244");
		LABEL_CONNECTION = r.getString("r245");
		LABEL_FLOW_VARIABLES = r.getString("r246");
		LABEL_STREAM_VARIABLES = r.getString("r247");
		LABEL_SYSTEM_VARIABLES = r.getString("r248");
		LABEL_SUBFLOW = r.getString("r249");
		LABEL_MAPPER_AND_FUNCLIB = r.getString("r250");
		LABEL_STREAM_TYPE = r.getString("r251");
		LABEL_VARIABLES = r.getString("r252");
		LABEL_EXTERNAL_VARIABLES = r.getString("r253");
		LABEL_REQUEST_VARIABLES = r.getString("r254");
		LABEL_SESSION_VARIABLES = r.getString("r255");
		LABEL_APPLICATION_VARIABLES = r.getString("r256");
		LABEL_CONSTANTS = r.getString("r257");
		LABEL_KIND = r.getString("r258");
		LABEL_CHECK_EXVAR_STATUS = r.getString("r259");
		LABEL_DO_NOTHING = r.getString("r260");
		LABEL_EXVAR_CHECK_NOW = r.getString("r261");
		LABEL_EXVAR_CHECK_UPDATE = r.getString("r262");
		LABEL_EXVAR_UPDATE_ACTION = r.getString("r263");
		LABEL_EXVAR_SYNCHRONIZED = r.getString("r264");
		LABEL_EXVAR_EXECUTABLE = r.getString("r265");
		LABEL_EXVAR_SAVE_REQUIRED = r.getString("r266");
		LABEL_EXVAR_CHANGE_REQUIRED = r.getString("r267");
		LABEL_EXVAR_CHECK_STATUS = r.getString("r268");
		LABEL_EXVAR_OPEN_SELECTED = r.getString("r269");
		LABEL_EXVAR_UPDATE_CHECKED = r.getString("r270");
		LABEL_EDITING = r.getString("r271");
		LABEL_LINK = r.getString("r272");
		LABEL_FRAME_INFO = r.getString("r273");
		LABEL_CREATED_TIME = r.getString("r274");
		LABEL_LAST_MODIFIED = r.getString("r275");
		LABEL_FIELD = r.getString("r276");
		LABEL_PALETTE = r.getString("r277");
		LABEL_CONNECTOR = r.getString("r278");
		LABEL_START_TAB = r.getString("r279");
		LABEL_EXEC = r.getString("r280");
		LABEL_TEMPLATE = r.getString("r281");
		// The EXEC_MODE_ fields take r282 to r287 in a row. If getString ever meets a value that
		// is not a String, as can happen when the bundle is a class rather than a properties file,
		// it throws ClassCastException, and initialization fails the same way as for a missing
		// key.
		EXEC_MODE_NORMAL = r.getString("r282");
		EXEC_MODE_DEBUG = r.getString("r283");
		EXEC_MODE_PROFILE = r.getString("r284");
		EXEC_MODE_TRACE = r.getString("r285");
		EXEC_MODE_BREAKABLE = r.getString("r286");
		EXEC_MODE_HIGH = r.getString("r287");
		LABEL_NEW = r.getString("r288");
		LABEL_DELETE = r.getString("r289");
		LABEL_REGISTER_DELETE = r.getString("r290");
		LABEL_DEREGISTER_DELETE = r.getString("r291");
		LABEL_UNDO = r.getString("r292");
		LABEL_REGISTER = r.getString("r293");
		LABEL_CLOSE = r.getString("r294");
		LABEL_RENAME = r.getString("r295");
		LABEL_LOGSETTING = r.getString("r296");
		LABEL_LOGSETTING_NAME = r.getString("r297");
		LABEL_SUBCATEGORY = r.getString("r298");
		LABEL_LOGLEVEL = r.getString("r299");
		LABEL_OUTPUT_LOGLEVEL = r.getString("r300");
		LABEL_OUTPUT_ENABLED = r.getString("r301");
		LABEL_OUTPUT_MESSAGE = r.getString("r302");
		LABEL_DELETE_LOG = r.getString("r303");
		LABEL_LOG_INHERIT = r.getString("r304");
		LABEL_MACRO_PALETTE = r.getString("r305");
		LABEL_EDIT_MACRO = r.getString("r306");
		LABEL_CATEGORY = r.getString("r307");
		LABEL_EDIT_SYSTEM_VARIABLES = r.getString("r308");
		LABEL_IMPORT = r.getString("r309");
		LABEL_EXPORT = r.getString("r310");
		TIME_HOUR = r.getString("r311");
		TIME_MIN = r.getString("r312");
		TIME_SEC = r.getString("r313");
		LABEL_NAME = r.getString("r314");
		LABEL_PROJECT_OR_SCENARIO = r.getString("r315");
		LABEL_SOAP_ENDPOINT = r.getString("r316");
		LABEL_SOAP_OPERATION = r.getString("r317");
		LABEL_SOAP_TARGETOBJECTURI = r.getString("r318");
		TARGET_ALL = r.getString("r319");
		TARGET_FLOW = r.getString("r320");
		TARGET_SCENARIO = r.getString("r321");
		LABEL_CONNECTION_NAME = r.getString("r322");
		LABEL_CONNECTION_TYPE = r.getString("r323");
		LABEL_INTERVAL = r.getString("r324");
		LABEL_MAIN_FLOW = r.getString("r325");
		LABEL_ATTACHMENT_FLOW = r.getString("r326");
		LABEL_INPUT_STREAM_TYPE = r.getString("r327");
		LABEL_MAIL_DIRECTORY = r.getString("r328");
		LABEL_ERROR_DIRECTORY = r.getString("r329");
		LABEL_DELETE_CONDITION = r.getString("r330");
		LABEL_INPROCESS_ACTION = r.getString("r331");
		LABEL_TRANSACTION = r.getString("r332");
		LABEL_ERROR_MAIL_COUNT = r.getString("r333");
		LABEL_HOUR = r.getString("r334");
		LABEL_MIN = r.getString("r335");
		LABEL_SEC = r.getString("r336");
		LABEL_HOLIDAY_ACTION = r.getString("r337");
		LABEL_HOLIDAY_SETTING = r.getString("r338");
		LABEL_EXEC_COUNT = r.getString("r339");
		LABEL_LAST_EXEC = r.getString("r340");
		LABEL_STATUS = r.getString("r341");
		LABEL_REFERENCE = r.getString("r342");
		LABEL_SET = r.getString("r343");
		LABEL_PAUSE = r.getString("r344");
		LABEL_RESUME = r.getString("r345");
		LABEL_END = r.getString("r346");
		HOLIDAY_CANCEL = r.getString("r347");
		HOLIDAY_DO = r.getString("r348");
		HOLIDAY_BEFORE = r.getString("r349");
		HOLIDAY_AFTER = r.getString("r350");
		// The four MAIL_DELETE_ assignments read r351 to r354. The prefix at r352 and the suffix
		// at r353 come from neighboring keys. Any text that belongs between them is added outside
		// this class, which stores each half unchanged.
		MAIL_DELETE_NORMALEND = r.getString("r351");
		MAIL_DELETE_RETURNVALUE_PREFIX = r.getString("r352");
		MAIL_DELETE_RETURNVALUE_SUFFIX = r.getString("r353");
		MAIL_DELETE_NONE = r.getString("r354");
		POLLING_INPROCESS_SKIP = r.getString("r355");
		POLLING_INPROCESS_WAIT = r.getString("r356");
		MAILACTION_TRANSACTION = r.getString("r357");
		OVERWRITE_ALL = r.getString("r358");
		ALL = r.getString("r359");
		FILE_COPY_SUFFIX = r.getString("r360");
		OUTPUT_STREAM = r.getString("r361");
		OUTPUT_NONE = r.getString("r362");
		OUTPUT_LOCAL = r.getString("r363");
		OUTPUT_SERVER = r.getString("r364");
		DEBUG_START_SUSPEND = r.getString("r365");
		DEBUG_EXCEPTION_BREAK = r.getString("r366");
		DEBUG_RESERVE = r.getString("r367");
		LABEL_RETURN_VALUE = r.getString("r368");
		LABEL_INPUT_INFO = r.getString("r369");
		LABEL_EXEC_RESULT = r.getString("r370");
		LABEL_INPUT_STREAM = r.getString("r371");
		LABEL_ARGUMENT = r.getString("r372");
		LABEL_CLEAR = r.getString("r373");
		LABEL_SET_BY_FILE = r.getString("r374");
		LABEL_SET_DIRECT = r.getString("r375");
		// LABEL_NONE, LABEL_NONE2 and LABEL_EMPTY_STRING read r376, r377 and r378, three
		// independent lookups. If one key were deleted from every properties file, the whole class
		// would fail to initialize, not just the one field.
		LABEL_NONE = r.getString("r376");
		LABEL_NONE2 = r.getString("r377");
		LABEL_EMPTY_STRING = r.getString("r378");
		NORMAL_END = r.getString("r379");
		ABNORMAL_END = r.getString("r380");
		START_EXECUTE = r.getString("r381");
		LABEL_INDENT_XML = r.getString("r382");
		NEW_EXTERNAL_VARIABLES = r.getString("r383");
		EDIT_APPLICATION_VARIABLES = r.getString("r384");
		LABEL_VISIBLE = r.getString("r385");
		LABEL_EDIT = r.getString("r386");
		LABEL_SELECT = r.getString("r387");
		LABEL_VERSION_STATUS = r.getString("r388");
		POPUPMENU_SORT_INPUT = r.getString("r389");
		POPUPMENU_SORT_OUTPUT = r.getString("r390");
		POPUPMENU_SORT_PARAMETER = r.getString("r391");
		POPUPMENU_RETURN_FLOW = r.getString("r392");
		POPUPMENU_COPY_STREAMDEFINITION = r.getString("r393");
		LABEL_SEARCH = r.getString("r394");
		LABEL_SEARCH_AGAIN = r.getString("r395");
		LABEL_SEARCH_RESULT_COUNT = r.getString("r396");
		LABEL_SEARCH_RESULT_ZERO = r.getString("r397");
		LABEL_REPLACE_ALL = r.getString("r398");
		LABEL_REPLACE_STRING = r.getString("r399");
		LABEL_REPLACE_NOT_FOUND = r.getString("r400");
		LABEL_REPLACE_NOT_ALLOWED = r.getString("r401");
		LABEL_REPLACE_NEXT = r.getString("r402");
		SEARCH_STRING = r.getString("r403");
		SEARCH_RANGE = r.getString("r404");
		RANGE_FLOW = r.getString("r405");
		RANGE_PROJECT = r.getString("r406");
		RANGE_ALL_PROJECT = r.getString("r407");
		RANGE_FUNCTION = r.getString("r408");
		RANGE_FUNCLIB = r.getString("r409");
		RANGE_ALL_FUNCLIB = r.getString("r410");
		RANGE_ALL_BOTH = r.getString("r411");
		OPTION_REGEXP = r.getString("r412");
		OPTION_DESCRIPTION = r.getString("r413");
		OPTION_CASESENSITIVE = r.getString("r414");
		OPTION_LOGICALOP = r.getString("r415");
		OPTION_DOTALL = r.getString("r416");
		OPTION_POWERSEARCH = r.getString("r417");
		SEARCH_TARGET = r.getString("r418");
		LIMIT_TYPE = r.getString("r419");
		LIMIT_PROPERTY = r.getString("r420");
		LABEL_COMPONENT = r.getString("r421");
		LABEL_FUNCTION = r.getString("r422");
		LABEL_PROPERTY = r.getString("r423");
		LABEL_VALUE = r.getString("r424");
		LABEL_COMPONENT_OR_FUNCTION = r.getString("r425");
		LABEL_OBJECT = r.getString("r426");
		// CATEGORY_EXCEPTION continues directly at r427 after LABEL_OBJECT at r426. There is no
		// blank line here as there is in the declarations, which is one reason to count keys by
		// field rather than by layout.
		CATEGORY_EXCEPTION = r.getString("r427");
		LABEL_BASIC = r.getString("r428");
		LABEL_COPY = r.getString("r429");
		LABEL_CUT = r.getString("r430");
		LABEL_PASTE = r.getString("r431");
		LABEL_SELECT_ALL = r.getString("r432");
		LABEL_CLEAR_ALL = r.getString("r433");
		LABEL_CLONE = r.getString("r434");
		LABEL_SHOW_COMPILE_LOG = r.getString("r435");
		LABEL_SAVE_IMAGE = r.getString("r436");
		LABEL_VARIABLE_NAVI = r.getString("r437");
		LABEL_SPEC_OUTPUT = r.getString("r438");
		LABEL_OUTPUT_DIRECTORY = r.getString("r439");
		LABEL_SPEC_TITLE = r.getString("r440");
		LABEL_SPEC = r.getString("r441");
		LABEL_OPTION = r.getString("r442");
		LABEL_SPEC_SEARCHREF = r.getString("r443");
		LABEL_SPEC_STATISTICS = r.getString("r444");
		LABEL_SPEC_HISTORY = r.getString("r445");
		LABEL_PRINT_PAGE = r.getString("r446");
		// The exception-handler assignments, r447 to r449, start the longest run. It continues
		// unbroken to r491, so keep this stretch in step with the settings-page declarations
		// whenever one of them is added or removed.
		LABEL_EXCEPTION_HANDLER_IGNORE = r.getString("r447");
		LABEL_EXCEPTION_HANDLER_END_REQUEST = r.getString("r448");
		LABEL_EXCEPTION_HANDLER_END_FLOW = r.getString("r449");
		LABEL_CONFIGURATION = r.getString("r450");
		LABEL_EDIT_AND_VIEW = r.getString("r451");
		LABEL_COMMON = r.getString("r452");
		LABEL_GRID = r.getString("r453");
		LABEL_DISPLAY_GRID = r.getString("r454");
		LABEL_GRID_WIDTH = r.getString("r455");
		LABEL_COLOR = r.getString("r456");
		LABEL_ADJUST_OBJECT = r.getString("r457");
		LABEL_ADJUST_DESC = r.getString("r458");
		LABEL_LINK_DEFAULT = r.getString("r459");
		LABEL_FLOW_AUTOLINK_ENABLED = r.getString("r460");
		LABEL_FLOW_AUTOLINK_EMPTY_ONLY = r.getString("r461");
		LABEL_FONT = r.getString("r462");
		LABEL_INSPECTOR = r.getString("r463");
		LABEL_WHOLE = r.getString("r464");
		LABEL_COMPILE_AND_EXECUTE = r.getString("r465");
		LABEL_SAVE_ON_EXECUTE = r.getString("r466");
		LABEL_SAVE_ON_TRIGGER = r.getString("r467");
		LABEL_COMPILE_ON_SAVE = r.getString("r468");
		LABEL_SAVE_ALL_ON_EXECUTE = r.getString("r469");
		LABEL_BACKUP = r.getString("r470");
		LABEL_BACKUP_ENABLED = r.getString("r471");
		LABEL_BACKUP_CONFIRM = r.getString("r472");
		LABEL_BACKUP_COUNT = r.getString("r473");
		LABEL_BACKUP_CLEAR = r.getString("r474");
		LABEL_LOCALHISTORY_SIZE = r.getString("r475");
		LABEL_NETWORK = r.getString("r476");
		LABEL_PROXY_SETTING = r.getString("r477");
		LABEL_USE_PROXY = r.getString("r478");
		LABEL_USE_SAME_PROXY = r.getString("r479");
		LABEL_USE_PROXY_WITH_FLOWSERVICE = r.getString("r480");
		LABEL_HOST = r.getString("r481");
		LABEL_REALM = r.getString("r482");
		LABEL_USERNAME = r.getString("r483");
		LABEL_PASSWORD = r.getString("r484");
		LABEL_WORKSPACE_TYPE = r.getString("r485");
		LABEL_WORKSPACE_DESCRIPTION = r.getString("r486");
		LABEL_TDI = r.getString("r487");
		LABEL_MDI = r.getString("r488");
		LABEL_UNDO_SIZE = r.getString("r489");
		LABEL_MESSAGE_SIZE = r.getString("r490");
		LABEL_TREE_SELECT_BY_DOUBLECLICK = r.getString("r491");
		LABEL_SERVER_SETTING = r.getString("r492");
		LABEL_PORT = r.getString("r493");
		LABEL_FSMC_PORT = r.getString("r494");
		LABEL_APP_SETTING_EXECUTE = r.getString("r495");
		LABEL_SELECT_INIT_PARTS = r.getString("r496");
		LABEL_APP_INIT_COMPONENT = r.getString("r497");
		LABEL_APP_INIT_CONFIG = r.getString("r498");
		LABEL_DISPLAY_LANGUAGE = r.getString("r499");
		LABEL_LANGUAGE_CHANGE = r.getString("r500");
		LABEL_APP_SETTING_CONFIRM = r.getString("r501");
		LABEL_APP_SETTING_RUNNING = r.getString("r502");
		LABEL_CANT_CLOSE_APP = r.getString("r503");
		LABEL_FLOW_SHUTIN = r.getString("r504");
		LABEL_FLOW_CLOSE_MAPPER = r.getString("r505");
		LABEL_FLOW_CLOSE_PROJECT = r.getString("r506");
		LABEL_MAPPER_BOLD = r.getString("r507");
		LABEL_FUNC_CLOSE_LIB = r.getString("r508");
		LABEL_DEFAULT_LINK_TYPE = r.getString("r509");
		LABEL_SELECTION_LINK_NUMBER = r.getString("r510");
		LABEL_DELETE_WITH_RESTORE_LINK = r.getString("r511");
		LABEL_DESCRIPTION_SETTING = r.getString("r512");
		LABEL_STREAM_PASSTHROUGH_ONLY = r.getString("r513");
		LABEL_OPEN_BINDER_CHILD = r.getString("r514");
		LABEL_PROPERTY_FONT = r.getString("r515");
		LABEL_FILEPANE = r.getString("r516");
		LABEL_FILEPANE_INCLUDE_PATTERN = r.getString("r517");
		LABEL_FILEPANE_EXCLUDE_PATTERN = r.getString("r518");
		LABEL_ENABLE_FILEFILTER = r.getString("r519");
		SQL_ADD_FIELDS = r.getString("r520");
		SQL_ADD_ALL_FIELDS = r.getString("r521");
		SQL_ADD_TABLE_BY_LIST = r.getString("r522");
		SQL_ADD_TABLE_BY_NAME = r.getString("r523");
		SQL_REMOVE_TABLE = r.getString("r524");
		SQL_RELATION_TYPE = r.getString("r525");
		SQL_REMOVE_RELATION = r.getString("r526");
		SQL_REFRESH_TABLE = r.getString("r527");
		SQL_ADD_SCHEMA = r.getString("r528");
		DESC_SELECT_CONNECTION = r.getString("r529");
		DESC_SELECT_TABLE = r.getString("r530");
		LABEL_TABLE_AND_FIELDS_SETTING = r.getString("r531");
		LABEL_SELECT_TABLE = r.getString("r532");
		// The DEBUGGER_ assignments read r533 to r545. Each getString call is independent, so the
		// order matters only for matching keys to fields, not for the lookups themselves. The one
		// real ordering rule in this block is that r is created before any of them.
		DEBUGGER_SUSPEND = r.getString("r533");
		DEBUGGER_RESUME = r.getString("r534");
		DEBUGGER_STOP = r.getString("r535");
		DEBUGGER_STEP_IN = r.getString("r536");
		DEBUGGER_STEP_OUT = r.getString("r537");
		DEBUGGER_STEP_OVER = r.getString("r538");
		DEBUGGER_RUNUP_HERE = r.getString("r539");
		DEBUGGER_BREAKPOINT = r.getString("r540");
		DEBUGGER_GET_ALL_STREAM = r.getString("r541");
		DEBUGGER_STATE_RUNNING = r.getString("r542");
		DEBUGGER_STATE_SUSPEND = r.getString("r543");
		DEBUGGER_STATE_QUEUE = r.getString("r544");
		DEBUGGER_STATE_WAIT = r.getString("r545");
		LABEL_NO_SETTING = r.getString("r546");
		MAPPER_MATCHING_METHOD = r.getString("r547");
		MAPPER_MATCHING_SEQUENCE = r.getString("r548");
		MAPPER_MATCHING_SPACE = r.getString("r549");
		MAPPER_MATCHING_NAME = r.getString("r550");
		MAPPER_MATCHING_SELECTED = r.getString("r551");
		XPATH_SAVE_SAMPLE = r.getString("r552");
		XPATH_LOAD_SAMPLE = r.getString("r553");
		XPATH_SELECTED_PATH = r.getString("r554");
		XPATH_TARGET_PATH = r.getString("r555");
		XPATH_COPY_SELECTED = r.getString("r556");
		XPATH_SELECTED_VALUE = r.getString("r557");
		XPATH_ADD_PARAM = r.getString("r558");
		WSDL_SERVICE_LIST = r.getString("r559");
		WSDL_PORT_LIST = r.getString("r560");
		WSDL_OPERATION_LIST = r.getString("r561");
		WSDL_PARSE_RESULT = r.getString("r562");
		WSDL_OPERATION_DETAIL = r.getString("r563");
		INPUT_STREAM_FORMAT = r.getString("r564");
		OUTPUT_STREAM_FORMAT = r.getString("r565");
		WSDL_IMPORT = r.getString("r566");
		TOOLTIP_NEWFILE = r.getString("r567");
		TOOLTIP_MKDIR = r.getString("r568");
		TOOLTIP_UPDIR = r.getString("r569");
		TOOLTIP_REFRESH = r.getString("r570");
		TOOLTIP_NEW_CONNECTION = r.getString("r571");
		TOOLTIP_REGISTER_CONNECTION = r.getString("r572");
		TOOLTIP_CANCEL_CONNECTION = r.getString("r573");
		TOOLTIP_TEST_CONNECTION = r.getString("r574");
		LABEL_INOUT = r.getString("r575");
		LABEL_MIN_INPUT = r.getString("r576");
		LABEL_MAX_INPUT = r.getString("r577");
		LABEL_OUTPUT = r.getString("r578");
		LABEL_FUNCTION_VARIABLES = r.getString("r579");
		LABEL_ALLOW_INVOKE = r.getString("r580");
		LABEL_LINK_COUNT = r.getString("r581");
		LABEL_STREAM_FIELD = r.getString("r582");
		LABEL_PROPERTY_NAME = r.getString("r583");
		LABEL_PROPERTY_TYPE = r.getString("r584");
		LABEL_DISPLAY_NAME = r.getString("r585");
		LABEL_PROPERTY_EDITOR = r.getString("r586");
		LABEL_DEFAULT_VALUE = r.getString("r587");
		LABEL_REQUIRED = r.getString("r588");
		LABEL_TOOLTIP = r.getString("r589");
		LABEL_ADVANCED_SETTING = r.getString("r590");
		LABEL_MAPPING = r.getString("r591");
		MAPPING_STREAM_DATA = r.getString("r592");
		MAPPING_FIELD = r.getString("r593");
		MAPPING_RECORD_COUNT = r.getString("r594");
		MAPPING_RECORD_NO = r.getString("r595");
		MAPPING_STREAM_VAR = r.getString("r596");
		MAPPING_COMPONENT_PROPERTY = r.getString("r597");
		MAPPING_FLOW_VAR = r.getString("r598");
		MAPPING_MAPPER_VAR = r.getString("r599");
		MAPPING_SYSTEM_VAR = r.getString("r600");
		MAPPING_EXTERNAL_VAR = r.getString("r601");
		MAPPING_LOG = r.getString("r602");
		MAPPING_PROPERTY = r.getString("r603");
		MAPPING_INPUT = r.getString("r604");
		MAPPING_OUTPUT = r.getString("r605");
		MAPPING_EXEC_COUNT = r.getString("r606");
		MAPPING_EXCEPTION_STRING = r.getString("r607");
		TITLE_PALETTE = r.getString("r608");
		TITLE_TREE = r.getString("r609");
		TITLE_FILE = r.getString("r610");
		TITLE_INSPECTOR = r.getString("r611");
		TITLE_STREAM = r.getString("r612");
		TITLE_VARIABLES = r.getString("r613");
		TITLE_MESSAGE = r.getString("r614");
		TITLE_CONNECTION = r.getString("r615");
		TITLE_DEBUGGER = r.getString("r616");
		TITLE_SEARCH_RESULT = r.getString("r617");
		// BOOLEAN_TRUE through BOOLEAN_DISABLE read r618 to r623 in pairs. The values are strings
		// only: code that tests them against user input would depend on the active locale's
		// wording, which these assignments set once.
		BOOLEAN_TRUE = r.getString("r618");
		BOOLEAN_FALSE = r.getString("r619");
		BOOLEAN_EXIST = r.getString("r620");
		BOOLEAN_NOT_EXIST = r.getString("r621");
		BOOLEAN_ENABLE = r.getString("r622");
		BOOLEAN_DISABLE = r.getString("r623");
		PROFILE_PROJECT_NAME = r.getString("r624");
		PROFILE_FLOW_NAME = r.getString("r625");
		PROFILE_COMPONENT_NAME = r.getString("r626");
		PROFILE_TIMESTAMP = r.getString("r627");
		PROFILE_TIME = r.getString("r628");
		PROFILE_COUNT = r.getString("r629");
		PROFILE_MIN = r.getString("r630");
		PROFILE_MAX = r.getString("r631");
		PROFILE_SUM = r.getString("r632");
		PROFILE_LOOP_NOTHING = r.getString("r633");
		PROFILE_TERM_TIME = r.getString("r634");
		PROFILE_TOTAL_TIME = r.getString("r635");
		PROFILE_INIT = r.getString("r636");
		PROFILE_EXECUTE = r.getString("r637");
		PROFILE_LOOP = r.getString("r638");
		PROFILE_COMMIT = r.getString("r639");
		PROFILE_ROLLBACK = r.getString("r640");
		PROFILE_ENDFLOW = r.getString("r641");
		CONVERT_FINISHED = r.getString("r642");
		REGEX_LABEL_REGEX = r.getString("r643");
		REGEX_LABEL_INPUT = r.getString("r644");
		REGEX_LABEL_RESULT = r.getString("r645");
		REGEX_LABEL_EDIT = r.getString("r646");
		REGEX_LABEL_OTHER_PROPERTY = r.getString("r647");
		// LABEL_HOME at r648 opens the version-control run. Its header comment exists only in the
		// declarations. These assignments carry straight on from REGEX_LABEL_OTHER_PROPERTY at
		// r647 without any marker.
		LABEL_HOME = r.getString("r648");
		LABEL_VERSION_CONTROL = r.getString("r649");
		LABEL_ADD = r.getString("r650");
		LABEL_REVERT = r.getString("r651");
		LABEL_COMMIT = r.getString("r652");
		LABEL_CLEANUP = r.getString("r653");
		LABEL_UPDATE = r.getString("r654");
		LABEL_REVISION = r.getString("r655");
		LABEL_UPDATE_HEAD = r.getString("r656");
		LABEL_DISPLAY_LOG = r.getString("r657");
		LABEL_COPY_PATH = r.getString("r658");
		LABEL_ACTION = r.getString("r659");
		LABEL_MESSAGE = r.getString("r660");
		LABEL_DATE = r.getString("r661");
		LABEL_AUTHOR = r.getString("r662");
		LABEL_MODIFIED = r.getString("r663");
		LABEL_NOT_MODIFIED = r.getString("r664");
		LABEL_REPLACE = r.getString("r665");
		LABEL_REPLACED = r.getString("r666");
		LABEL_FROM = r.getString("r667");
		LABEL_TO = r.getString("r668");
		LABEL_FILTER = r.getString("r669");
		LABEL_HIDE_UNRELATED = r.getString("r670");
		LABEL_STOP_ON_COPY = r.getString("r671");
		LABEL_LIMIT = r.getString("r672");
		LABEL_VC_LOGINFO = r.getString("r673");
		LABEL_HEAD_REVISION = r.getString("r674");
		LABEL_UPDATE_RECURSIVE = r.getString("r675");
		LABEL_OMIT_EXTERNALS = r.getString("r676");
		LABEL_UPDATE_TO_REVISION = r.getString("r677");
		LABEL_LOCK = r.getString("r678");
		LABEL_LOCK_NEEDS = r.getString("r679");
		LABEL_GET_LOCK = r.getString("r680");
		LABEL_RELEASE_LOCK = r.getString("r681");
		LABEL_STEAL_LOCK = r.getString("r682");
		LABEL_KEEP_LOCK = r.getString("r683");
		LABEL_CHECK_CHANGES = r.getString("r684");
		LABEL_REMOTE_STATUS = r.getString("r685");
		LABEL_LOCK_COMMENT = r.getString("r686");
		LABEL_SHOW_UNVERSIONED = r.getString("r687");
		LABEL_SHOW_UNMODIFIED = r.getString("r688");
		LABEL_SHOW_IGNORED = r.getString("r689");
		LABEL_CHECK_REPOSITORY = r.getString("r690");
		LABEL_NORMAL = r.getString("r691");
		LABEL_CONFLICTED = r.getString("r692");
		LABEL_MERGED = r.getString("r693");
		LABEL_RESOLVED = r.getString("r694");
		LABEL_OBSTRUCTED = r.getString("r695");
		LABEL_MISSING = r.getString("r696");
		LABEL_UNVERSIONED = r.getString("r697");
		LABEL_UNKNOWN = r.getString("r698");
		LABEL_IGNORED = r.getString("r699");
		LABEL_CHANGE_COUNT = r.getString("r700");
		LABEL_CHANGE_RANGE = r.getString("r701");
		LABEL_ADD_IGNORE_LIST = r.getString("r702");
		LABEL_REMOVE_IGNORE_LIST = r.getString("r703");
		LABEL_EDIT_IGNORE_PATTERN = r.getString("r704");
		LABEL_EDIT_SVN_PROPERTY = r.getString("r705");
		DESC_EDIT_IGNORE_PATTERN = r.getString("r706");
		DIFFAPP_NAME = r.getString("r707");
		LABEL_COMPARE = r.getString("r708");
		LABEL_DIFF = r.getString("r709");
		LABEL_PATTERN = r.getString("r710");
		LABEL_COMMAND = r.getString("r711");
		LABEL_EXTERNAL_DIFF_COMMAND = r.getString("r712");
		LABEL_REVISION_DIFF = r.getString("r713");
		LABEL_WORKING_DIFF = r.getString("r714");
		LABEL_UPDATE_REVISION = r.getString("r715");
		LABEL_REPLACE_REVISION = r.getString("r716");
		LABEL_WORKING_BASE = r.getString("r717");
		LABEL_WORKING_COPY = r.getString("r718");
		LABEL_NO_COUNTER_PART = r.getString("r719");
		TITLE_REPORT = r.getString("r720");
		TITLE_DIFF_LIST = r.getString("r721");
		LABEL_LEFT = r.getString("r722");
		LABEL_RIGHT = r.getString("r723");
		LABEL_TOP = r.getString("r724");
		LABEL_BOTTOM = r.getString("r725");
		LABEL_SIZE = r.getString("r726");
		LABEL_LOCATION = r.getString("r727");
		LABEL_ORDER = r.getString("r728");
		LABEL_IGNORE_DESCRIPTION = r.getString("r729");
		LABEL_IGNORE_LOCATION = r.getString("r730");
		LABEL_CONFLICT_OCCURED = r.getString("r731");
		LABEL_RESOLVE_CONFLICT = r.getString("r732");
		LABEL_CONFLICT_OLD = r.getString("r733");
		LABEL_CONFLICT_MINE = r.getString("r734");
		LABEL_CONFLICT_NEW = r.getString("r735");
		LABEL_CONFLICT_NOW = r.getString("r736");
		LABEL_RESOLVE_LATER = r.getString("r737");
		LABEL_DIFF_BASE = r.getString("r738");
		LABEL_DIFF_HEAD = r.getString("r739");
		LABEL_DIFF_OTHER_PROJECT = r.getString("r740");
		LABEL_DIFF_OTHER_FLOW = r.getString("r741");
		LABEL_DIFF_OTHER_FUNCTIONLIB = r.getString("r742");
		LABEL_DIFF_OTHER_FUNCTION = r.getString("r743");
		LABEL_OUTPUT_FILE = r.getString("r744");
		LABEL_TEXT_DIFF = r.getString("r745");
		// DEFINITION_SET at r746 opens the definition-management run, which continues in one
		// sequence through the console and simulation entries. STREAM_CSV through STREAM_FIX take
		// r760 to r768, halfway through this run.
		DEFINITION_SET = r.getString("r746");
		NEW_DEFINITION_SET = r.getString("r747");
		EDIT_DEFINITION_SET = r.getString("r748");
		DEFINITION_SET_NAME = r.getString("r749");
		STREAM_DEFINITION_NAME = r.getString("r750");
		STREAM_DEFINITION = r.getString("r751");
		DEFINITION_REVIEW = r.getString("r752");
		DEFINITION_RELATION_TABLE = r.getString("r753");
		NOT_FOUND_RELATED_DEFINITION = r.getString("r754");
		NEW_STREAM_DEFINITION = r.getString("r755");
		NEW_STREAM_DEFINITION_SELECTION = r.getString("r756");
		NEW_COMPONENT_DEFINITION = r.getString("r757");
		NEW_FLOW_DEFINITION = r.getString("r758");
		NEW_FORMAT_FROM_SELECTION = r.getString("r759");
		STREAM_CSV = r.getString("r760");
		STREAM_RECORD = r.getString("r761");
		STREAM_PARAMLIST = r.getString("r762");
		STREAM_XML = r.getString("r763");
		STREAM_TEXT = r.getString("r764");
		STREAM_HTML = r.getString("r765");
		STREAM_MIME = r.getString("r766");
		STREAM_BIN = r.getString("r767");
		STREAM_FIX = r.getString("r768");
		CREATE_DEFINITION_SET = r.getString("r769");
		ERROR_FILE_NAME = r.getString("r770");
		ERROR_NAME = r.getString("r771");
		ERROR_FORMAT_NOT_SELECTED = r.getString("r772");
		ERROR_FORMAT_HAS_RELATION = r.getString("r773");
		CONFIRM_EDITING = r.getString("r774");
		CONFIRM_REVIEW_SAVE = r.getString("r775");
		CONFIRM_REMOVE = r.getString("r776");
		CONFIRM_CREATE = r.getString("r777");
		REFER_DEFINITION = r.getString("r778");
		DELETE_DEFINITION = r.getString("r779");
		COPY_DEFINITION = r.getString("r780");
		ADD_DEFINITION = r.getString("r781");
		CANT_UPDATE_STREAMPATH_STREAM = r.getString("r782");
		ASPECT_CONFIG_STREAMPANE_HOVER_CHECK = r.getString("r783");
		ASPECT_CONFIG_STREAM_TYPE_ALL = r.getString("r784");
		ASPECT_CONFIG_STREAM_TYPE_EACH = r.getString("r785");
		LABEL_RETURN = r.getString("r786");
		LABEL_SYNCHRONIZE = r.getString("r787");
		LABEL_DISCARD_DEFINITION = r.getString("r788");
		SAVE_OPTION = r.getString("r789");
		NO_SYNC = r.getString("r790");
		SYNC_ALL_PROJECT = r.getString("r791");
		CANT_CHANGE_STREAM_DEF = r.getString("r792");
		CANT_SYNC_PROJECT = r.getString("r793");
		CANT_SYNC_FORMAT = r.getString("r794");
		CANT_DISCARD = r.getString("r795");
		DONE_SYNC = r.getString("r796");
		DONE_DISCARD = r.getString("r797");
		REFER_STREAM = r.getString("r798");
		SKIP_SYNC_ITEM = r.getString("r799");
		CANT_USE_DEFINITION_SET = r.getString("r800");
		OPTION_SYNCHRONIZATION = r.getString("r801");
		SELECT_NODE = r.getString("r802");
		LABEL_REFERENCE_ITEMS = r.getString("r803");
		LABEL_SYNC_DIALOG = r.getString("r804");
		// The DEFSET_ assignments read r805 to r811. The last four blocks (console, simulation,
		// converter and the final links) together hold the final 22 keys, r805 to r826.
		DEFSET_NOT_FOUND_DEFINITION = r.getString("r805");
		DEFSET_STATUS_LATEST = r.getString("r806");
		DEFSET_STATUS_OLD = r.getString("r807");
		DEFSET_STATUS_NOTFOUNDCOMPONENT = r.getString("r808");
		DEFSET_STATUS_UNKNOWN = r.getString("r809");
		DEFSET_DLG_OPT_REFRESH = r.getString("r810");
		DEFSET_DLG_OPT_COPY_REMEMBER = r.getString("r811");
		TITLE_SIMULATE_RESULT = r.getString("r812");
		MENU_MAPPER_SIMULATE = r.getString("r813");
		ERROR_OVER_MAX_RECORD_NUMBER = r.getString("r814");
		LABEL_PAGE = r.getString("r815");
		LABEL_SAVE_FILE = r.getString("r816");
		LABEL_MAPPING_SIMULATE = r.getString("r817");
		INFO_SELECTION_RECORD = r.getString("r818");
		INFO_NO_LIMIT_BYTE_LENGTH = r.getString("r819");
		// The converter assignments read r820 to r822. They come right before the final four, so
		// an entry added here rather than at the end would shift those four keys as well.
		CONVERTER_TITLE = r.getString("r820");
		CONVERT_TARGET_DIRECTORY = r.getString("r821");
		CONVERT_DESTINATION_DIRECTORY = r.getString("r822");
		LABEL_CAUTION = r.getString("r823");
		ADN_URL = r.getString("r824");
		ADN_FORUM_URL = r.getString("r825");
		// The final assignment reads r826. When this statement finishes, every field has been set
		// and class initialization completes. From then on each field keeps its value for as long
		// as the class stays loaded.
		EXPERIMENTAL_URL = r.getString("r826");
	}
}

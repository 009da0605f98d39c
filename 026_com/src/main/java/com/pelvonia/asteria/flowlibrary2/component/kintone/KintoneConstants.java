package com.pelvonia.asteria.flowlibrary2.component.kintone;

import java.awt.Color;

/**
 * Kintoneプロパティパネル用の定数定義。
 */
public interface KintoneConstants {
    /**
     * 切り替え種別定義。
     */
    public enum DIALOG_TYPE {
        /** 取得 */
        GET,

        /** 登録 */
        PUT,

        /** 一括削除 */
        DELETE_ALL,

        /** キー指定削除 */
        DELETE_KEY,

        /** クエリ指定削除 */
        DELETE_QUERY,

        /** サブテーブル取得 */
        SUBTABLE_GET,

        /** サブテーブル登録 */
        SUBTABLE_PUT,

        /** サブテーブル一括削除  */
        SUBTABLE_DELETE_ALL,

        /** サブテーブルキー指定削除  */
        SUBTABLE_DELETE_KEY,
    }

    /** title用キャプション属性 */
    public static final String XSC_ATTRIBUTE_CAPTION = "caption";

    /** 処理種類パラメータ(文字列) */
    public static final String PARAM_METHOD = "method";

    /** アプリIDパラメータ(文字列) */
    public static final String PARAM_APPLICATION_ID = "applicationId";

    /** Kintoneの検索文字列パラメータ(文字列) */
    public static final String PARAM_QUERY = "query";

    /** Kintoneの取得フィールドパラメータ */
    public static final String PARAM_COLUMNS = "columns";

    /** jsonレスポンス */
    public static final String PARAM_JSONRESPONSE = "jsonResponse";

    /** 接続パラメータ(文字列) */
    public static final String PARAM_CONNECTION = "connection";

    /** ファイル名パラメータ(文字列) */
    public static final String PARAM_FILENAME = "fileName";

    /** 検索種別パラメータ */
    public static final String PARAM_SEARCH_TYPE = "searchType";

    /** 検索アイテムパラメータ */
    public static final String PARAM_SEARCH = "search";

    /** 登録データパラメータ */
    public static final String PARAM_FORM = "form";

    /** 表示情報パラメータ */
    public static final String PARAM_VIEW = "view";

    /** アプリのリスト取得処理メソッド */
    public static final String METHOD_APPLIST = "applist";

    /** フィールド情報取得処理メソッド */
    public static final String METHOD_FIELD_LIST = "fieldlist";

    /** 単数件取得処理メソッド */
    public static final String METHOD_KINTONE_GET = "kintoneget";

    /** 単数件数 */
    public static final int ONE_RECORD = 1;

   /** 検索種別定数(検索文字列) */
    public static final String SEARCH_TYPE_SEARCH_STRING = "searchString";

   /** 検索種別定数(フォーム) */
    public static final String SEARCH_TYPE_FORM = "form";

   /** 検索種別定数(ビュー) */
    public static final String SEARCH_TYPE_VIEW = "view";

    /** 検索アイテムの条件定数(AND) */
    public static final String SEARCH_ITEM_RELATION_AND = "and";

    /** 検索アイテムの条件定数(OR) */
    public static final String SEARCH_ITEM_RELATION_OR = "or";

    /** ノード定数："file" */
    public static final String NODE_FILE = "file";

    /** ノード定数："title" */
    public static final String NODE_TITLE = "title";

    /** ノード定数："full" */
    public static final String NODE_FULL = "full";

    /** ノード定数："name" */
    public static final String NODE_NAME = "name";

    /** ノード定数："type" */
    public static final String NODE_TYPE = "type";

    /** フィールド種別定数("SUBTABLE") */
    public static final String TYPE_SUBTABLE = "SUBTABLE";

    /** フィールド種別定数("STATUS_ASSIGNEE") */
    public static final String TYPE_STATUS_ASSIGNEE = "STATUS_ASSIGNEE";

    /** フィールド種別定数("CREATOR") */
    public static final String TYPE_CREATOR = "CREATOR";

    /** フィールド種別定数("MODIFIER") */
    public static final String TYPE_MODIFIER = "MODIFIER";

    /** フィールド種別定数("USER_SELECT") */
    public static final String TYPE_USER_SELECT = "USER_SELECT";

    /** フィールド種別定数("FILE") */
    public static final String TYPE_FILE = "FILE";

    /** 検索アイテム連結関係プロパティ */
    public static final String PROP_SEARCH_ITEM_RELATION = "Relation";

    /** 検索アイテム値プロパティ */
    public static final String PROP_SEARCH_ITEM_VALUE = "Value";

    /** 検索アイテムフィールドプロパティ */
    public static final String PROP_SEARCH_ITEM_FIELD = "Field";

    /** 検索アイテム比較演算子プロパティ */
    public static final String PROP_SEARCH_ITEM_EDIT = "Edit";

    /** 出力用キー定数："$id" */
    public static final String KINTONE_KEY_ID = "$id";

    /** 出力用キー定数："$revision" */
    public static final String KINTONE_KEY_REVISION = "$revision";

    /** kintone API対応時の最大処理件数 */
    public static final int KINTONE_API_LIMIT = 100;

    /** kintoneレコード最大取得件数 */
    public static final int KINTONE_QUERY_MAX = 100;

    /** 改行文字列 */
    public static final String LINE_FEED_CODE = "\r\n";

    /** JTableの背景色(0x319aff) */
    public static final Color TABLE_BACKGROUND_COLOR = new Color(0x319aff);

    /** JTableの文字色(0xffffff) */
    public static final Color TABLE_FOREGROUND_COLOR = Color.WHITE;

    /** ボタン間のXスペース */
    public static final int BUTTON_SPACING_X = 5;

    /** ボタン間のYスペース */
    public static final int BUTTON_SPACING_Y = 10;

    /** ダイアログのボーダーサイズ(X) */
    public static final int DIALOG_BORDER_X = 10;

    /** ダイアログのボーダーサイズ(Y) */
    public static final int DIALOG_BORDER_Y = 10;
}

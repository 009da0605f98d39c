package com.pelvonia.asteria.flowlibrary3.component;

/**
 * コンポーネントのベースとなる定数
 */
public class BaseComponentStaticData {
	/** 文字列データ型 */
	public static final String COMPONENT_TYPE_STRING = "String";
	/** 整数データ型 */
	public static final String COMPONENT_TYPE_INTEGER = "Integer";
	/** 小数点データ型 */
	public static final String COMPONENT_TYPE_DOUBLE = "Double";
	/** 数値データ型 */
	public static final String COMPONENT_TYPE_DECIMAL = "Decimal";
	/** 真偽データ型 */
	public static final String COMPONENT_TYPE_BOOLEAN = "Boolean";
	/** 日付データ型 */
	public static final String COMPONENT_TYPE_DATETIME = "DateTime";
	/** バイナリデータ型 */
	public static final String COMPONENT_TYPE_BINARY = "Binary";
	
	/** 表示パターン：全データ */
	public static final int COMPONENT_VIEW_PATTERN_ALL = 0;
	/** 表示パターン：初回 */
	public static final int COMPONENT_VIEW_PATTERN_FIRST = 1;
	/** 表示パターン：中間 */
	public static final int COMPONENT_VIEW_PATTERN_CENTER = 2;
	/** 表示パターン：最終 */
	public static final int COMPONENT_VIEW_PATTERN_LAST = 3;
	/** 表示パターン：表示なし */
	public static final int COMPONENT_VIEW_PATTERN_NONE = 4;

	/** ヘッダ・フッタ種別：ヘッダ */
	public static final int COMPONENT_HFTYPE_HEADER = 0;
	/** ヘッダ・フッタ種別：ボディ */
	public static final int COMPONENT_HFTYPE_BODY = 1;
	/** ヘッダ・フッタ種別：フッタ */
	public static final int COMPONENT_HFTYPE_FOOTER = 2;

	/** 罫線 style タイプ：上 */
	public static final String LINE_STYLE_TOP = "top";
	/** 罫線 style タイプ：下 */
	public static final String LINE_STYLE_UNDER = "under";
	/** 罫線 style タイプ：左 */
	public static final String LINE_STYLE_LEFT = "left";
	/** 罫線 style タイプ：右 */
	public static final String LINE_STYLE_RIGHT = "right";
	/** 罫線 style タイプ：上下 */
	public static final String LINE_STYLE_TOP_UNDER = "top_under";
	/** 罫線 style タイプ：BOX */
	public static final String LINE_STYLE_BOX = "box";
	/** 罫線 style タイプ：NONE */
	public static final String LINE_STYLE_NONE = "none";

	/** 表示サイズタイプ：標準 */
	public static final int FONT_SIZE_FIT_TYPE_NORMAL = 0;
	/** 表示サイズタイプ：枠に合わせる */
	public static final int FONT_SIZE_FIT_TYPE_FIT = 1;
	/** 表示サイズタイプ：自動改行 */
	public static final int FONT_SIZE_FIT_TYPE_WRAP = 2;
	/** 表示サイズタイプ：自動縮小 */
	public static final int FONT_SIZE_FIT_TYPE_SHRINK = 3;

	/** 線ダッシュ型定義：破線 */
	public static final float[] LINE_DASHS_DASH = new float[] {10};
	/** 線ダッシュ型定義：一点鎖線 */
	public static final float[] LINE_DASHS_DASH_DOT = new float[] {10, 5, 4, 5};
	/** 線ダッシュ型定義：二点鎖線 */
	public static final float[] LINE_DASHS_DASH_DOT_DOT =
		new float[] {10, 5, 4, 5, 4, 5};
	/** 線ダッシュ型定義：点線 */
	public static final float[] LINE_DASHS_DOT = new float[] {5};
}

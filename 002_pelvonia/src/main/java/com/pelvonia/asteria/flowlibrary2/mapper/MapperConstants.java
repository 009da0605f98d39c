/*
 * Shared names for the mapper's XML: the namespace URI, element and attribute names of mapping
 * definitions, tag names of function libraries, and option names. The compiler reads the Mappings
 * element and its Option children by these names and the hide-field option values.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

/**
 * マッピングコンポーネントで使用する定数定義です.<br>
 */
public interface MapperConstants {
	/////////////////////////////////////////////////////////////////////////////////
	//
	//                             XML パス関連
	//
	/////////////////////////////////////////////////////////////////////////////////
	
	/** マッパーの名前空間URIです. */
	public static final String MAPPER_NSURI = "http://www.pelvonia.com/asteria/mapper";
	/** ファンクション要素です. */
	public static final String E_FUNCTION = "Function";
	/** マッピング要素です. */
	public static final String E_MAPPINGS = "Mappings";
	/** レイヤー要素です. */
	public static final String E_LAYER = "Layer";
	/** リンク要素です. */
	public static final String E_LINK = "Link";

	public static final String E_ITEM = "Item";
	public static final String E_PROPERTY = "Property";
	public static final String E_INPUT = "Input"; // 入力系です.
	public static final String E_OUTPUT = "Output"; // 出力系です.

	/**
	 * processMappingProperty counts Option children under Mappings and reads each one's A_NAME
	 * attribute.
	 */
	public static final String E_OPTION = "Option"; // オプション要素です.

	/////////////////////////////////////////////////////////////////////////////////
	//
	//                             XML属性名関連
	//
	/////////////////////////////////////////////////////////////////////////////////

	public static final String A_REFPROP = "refProp";
	public static final String A_TABLE = "table";
	public static final String A_UNKNOWN = "unknown";

	/**
	 * On an Option element this holds the option name compared with the hide-field values below.
	 */
	public static final String A_NAME = "name";
	public static final String A_TYPE = "type";
	public static final String A_DEFAULT = "default";
	public static final String A_CONNECTOR = "connector";
	public static final String A_CONDITION = "condition"; // 条件式です.
	public static final String A_LAYER = "layer";
	public static final String A_EACHROW = "eachRow";
	public static final String A_DESIGNER = "designer";

	/////////////////////////////////////////////////////////////////////////////////
	//
	//                             ファンクションライブラリのタグ名
	//
	/////////////////////////////////////////////////////////////////////////////////

	/** ファンクションライブラリのルート要素のタグ名です.<br> */
	public static final String E_FUNCTIONLIB = "FunctionLib";
	/** 合成ファンクション */
	public static final String E_COMPOSITE_FUNCTION = "CompositeFunction";
	/** 変数定義 */
	public static final String E_VARIABLES = "Variables";
	/** フィールド */
	public static final String E_FIELD = "Field";

	public static final String V_MAX_INPUT = "MaxInput"; // 最大入力数です.
	public static final String V_MIN_INPUT = "MinInput";
	public static final String V_OUTPUT = "Output";
	public static final String V_ALLOW_INVOKE = "AllowInvoke";
	/**
	 * A Mappings element whose only children are the two Options named by these values counts as
	 * empty and raises a warning.
	 */
	public static final String V_INPUT_HIDE_FIELDS = "inputHideFields"; // 入力側で非表示にするフィールドのオプション名
	public static final String V_OUTPUT_HIDE_FIELDS = "outputHideFields"; // 出力側で非表示にするフィールドのオプション名
}

package com.pelvonia.asteria.flowlibrary2.property;

/**
 * ホームディレクトリの取得方法を選択するプロパティです。
 * 
 */
@Deprecated
public class HomeModeProperty extends EnumProperty {
	/*======================================================================================
	コンストラクタ
	======================================================================================*/
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 */
	public HomeModeProperty(String name) {
		// Unlike the one-argument FormattedStringProperty, this default is not mappable.
		this(name, false, false, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 */
	public HomeModeProperty(String name, boolean required) {
		this(name, required, false, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 * @param mapable				マッピング可否
	 */
	public HomeModeProperty(String name, boolean required, boolean mapable) {
		this(name, required, mapable, null);
	}
	
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param required				必須／任意
	 * @param mapable				マッピング可否
	 * @param value					プロパティ値
	 */
	public HomeModeProperty(String name, boolean required, boolean mapable, String value) {
		super(name, required, mapable, value);
		// These are the same strings that PathResolverProperty.strToMode maps to OWNER_HOME and
		// USER_HOME.
		addEnumeration("ProjectOwner");
		addEnumeration("ExecuteUser");
	}
}
// End of HomeModeProperty.java

package com.pelvonia.asteria.flowlibrary2.mapper.string;

/**
 * 本パッケージ内で参照する設定を保持するクラスです。
 */
class Setting {
	/**
	 * Read once at class load; any value other than "true", ignoring case, turns surrogate support
	 * off.
	 */
	private static final String SURROGATE_SUPPORT_KEY = Setting.class.getName() + ".surrogateSupport";

	/**
	 * サロゲートをサポートするかどうか。既定値は true です。
	 * サロゲートサポートをしない場合、以下のシステムプロパティを指定して、SURROGATE_SUPPORT の値を false に設定して下さい.
	 * <pre>
	 *      com.pelvonia.asteria.flowlibrary2.mapper.string.Setting.surrogateSupport=false
	 * </pre>  
	 */
	public static final boolean SURROGATE_SUPPORT = Boolean.valueOf(System.getProperty(SURROGATE_SUPPORT_KEY, "true"));

}

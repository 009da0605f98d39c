package com.pelvonia.asteria.monitor.util.json;

/**
 * Fields are public and the getters return them unchanged, so a field that is never set reads as
 * null through its getter.
 */
public class Release {

	/**
	 * アダプタの種類を示す文字列定数
	 */
	public static final String TYPE_ADAPTER = "adapter";
	
	/**
	 * ADAPTER_TYPE が「サードパーティ製」であることを表す文字列定数
	 */
	public static final String ADAPTER_TYPE_THIRD_PARTY = "third-party";
	
	public String name;
	public String version;
	public String build;
	public String type;
	public String adapterType;

	/**
	 * プロダクト名を返します。
	 * 
	 * @return プロダクト名
	 */
    public String getName() {
    	return name;
    }

	/**
	 * バージョン情報を返します。
	 * 
	 * @return バージョン情報
	 */
    public String getVersion() {
    	return version;
    }

	/**
	 * ビルド情報を返します。
	 * 
	 * @return ビルド情報
	 */
    public String getBuild() {
    	return build;
    }

	/**
	 * タイプを返します。
	 * 
	 * @return タイプ
	 */
    public String getType() {
    	return type;
    }

    /**
     * アダプタ種別を返します。
     * 
     * @return アダプタ種別
     */
    public String getAdapterType() {
    	return adapterType;
    }
}

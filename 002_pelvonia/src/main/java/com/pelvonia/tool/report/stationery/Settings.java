package com.pelvonia.tool.report.stationery;

import java.util.HashMap;

/**
 * 文書発行ツールのオプションを保持します
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *    文書発行ツールのオプションを保持します
 *   </dd>
 * </dl>
 * </div>
 */
public class Settings {
	
	/**
	 * 出力形式
	 */
	public enum FORMAT { UNKNOWN, XLS, PDF};
	
	/**
	 * 出力用紙のサイズ
	 */
	public enum PAGE { A3 , A4 , B4 , B5 };
	
	/**
	 * All four margins default to 20 until setMargin replaces them.
	 */
	private float marginLeft = 20.0f;
	private float marginRight = 20.0f;
	private float marginTop = 20.0f;
	private float marginBottom =  20.0f;
	
	/**
	 * UNKNOWN until a caller picks XLS or PDF.
	 */
	private FORMAT format = FORMAT.UNKNOWN;
	
	private PAGE page = PAGE.A4;
	
	private HashMap<String,Object> params = null;
	
	/**
	 * Constructor
	 */
	public Settings() {
		params = new HashMap<String, Object>();
	}
	
	/**
	 * 
	 * Constructor
	 * @param param
	 */
	public Settings(HashMap<String,Object> param) {
		// The given map is kept as is, not copied, so the caller's later changes show up here.
		params = param;
	}
	
	/**
	 * 
	 * Constructor
	 * @param setting
	 */
	@SuppressWarnings("unchecked")
	public Settings(Settings setting) {
		// Only params is cloned, and the clone is shallow; format, page and margins start at their
		// defaults rather than being copied.
		params = (HashMap<String, Object>) setting.params.clone();
	}
	
	/**
	 * 出力基準フォルダの指定 (何も行いません)
	 * 
	 * @param s フォルダパス
	 */
	public void setOutputDir(String s) {
	
	}
	
	/**
	 * 出力形式を設定します
	 * 
	 * @param fmt
	 */
	public void setFormat(FORMAT fmt) {
		this.format = fmt;
	}

	/**
	 * 出力形式を返却します
	 * 
	 * @return
	 */
	public FORMAT getFormat() {
		return this.format;
	}

	/**
	 * 出力用紙のサイズを設定します
	 * 
	 * @param p
	 */
	public void setPage(PAGE p) {
		this.page = p;
	}

	/**
	 * 出力用紙のサイズを返却します
	 * 
	 * @return
	 */
	public PAGE getPage() {
		return this.page;
	}
	
	/**
	 * パラメータを設定します
	 * <p>
	 * 独自設定が取り扱われる可能性もあります
	 * </p>
	 * @param key
	 * @param value
	 */
	public void setParam(String key , String value) {
		// Existing keys are overwritten.
		params.put(key, value);
	}
	
	/**
	 * 指定されたパラメータを返却します
	 * 
	 * @param key
	 * @return
	 */
	public String getParam(String key) {
		// Returns null for a missing key; a non-String value placed through the map constructor
		// fails this cast.
		return (String) params.get(key);
	}
	
	/**
	 * マージンを設定します
	 * 
	 * @param t 上
	 * @param r 右
	 * @param b 下
	 * @param l 左
	 */
	public void setMargin(float t , float r , float b , float l ) {
		
		// Argument order is top, right, bottom, left.
		marginTop = t;
		marginRight = r;
		marginBottom = b;
		marginLeft = l;
	}

	/**
	 * 上マージンを返却します
	 * 
	 * @return
	 */
	public float marginTop() {
		return marginTop;
	}

	/**
	 * 左マージンを返却します
	 * 
	 * @return
	 */
	public float marginLeft() {
		return marginLeft;
	}

	/**
	 * 右マージンを返却します
	 * 
	 * @return
	 */
	public float marginRight() {
		return marginRight;
	}

	/**
	 * 下マージンを返却します
	 * 
	 * @return
	 */
	public float marginBottom() {
		return marginBottom;
	}
	
	/**
	 * デフォルトの設定を返却します
	 * 
	 * @return 文書発行設定
	 */
	public static Settings getDefault() {
		// A fresh instance each call, so changes never leak between callers.
		return new Settings();
	}
}

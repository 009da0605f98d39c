package com.pelvonia.asteria.flowlibrary3.component;

/**
 * コンポーネントのレイヤー番号を扱うインターフェースです。
 */
public interface ComponentLayer {
	/**
	 * レイヤー番号を設定します。
	 * レイヤー番号は奥から手前に向かって昇順です。
	 * @param layerNo
	 *            設定するレイヤー番号。
	 */
	public void setLayerNo(int layerNo);
	
	/**
	 * レイヤー番号を取得します。
	 * レイヤー番号は奥から手前に向かって昇順です。
	 * @return
	 *       レイヤー番号。
	 */
	public int getLayerNo();
}

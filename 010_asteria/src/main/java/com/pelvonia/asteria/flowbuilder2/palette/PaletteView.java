package com.pelvonia.asteria.flowbuilder2.palette;

/**
 * パレットの表示を制御するインターフェースです。<br>
 * パレットの表示スタイル毎に実装されます。
 * 
 */
public interface PaletteView
{
	/**
	 * パレットの内容をリセットします。
	 */
	void reset();

	/**
	 * パレットの内容をリセットし、指定したタブを表示します。
	 * 
	 * @param current
	 *            表示するタブ名。
	 */
	void reset(String current);

	/**
	 * 現在選択しているタブ名を取得します。
	 * @return 選択しているタブ名。
	 */
	String getCurrentTabName();

}

package com.pelvonia.asteria.flowbuilder2.plugincall;

/**
 * プラグインャ`ルのコ`ルバックI理をする器と、その器に式を提供するコンテキストのインタ`フェ`ス
 */
public interface Context {

	/**
	 * プラグインャ`ルをOび出すクラスを取得する。
	 * @return プラグインャ`ルをOび出すクラス
	 */
	public Sender getSender();

	/**
	 * プラグインャ`ルのコンポ`ネント名を取得する。
	 * @return コンポ`ネント名
	 */
	public String getComponentName();

}

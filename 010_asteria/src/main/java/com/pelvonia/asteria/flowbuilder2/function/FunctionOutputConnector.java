package com.pelvonia.asteria.flowbuilder2.function;

import javax.swing.ImageIcon;

/**
 * ファンクションのoutputの情報を持つクラスです。
 */
public class FunctionOutputConnector extends FunctionConnector {
	
	/**
	 * 新しくOUTPUTコネクタを構築します。
	 */
	public FunctionOutputConnector() {
		// The first output that FunctionMetaDataParser.processOutput creates is also named
		// "default".
		this("default");
	}
	/**
	 * 新しくOUTPUTコネクタを構築します。
	 * @param name 名称
	 */
	public FunctionOutputConnector(String name) {
		super(name);
		// 接続数は無制限
		setAcceptLinkCount(-1);
	}

	/**
	 * このコネクタが入力コネクターか否かを返します。
	 * @return false
	 */
	public boolean isInputConnector() {
		//#UC START# *40B35AB601B6*
		return false;
		//#UC END# *40B35AB601B6*
	}

	/**
	 * アイコン画像を取得します。
	 * @return IMAGE_INPUT or IMAGE_SUB
	 */
	public ImageIcon getImageIcon() {
		//#UC START# *40C6FF970105*
		return isDefaultConnector() ? IMAGE_INPUT : IMAGE_SUB;
		//#UC END# *40C6FF970105*
	}
}

package com.pelvonia.asteria.flowbuilder2.function;

import javax.swing.ImageIcon;

/**
 * ファンクションのinputConnector情報を表すクラスです。
 */
public class FunctionInputConnector extends FunctionConnector {
	/**
	 * inputの名称のデフォルト値です。
	 */
	public static final String INPUTNAME_DEFAULT = "Input";

	/**
	 * デフォルトのインスタンスを生成します。
	 */
	public FunctionInputConnector() {
		// Parsers also fall back to this name when an Input element has an empty name attribute.
		super(INPUTNAME_DEFAULT);
	}

	/**
	 * 新しくInputConnectorを構築します。
	 * @param name 名称
	 */
	public FunctionInputConnector(String name) {
		super(name);
	}

	/**
	 * 構築したInputConnectorの状態をセットアップします。
	 */
	public void setup() {
		// Called from Function.init for every input connector, after loading or after creation
		// from meta data.
		setupHelper();
	}
	
	/**
	 * このコネクタが入力コネクターか否かを返します。
	 * @return true：入力、false：出力
	 */
	public boolean isInputConnector() {
		//#UC START# *40B316A2014C*
		return true;
		//#UC END# *40B316A2014C*
	}

	/**
	 * アイコン画像を取得します。
	 * @return IMAGE_INPUT or IMAGE_SUB
	 */
	public ImageIcon getImageIcon() {
		//#UC START# *40C6FFAE02BD*
		return isDefaultConnector() ? IMAGE_INPUT : IMAGE_SUB;
		//#UC END# *40C6FFAE02BD*
	}
}

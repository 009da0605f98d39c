package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.Connector;

/**
 * ファンクションのコネクタを表すクラスです。
 */
public abstract class FunctionConnector extends Connector {

	/**
	 * 指定したコネクタ名でFunctionConnectorを構築します。
	 * @param name コネクタ名
	 */
	public FunctionConnector(String name) {
		// The name is the key ConnectorSet.getConnector looks up, and the parsers report a
		// repeated input name within one set as an error.
		super(name);
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.base.Connector#doIsAccept(Connector, boolean)
	 */
	protected boolean doIsAccept(Connector con, boolean bCheckAcceptLinkCount) {
		//#UC START# *40C73A45007B*
		return true;
		//#UC END# *40C73A45007B*
	}
}

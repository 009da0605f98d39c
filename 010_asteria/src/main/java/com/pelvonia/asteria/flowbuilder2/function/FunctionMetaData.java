package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;

import java.awt.datatransfer.Transferable;
import java.io.File;

/**
 * ファンクションのメタ情報を表すクラスです。
 */
public class FunctionMetaData extends BaseObjectMetaData {
	/**
	 * 入力のコネクタのメタ情報です。
	 */
	private ConnectorSet _input = null;
	/**
	 * 出力のコネクタのメタ情報です。
	 */
	private ConnectorSet _output = null;

	/**
	 * getTransferable => new FunctionTransferable(this).
	 * @return (Transferable)new FunctionTransferable(this)
	 */
	public Transferable getTransferable() {
		//#UC START# *40CB49CF0145*
		return new FunctionTransferable(this);
		//#UC END# *40CB49CF0145*
	}

	/**
	 * 入力コネクタセットを取得します。
	 * @return Function入力コネクタセット
	 */
	public ConnectorSet getInputConnectorSet() {
		return _input;
	}

	/**
	 * 入力コネクタセットを設定します。
	 * @param input 入力コネクタセット
	 */
	void setInputConnectorSet(ConnectorSet input) {
		_input = input;
	}

	/**
	 * 出力コネクタセットを取得します。
	 * @return Function出力コネクタセット
	 */
	public ConnectorSet getOutputConnectorSet() {
		return _output;
	}

	/**
	 * 出力コネクタセットを設定します。
	 * @param output 出力コネクタセット
	 */
	void setOutputConnectorSet(ConnectorSet output) {
		_output = output;
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData#createObject()
	 */
	protected BaseObject createObject() {
		//#UC START# *40AF500C0354*
		Function ret= new Function(this);
		// Each new Function receives a clone of the template sets rather than the template sets
		// themselves.
		if (_input != null) {
			ret.setInputConnectorSet((ConnectorSet)_input.clone());
		}
		if (_output != null) {
			ret.addOutputConnectorSet( (ConnectorSet)_output.clone() );
		}
		// Runs after both sets are attached, because init sets up the input connectors.
		ret.init();
		return ret;
		//#UC END# *40AF500C0354*
	}

	/**
	 * シャットインできるかをチェックして、できる場合はtrue,できない場合はfalseを返します。
	 * @param link 対象のリンク
	 * @return できる場合にtrue
	 */
	public boolean canShutin(Link link) {
		//#UC START# *40B2D16103D9*
		if (_input == null) {
			// A function with no input set can never be shut in.
			return false;
		}

		// Both ends are checked the same way. A mapper end whose owning item is null or unknown
		// rejects the link; an end that is not a mapper connector passes.
		Connector con = link.getStartConnector();
		if (con instanceof MapperConnector) {
			// startがMapperConnectorの時の処理
			MappingItemWrapper item = ((MapperConnector)con).getOwnerItem();
			if (item == null || item.isUnknown()) {
				return false;
			}
		}
		con = link.getEndConnector();
		if (con instanceof MapperConnector) {
			// endがMapperConnectorの時の処理
			MappingItemWrapper item = ((MapperConnector)con).getOwnerItem();
			if (item == null || item.isUnknown()) {
				return false;
			}
		}
		return true;
		//#UC END# *40B2D16103D9*
	}

	/**
	 * このファンクションのヘルプファイルを取得します。
	 * @see BaseObjectMetaData#getHelpFile()
	 */
	public File getHelpFile() {
		//#UC START# *43944C2F0168*
		return AppUtil.getHelpFile("function", getName());
		//#UC END# *43944C2F0168*
	}

	/**
	 * デフォルトのInputConnectorを取得します。
	 * @return inputConnector
	 */
	public Connector getDefaultInputConnector() {
		// Null when this function defines no input set.
		return (_input == null) ? null : _input.getDefaultConnector();
	}

	/**
	 * デフォルトのOutputConnectorを返します。
	 * @return OutputConnector
	 */
	public Connector getDefaultOutputConnector() {
		return (_output == null) ? null : _output.getDefaultConnector();
	}
}

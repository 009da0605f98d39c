/*
 * Builds FunctionMetaData from a function definition element. processObjectElement fills the
 * metadata first, with Input and Output children handled in processObjectChildElement. Missing
 * connector sets are filled with defaults only after that, so explicit children take precedence.
 * getAcceptCount turns count attributes into link limits, where -1 means unlimited.
 */
package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;

import org.w3c.dom.Element;

/**
 * ファンクションのメタ情報定義のDOMを解釈するクラスです。
 */
public class FunctionMetaDataParser extends BaseObjectMetaDataParser {
	/**
	 * @param factory プロパティファクトリ
	 */
	public FunctionMetaDataParser(PropertyFactory factory){
		super(factory);
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser#parse(org.w3c.dom.Element)
	 */
	public BaseObjectMetaData parse(Element el) throws ParseException {
		//#UC START# *40B0906B0111*
		FunctionMetaData meta = new FunctionMetaData();
		processObjectElement(meta, el);

		// Input ConnectorSetをセットしていない場合、"Input"というものを作成する。
		if (meta.getInputConnectorSet() == null) {
			// A missing inputCount reads as an empty string and gives 1, "unbounded" gives -1, and
			// inputCount="0" leaves the function without any input set.
			int acceptCount = getAcceptCount(el.getAttribute("inputCount"));
			if (acceptCount != 0) {
				FunctionInputConnector con = new FunctionInputConnector();
				con.setAcceptLinkCount(acceptCount);
				meta.setInputConnectorSet( new ConnectorSet(con, 2));
			}
		}

		// Output ConnectorSetをセットしていない場合、"Output"というものを作成する。
		if (meta.getOutputConnectorSet() == null) {
			// The default output connector is named "default" and accepts unlimited links.
			FunctionOutputConnector con = new FunctionOutputConnector();
			meta.setOutputConnectorSet( new ConnectorSet(con, 4));
		}
		return meta;
		//#UC END# *40B0906B0111*
	}
	/**
	 * 受け入れるリンク数を解釈します。
	 * @param value Numericな文字列
	 * @return 整数値
	 */
	private int getAcceptCount(String value) {
		//#UC START# *40C8C63A01AB*
		if (value.length() == 0) {
			// An empty value means 1, "unbounded" means -1, and non-negative integers are used as
			// written.
			return 1;
		}
		if (value.equals("unbounded")) {
			return -1;
		}
		try {
			int ret = Integer.parseInt(value);
			// Negatives other than -1 take the same path as non-numbers: "-2" or "abc" report
			// error 2062 and fall back to 1.
			if (ret < 0 && ret != -1) {
				throw new NumberFormatException();
			}
			return ret;
		} catch (NumberFormatException ex) {
			/**
			 * *P* ( $value ) が inputConnectorの inputCount 属性値として正しくありません。
			 */
			processError(2062, value);
		}
		return 1;
		//#UC END# *40C8C63A01AB*
	}
	/**
	 * オブジェクトの子要素を処理します。
	 * @see com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser#processObjectChildElement(BaseObjectMetaData, Element)
	 */
	protected void processObjectChildElement(BaseObjectMetaData meta, Element el) {
		//#UC START# *40887474037A*
		if (isTarget(el, "Input")) {
			processInput((FunctionMetaData)meta, el);
		} else if (isTarget(el, "Output")) {
			processOutput((FunctionMetaData)meta, el);
		}
		//#UC END# *40887474037A*
	}
	/**
	 * <P/>inputの子項目を解釈します。
	 * @param meta ファンクションのメタ情報
	 * @param el 要素
	 */
	private void processInput(FunctionMetaData meta, Element el) {
		//#UC START# *40B0CF9A00FA*
		String name = el.getAttribute("name");
		// A nameless Input element becomes "Input". The first Input creates the set, later ones
		// join it as sub-connectors, and a repeated name reports error 2066 and is dropped.
		if (name.length() == 0) {
			name = FunctionInputConnector.INPUTNAME_DEFAULT;
		}

		FunctionInputConnector con = new FunctionInputConnector(name);
		con.setAcceptLinkCount(getAcceptCount(el.getAttribute("count")));
		ConnectorSet cs = meta.getInputConnectorSet();
		if (cs == null) {
			cs = new ConnectorSet(con, 2);
			meta.setInputConnectorSet(cs);
		} else if (cs.getConnector(name) != null) {
			processError(2066, name);
		} else {
			cs.addSubConnector(con);
		}
		//#UC END# *40B0CF9A00FA*
	}
	/**
	 * <P/>outputの子項目を解釈します。
	 * @param meta ファンクションのメタ情報
	 * @param el 要素
	 */
	private void processOutput(FunctionMetaData meta, Element el) {
		//#UC START# *40B0E85A039D*
		if (meta.getOutputConnectorSet() != null) {
			// すでに出力コネクタとしてセットされている場合。
			processError(2066, "Output");
			// A second Output element reports error 2066 and is ignored, keeping the first
			// definition.
			return;
		}
		int count = 1;
		try {
			// A missing or non-numeric count reports error 2073 and leaves count at 1.
			count = Integer.parseInt(el.getAttribute("count"));
		} catch (NumberFormatException ex) {
			/**
			 *  *P* ( $value ) がcountの属性値として正しくありません。
			 */
			processError(2073, el.getAttribute("count"));
		}
		FunctionOutputConnector con = new FunctionOutputConnector("default");
		ConnectorSet cs = new ConnectorSet(con, 4);
		// Extra connectors are named from 2 upward: count=3 yields "default", "2" and "3", while
		// count 0 or less yields just "default".
		for (int i=1;i<count;i++) {
			cs.addSubConnector(new FunctionOutputConnector(Integer.toString(i+1)));
		}
		meta.setOutputConnectorSet(cs);
		//#UC END# *40B0E85A039D*
	}
}

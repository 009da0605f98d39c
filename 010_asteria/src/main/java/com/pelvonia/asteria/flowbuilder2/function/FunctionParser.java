/*
 * Reads a saved Function element from the mapper namespace into a Function whose holder is the
 * Mappings. createBaseObject looks up the function type through the FunctionManager singleton.
 * processOtherElement restores each input connector's link names from Input elements in document
 * order, matching what FunctionSerializer writes.
 */
package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectParser;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ファンクションのDOMを解釈するクラス
 */
public class FunctionParser extends BaseObjectParser implements MapperConstants {
	/**
	 * Function用パーサを構築します。
	 * @param mappings マッピング
	 */
	public FunctionParser(Mappings mappings) {
		super("http://www.pelvonia.com/asteria/mapper", mappings);
	}

	/**
	 * マッピングを取得します。
	 * 
	 * @return マッピング
	 */
	public Mappings getMappings() {
		return (Mappings)getBaseHolder();
	}
	
	/**
	 * マッピングを設定します。
	 * @param mappings マッピング
	 */
	public void setMappings(Mappings mappings) {
		setBaseHolder(mappings);
	}


	/**
	 * デフォルトレイヤーを取得します。
	 * @return デフォルトレイヤー
	 */
	protected String getDefaultLayer() {
		return Mappings.DEFAULT_LAYER;
	}
	
	/**
	 * 新しくFunctionを作成します。
	 * <P/>指定された種類のFunctionに対するメタ情報を読み込みデフォルトのfunctionを生成します。
	 * @param translatorName Functionの種類
	 * @param name 名称
	 * @return 作成したFunction
	 */
	protected BaseObject createBaseObject(String translatorName, String name) {
		//#UC START# *40ADD710005C*
		// 指定されたFunctionが見つからなかった場合はnullになる
		FunctionManager fm = FunctionManager.getInstance();
		// A manager that was never set is treated like an unknown type instead of failing on a
		// null reference.
		Function f = fm == null ? null : fm.newInstance(translatorName);
	
		if (f == null) {
			// An unknown type reports error 2016 and yields a read-only substitute named after the
			// type, with an unlimited input and a default output, so the flow still loads and its
			// links can attach.
			processError(2016, translatorName);
			
			// 読み取り専用の代替Functionを生成する
			FunctionMetaData meta = new FunctionMetaData();
			FunctionInputConnector icon = new FunctionInputConnector();
			icon.setAcceptLinkCount(-1);			
			meta.setInputConnectorSet( new ConnectorSet(icon, 2));
			FunctionOutputConnector ocon = new FunctionOutputConnector();
			meta.setOutputConnectorSet( new ConnectorSet(ocon, 4));
			
			meta.setName(translatorName);
			f = (Function)meta.newInstance();
			f.init();		
			f.setReadOnly(true);
		}
		return f;
		//#UC END# *40ADD710005C*
	}
	
	/**
	 * 以下の名前要素のみを処理します。
	 *<UL>
	 *<LI>Input
	 *</UL>
	 * @param el 要素
	 * @param obj 生成済みオブジェクト
	 */
	protected void processOtherElement(Element el, BaseObject obj) {
		//#UC START# *40AEB54F0200*
		if (isTarget(el, "Input")) {
			processInput(el, obj);
		}		
		//#UC END# *40AEB54F0200*
	}
	
	/**
	 * inputの要素を読み込みます。
	 * @param el 要素
	 * @param obj 生成済みオブジェクト
	 */	
	private void processInput(Element el, BaseObject obj) {
		//#UC START# *40BED07E0178*
		Function f = (Function)obj;
		el.getAttribute("state");
		ConnectorSet cs = f.getInputConnectorSet();
		// A function without an input set reports error 2006, and its Input element is skipped.
		if (cs == null) {
			// Function"{0}"はInputコネクタをサポートしていません。
			processError(2006, obj.getName());
			return;
		}
		String name = el.getAttribute("name");
		// An Input without a name refers to the set's default connector, mirroring the serializer,
		// which omits the name for that connector.
		if (name.length() == 0) {
			name = cs.getDefaultConnector().getName(); 
		}
		FunctionInputConnector con = (FunctionInputConnector)cs.getConnector(name);
		// A name that matches no connector reports the same error 2006 and is skipped.
		if (con == null) {
			// Function"{0}"はInputコネクタをサポートしていません。
			processError(2006, obj.getName());
			return;
		}
		InputConnectorHelper helper = con.getHelper();
		// A helper is created on demand, limited by the connector's accept count.
		if (helper == null) {
			helper = new InputConnectorHelper(con, con.getAcceptLinkCount());
			con.setHelper(helper);
		}
		helper.beginParsing();
		Node node = el.getFirstChild();
		// Only Item children advance idx, so whitespace nodes do not shift positions. Items "a"
		// and "b" get indices 0 and 1, the indices the serializer uses to look up replace-target
		// properties.
		int idx = 0;
 		while (node != null) {
			if (isTarget(node, "Item")){
				
				String value = DOMUtil.getChildText((Element) node);
				helper.addLinkName(value, idx++);
			}
			node =  node.getNextSibling();
		}
		//#UC END# *40BED07E0178*
	}
}

/*
 * Writes a Function as a Function element in the mapper namespace with prefix "mp", the
 * counterpart of FunctionParser. Base object data goes through processBaseObject. Link names are
 * written as Item children of one Input element per input connector rather than as properties.
 */
package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.LinkNameProperty;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ファンクションのDOMを出力するクラスです。
 *
 */
public class FunctionSerializer extends BaseObjectSerializer implements MapperConstants {

	/**
	 * defaultLayerを無視するか
	 */
	private boolean _ignoreDefaultLayer = false;

	/**
	 * Constructor
	 * 
	 * @param doc 出力先のXMLドキュメント
	 */
	public FunctionSerializer(Document doc) {
		super(doc, "mp", "http://www.pelvonia.com/asteria/mapper");
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer#isIgnoreSystemProperty(Property)
	 */
	protected boolean isIgnoreSystemProperty(Property prop) {
		//#UC START# *4508A02E0222*
		if (prop instanceof LinkNameProperty) {
			// Link names are excluded here because processInputConnector writes them as Item
			// elements.
			return true;
		}
		return super.isIgnoreSystemProperty(prop);
		//#UC END# *4508A02E0222*
	}

	/**
	 * デフォルトレイヤーを取得します。
	 * @return デフォルトレイヤー
	 */
	protected String getDefaultLayer() {
		// After setIgnoreDefaultLayer(true), this returns null instead of the Mappings default
		// layer.
		return _ignoreDefaultLayer ? null : Mappings.DEFAULT_LAYER;
	}

	/**
	 * defaultLayerを無視するか設定
	 * @param ignore 無視する場合true
	 */
	public void setIgnoreDefaultLayer(boolean ignore) {
		_ignoreDefaultLayer = ignore;
	}

	/**
	 * 現在のFunction情報からDOM構造を作成します。
	 * @param obj 関数Obj
	 * @return Function要素
	 */
	public Element serialize(BaseObject obj) {
		//#UC START# *40AF129D01B9*
		Element el = createElement("Function");
		processBaseObject(obj, el);
		
		Function f = (Function)obj;

		ConnectorSet cs = f.getInputConnectorSet();
		if (cs != null) {
			Connector[] cons = cs.getConnectors();
			for (int i=0;i<cons.length;i++) {
				// Every input connector is cast to FunctionInputConnector. Connectors with nothing
				// to write return null and add no child.
				FunctionInputConnector con = (FunctionInputConnector)cons[i];
				// Connectorは入力コネクタだけに限定します。
				Element elCon = processInputConnector(f, con);
				if (elCon != null) {
					el.appendChild(elCon);
				}
			}
		}
		return el;
		//#UC END# *40AF129D01B9*
	}
	/**
	 * 入力コネクタに対して処理を行います。
	 * @param f ファンクション
	 * @param con 入力コネクタ
	 * @return Connector要素。出力するものがない場合はnull
	 */
	private Element processInputConnector(Function f, FunctionInputConnector con) {
		//#UC START# *4508A050024B*
		InputConnectorHelper helper = con.getHelper();
		// helperがない、またはリンク名がない場合
		if (helper == null || helper.size() == 0) {
			// Nothing is written when there is no helper, no recorded names, or no current link.
			return null;
		}
		// リンクが存在しない場合
		if (con.getLinkCount() == 0) {
			return null;
		}
		
		Element ret = createElement("Input");
		// The default connector is written without a name, which the parser maps back to the
		// default connector.
		if (!con.isDefaultConnector()) {
			ret.setAttribute("name", con.getName());
		}
		int linkCnt = 0;
		for (int i = 0; i < helper.size(); i++) {
			String value = helper.getLinkName(i);
			Element elItem = createElement("Item");
			// A null name marks a link that goes to a replace target. The Item then refers to the
			// property whose replace index is i, or, for a SubFunction, to a marker that keeps it
			// distinct from having no link; otherwise it stays empty.
			if (value != null) {
				DOMUtil.setChildText(elItem, value);
				linkCnt++;
			} else {
				// ここにきた場合、Replaceに接続していることになる。
				// つながっているプロパティを検索し、そのプロパティに対する参照を記述する。
				FlowProperty prop = f.getReplaceTargetProperty(i);
				if (prop != null) {
					elItem.setAttribute("refProp",prop.getName());
				/** 
				 * SubFunctionではnullを記述する。（リンクがないことと区別するため）
				 */
 				} else if (FunctionManager.NAME_SUBFUNCTION.equals(f.getObjectName())) {
					elItem.setAttribute("refProp","***NULL***");
				}
			} 
			ret.appendChild(elItem);
			
			// Only named items count toward the limit, so output stops once they equal the link
			// count. With names "a", null, "b", "c" and 2 links, the items are a, a refProp item
			// and b, and c is not written.
			if (linkCnt == con.getLinkCount()) {
				break;
			}
		}
		return ret;
		//#UC END# *4508A050024B*
	}
}

/*
 * Shared base for the kintone plugin methods. executeApi creates a new DOM document whose root
 * element is named by getMethodName, lets the subclass fill it in createXML, and returns it
 * wrapped in a PluginResponse. Subclasses append content through addFieldElement for field lists,
 * or through createXMLFromJSON, which maps JSON to elements recursively and turns keys into XML
 * names with toElementName. _doc and _root are instance fields replaced on each executeApi, so the
 * helpers work only within that call, and calls on one instance must not overlap.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.plugin;

import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnectionEntry;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.kintone.KintoneConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BasePluginMethod implements PluginMethod, KintoneConstants {
	/**
	 * Null until executeApi runs; each call replaces it, together with _root.
	 */
	protected Document _doc = null;
	protected Element _root = null;

	@Override
	public PluginResponse executeApi(TestContext context, VariableList param) throws FlowException {
		/* 結果XML作成 */
		_doc = DOMUtil.newInstance().createDocument();
		// The root is named by the subclass, for example "applist" or "fieldlist".
		_root = _doc.createElementNS(null, getMethodName());
		_doc.appendChild(_root);

		createXML(context, param);

		return new PluginResponse(_doc);
	}

	/**
	 * Appends <field name=".." type=".."/> directly under the root and returns the new element.
	 */
	protected Element addFieldElement(String name, String type) {
		Element fieldElement = _doc.createElementNS(null, "field");
		fieldElement.setAttributeNS(null, "name", name);
		fieldElement.setAttributeNS(null, "type", type);
		_root.appendChild(fieldElement);
		return fieldElement;
	}

	/**
	 * The call below is virtual, so a subclass override that returns null causes both the parent
	 * element and its children to be skipped.
	 */
	protected void addFieldElement(String name, String type, Map<String, String> subtableMap) {
		Element fieldElement = addFieldElement(name, type);
		if (fieldElement != null) {
			Iterator<String> iterator = subtableMap.keySet().iterator();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				Element subtableElement = _doc.createElementNS(null, "field");
				subtableElement.setAttributeNS(null, "name", key);
				subtableElement.setAttributeNS(null, "type", subtableMap.get(key));
				fieldElement.appendChild(subtableElement);
			}
		}

	}

	/**
	 * Turns a missing parameter into a FlowException that names it, instead of returning null.
	 */
	protected Value getParameterValue(VariableList param, String name) throws FlowException {
		Value value = param.getValue(name);
		if (value == null) {
			throw new FlowException("PluginMethod Parameter not found : " + name);
		}
		return value;
	}

	/**
	 * Returns the number of elements appended. For example, {"apps":[a,b]} yields two <apps>
	 * elements and returns 2, while an empty object returns 0.
	 */
	protected int createXMLFromJSON(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		List<Element> list = createElementList(_doc, jsonObject);
		for (Element node : list) {
			_root.appendChild(node);
		}
		return list.size();
	}

	/**
	 * プラグインメソッドを取得します。<br>
	 * 
	 * @return プラグインメソッド名
	 */
	public abstract String getMethodName();

	/**
	 * レスポンスXMLを作成します。<br>
	 * 
	 * @param context テストコンテキスト
	 * @param param   プラグインメソッドパラメータ
	 * @throws FlowException フローエンジンに関する例外が発生した場合
	 */
	public abstract void createXML(TestContext context, VariableList param) throws FlowException;

	/**
	 * JSONをXML要素に変換します。<br>
	 * 
	 * @param owner      ドキュメント
	 * @param jsonObject JSONオブジェクト(ルート要素)
	 * @return 要素リスト
	 */
	private List<Element> createElementList(Document owner, JSONObject jsonObject) throws JSONException {
		List<Element> list = new ArrayList<>();
		// getNames gives null for an object with no keys, and that case yields an empty list.
		String[] names = JSONObject.getNames(jsonObject);
		if (names == null) {
			return list;
		}
		for (String key : names) {
			// A JSON null becomes a Java null here, which createElement marks with isNull="true".
			Object value = jsonObject.isNull(key) ? null : jsonObject.get(key);
			// Array items become repeated sibling elements named after the key, so {"t":["x","y"]}
			// gives <t>x</t><t>y</t>. An empty array adds nothing. A nested array is wrapped as
			// {"array": inner}, so {"k":[[1,2]]} gives <k><array>1</array><array>2</array></k>.
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				int n = array.length();
				for (int i = 0; i < n; i++) {
					Object arrayValue = array.get(i);
					if (arrayValue instanceof JSONArray) {
						list.add(createElement(owner, key, new JSONObject().put("array", arrayValue)));
					} else {
						list.add(createElement(owner, key, arrayValue));
					}
				}
			} else {
				list.add(createElement(owner, key, value));
			}
		}
		return list;
	}

	/**
	 * JSONをXML要素に変換します。<br>
	 * 
	 * @param owner ドキュメント
	 * @param key   要素の名前
	 * @param value JSON値
	 * @return 要素
	 * @throws JSONException JSONが不正な場合
	 */
	private Element createElement(Document owner, String key, Object value) throws JSONException {
		/* 1プロパティ(子要素も複数あり得る)は1要素として変換 */
		Element newElement = owner.createElementNS(null, toElementName(key));

		/* プロパティ値の型に応じて子要素を設定 */
		if (value == null) {
			/* null値を表現 */
			newElement.setAttributeNS(null, "isNull", "true");
		} else if (value instanceof String) {
			// Strings, numbers and booleans all become a single text child, so their JSON types
			// are not kept in the XML.
			DOMUtil.setChildText(newElement, (String) value);
		} else if (value instanceof Number) {
			DOMUtil.setChildText(newElement, ((Number) value).toString());
		} else if (value instanceof Boolean) {
			DOMUtil.setChildText(newElement, ((Boolean) value).toString());
		} else if (value instanceof JSONObject) {
			// A nested object is converted recursively, and its keys become child elements.
			for (Element element : createElementList(owner, (JSONObject) value)) {
				newElement.appendChild(element);
			}
		} else if (value instanceof JSONArray) { /* JSONArrayの中にJSONArrayは想定しない */
			throw new IllegalArgumentException("Json array must not exist : " + key);
		}

		return newElement;
	}

	/**
	 * XML名として不適切な文字を'_'に変換します。<br>
	 * 
	 * @param name 名前
	 * @return XML名
	 */
	private String toElementName(String name) {
		return toElementName(name, "_");
	}

	/**
	 * XML名として不適切な文字を変更文字列に変換します。<br>
	 * 
	 * @param name        名前
	 * @param replacement 変更文字列
	 * @return XML名
	 */
	private String toElementName(String name, String replacement) {
		// An empty name returns an empty string.
		if (name.length() <= 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		char c = name.charAt(0);
		// The first character is kept only if it is a letter or '_'. Each later character is kept
		// only if it is a name character other than ':'. Every rejected character becomes one
		// replacement string, so "$id" becomes "_id" and "1st:name" becomes "_st_name".
		if (com.pelvonia.ipex.util.Character.isLetter(c) || c == '_') {
			buf.append(c);
		} else {
			buf.append(replacement);
		}
		for (int i = 1; i < name.length(); i++) {
			c = name.charAt(i);
			if (com.pelvonia.ipex.util.Character.isNameChar(c) == false || c == ':') {
				buf.append(replacement);
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * kintone接続情報の取得
	 */
	protected KintoneConnectionEntry getKintoneConnection(TestContext context, VariableList param) {
		// Returns null when there is no "connection" parameter. When the lookup fails or finds no
		// entry, an unchecked exception naming the connection is thrown.
		Value connection = param.getValue("connection");
		if (connection != null) {
			String connectionName = connection.strValue();
			KintoneConnectionEntry entry = null;
			try {
				// The cast assumes the context stores this name as a KintoneConnectionEntry; any
				// other type would raise ClassCastException.
				entry = (KintoneConnectionEntry) context.getConnectionEntry("KintoneConnection", connectionName);
			} catch (FlowException e) {
				throw new IllegalStateException("Kintone connection not found : " + connectionName, e);
			}
			if (entry == null) {
				throw new IllegalStateException("Kintone connection not found : " + connectionName);
			}
			return entry;
		}
		return null;
	}

}

/*
 * Asks the flow engine's plugin mechanism for kintone information and turns the replies into plain
 * Java collections for the dialogs. Each public method builds a PluginRequest tagged with the
 * component name chosen at construction. It sets a "method" parameter (applist, fieldlist or
 * kintoneget) plus the connection and other parameters, sends the request through
 * PluginUtil.pluginCall and reads the reply's DOM document. Private helpers walk that XML into
 * maps, while getList reuses getText and parses the JSON it returns. An instance holds only the
 * component name, so the methods may be called in any order.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * プラグインメソッド用
 */
public class PluginMethods {
	/**
	 * Sent as the name of every PluginRequest; it is assigned only by the constructors.
	 */
	private String _componentName = null;

	/**
	 * コンストラクタ<br>
	 * コンポーネント名は 「KintoneRecord(Get)」
	 */
	public PluginMethods() {
		_componentName = "KintoneRecord(Get)";
	}

	/**
	 * コンストラクタ
	 *
	 * @param componentName	コンポーネント名
	 */
	public PluginMethods(String componentName) {
		_componentName = componentName;
	}

	/**
	 * プラグインを利用 アプリケーションリストを取得する
	 *
	 * @param connectionName	kintone 接続名
	 * @return	Map Map(アプリケーション名, Map(パラメータ名, 値))
	 * @throws IOException
	 */
	public Map<String, Map<String, String>> getApplicationList(String connectionName) throws IOException {
		// Without a connection name no plugin call is made and an empty map is returned.
		if (StringUtil.isEmpty(connectionName)) {
			return createApplicationList(null);
		}
		else {
			PluginRequest request = new PluginRequest(_componentName);
			request.setParamString("method",	"applist");
			request.setParamString("connection",	connectionName);
			PluginResponse res = PluginUtil.pluginCall(request);
			return createApplicationList(res.getDocument());
		}
	}
	
	/**
	 * Every child of the root must be an apps element; any other child, including a whitespace
	 * text node, aborts the whole parse with an IOException whose message is built from that node
	 * and its following siblings. Each apps element becomes one map keyed by the text of its name
	 * child, so two apps with the same name keep only the later one, and an app without a name
	 * child is stored under the empty string.
	 */
	private Map<String, Map<String, String>> createApplicationList(Document doc) throws IOException {
		Map<String, Map<String, String>> ret = new HashMap<String, Map<String, String>>();
		if (doc != null) {
			Node node = doc.getDocumentElement().getFirstChild();
			while(node != null) {
				if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("apps")) {
					throw new IOException(createErrorMessage(node));
				}
				Map<String, String> map = new HashMap<String, String>();
				String appName = "";
				NodeList appinfos = node.getChildNodes();
				for (int index = 0; index < appinfos.getLength(); index++){
					Node appinfoNode = appinfos.item(index);
					if (appinfoNode.getNodeType() == Node.ELEMENT_NODE) {
						String name = appinfoNode.getNodeName();
						if (name.equals("name")) {
							appName = appinfoNode.getTextContent();
							map.put(name, appName);
						}
						else if (name.equals("modifier") || name.equals("creater")) {
							// User entries are flattened into dotted keys, so a child element
							// named code under modifier is stored as modifier.code.
							for(Node modifierNode = appinfoNode.getFirstChild(); modifierNode != null; modifierNode = modifierNode.getNextSibling()) {
								if (modifierNode.getNodeType() == Node.ELEMENT_NODE) {
									String modifierNodeName  = modifierNode.getNodeName();
									String modifierNodeValue = modifierNode.getTextContent();
									map.put(name +"." +modifierNodeName, modifierNodeValue);
								}
							}
						}
						else {
							// An isNull attribute, whatever its value, stores an empty string
							// instead of the element's text.
							if(((Element)appinfoNode).hasAttributeNS(null, "isNull")) {
								map.put(name, "");
							}
							else {
								String value = appinfoNode.getTextContent();
								map.put(name, value);
							}
						}
					}
				}
				ret.put(appName, map);
				
				node = node.getNextSibling();
			}
		}

		return ret;
	}

	/**
	 * Joins with single spaces the text of the given node and of its following siblings while they
	 * are named id, message or code; for example, an id reading A followed by a code reading B
	 * gives "A B". If the given node is null or has another name, the message is empty.
	 */
	private String createErrorMessage(Node node) {
		StringBuilder sb = new StringBuilder(128);
		while (node != null && (node.getNodeName().equals("id") || node.getNodeName().equals("message") || node.getNodeName().equals("code"))) {
			if (sb.length() != 0) {
				sb.append(" ");
			}
			sb.append(node.getTextContent());
			node = node.getNextSibling();
		}
		
		return sb.toString();
	}

	/**
	 * プラグインを利用 アプリケーションのフィールドリストを取得する
	 *
	 * @param connectionName	kintone 接続名
	 * @param applicationId		アプリケーションID
	 * @return	List&lt;Map&lt;String, String&gt;&gt; のリスト<br>
	 *          Map のキーは name と type で、フィールド名とフィールド型を返す<br>
	 *          サブテーブルの場合は、subtable のキーにサブテーブルのフィールド名をセットする
	 * @throws IOException
	 */
	public List<Map<String, String>> getApplicationFieldList(String connectionName, String applicationId) throws IOException {
		PluginRequest request = new PluginRequest(_componentName);
		request.setParamString("method",	"fieldlist");
		request.setParamString("applicationId",	applicationId);
		request.setParamString("connection",	connectionName);
		PluginResponse res = PluginUtil.pluginCall(request);
		return createApplicationFieldList(res.getDocument());		
	}
	
	/**
	 * Returns one map per element child of the root in document order, with name and type taken
	 * from that element's attributes; non-element children are skipped.
	 */
	private List<Map<String, String>> createApplicationFieldList(Document doc) {
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

		Node node = doc.getDocumentElement().getFirstChild();
		while(node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap nmap = node.getAttributes();
				String fieldName	= nmap.getNamedItemNS(null, "name").getTextContent();
				String fieldType	= nmap.getNamedItemNS(null, "type").getTextContent();
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", fieldName);
				map.put("type", fieldType);
				ret.add(map);
				
				// A subtable is listed itself and is then followed by one entry per inner field,
				// each also carrying subtable set to the outer field name; for example, subtable T
				// holding field X gives {name=T, type=…} and then {name=X, type=…, subtable=T}.
				if (fieldType.equals(FieldType.SUBTABLE.toString())) {
					Node subnode = node.getFirstChild();
					while(subnode != null) {
						if (subnode.getNodeType() == Node.ELEMENT_NODE) {
							NamedNodeMap subnmap = subnode.getAttributes();
							String subFieldName	= subnmap.getNamedItemNS(null, "name").getTextContent();
							String subFieldType	= subnmap.getNamedItemNS(null, "type").getTextContent();
							Map<String, String> subMap = new HashMap<String, String>();
							subMap.put("name", subFieldName);
							subMap.put("type", subFieldType);
							subMap.put("subtable", fieldName);
							ret.add(subMap);
						}
						subnode = subnode.getNextSibling();
					}
				}
			}
			node = node.getNextSibling();
		}
		
		return ret;
	}

	/**
	 * プラグインを利用 kintoneからデータを取得し json 形式の テキストを返す
	 *
	 * @param connectionName	kintone 接続名
	 * @param applicationId		アプリケーションID
	 * @param query	kintoneでクエリで使用する検索クエリ
	 * @param columnList	取得したいフィールドの一覧
	 * @return	json形式のテキスト
	 * @throws IOException
	 */
	public String getText(String connectionName, String applicationId, String query, List<String> columnList) throws IOException {
		PluginRequest request = new PluginRequest(_componentName);
		request.setParamString("method",	"kintoneget");
		request.setParamString("applicationId",	applicationId);
		request.setParamString("query",	query);

		// Column names are joined with single spaces, so [A, B] becomes "A B"; an empty list sends
		// no columns parameter at all.
		String columns = "";
		for (String c : columnList) {
			if (columns.length() != 0) {
				columns += " ";
			}
			columns += c;
		}
		if (columns.length() > 0) {
			request.setParamString("columns",	columns);
		}
		request.setParamString("connection",	connectionName);
		PluginResponse res = PluginUtil.pluginCall(request);
		Document doc = res.getDocument();

		// The reply carries the JSON as the text content of the root element.
		String json = doc.getDocumentElement().getTextContent();		
		return json;
	}

	/**
	 * プラグインを利用 kintoneからデータを取得し jsonを解析してMapのリストに変換する
	 *
	 * @param connectionName	kintone 接続名
	 * @param applicationId		アプリケーションID
	 * @param query	kintoneでクエリで使用する検索クエリ
	 * @param columnList	取得したいフィールドの一覧
	 * @return	List&lt;Map&lt;String, String&gt;&gt; のリスト
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Map<String, String>> getList(String connectionName, String applicationId, String query, List<String> columnList) throws IOException, JSONException {
		List<Map<String, String>> res = new ArrayList<Map<String, String>>();

		// Only the first element of the records array is converted, so the list holds at most one
		// map, and an empty array gives an empty list. getJSONArray throws JSONException when
		// records is absent.
		String json = getText(connectionName, applicationId, query, columnList);
		JSONObject jsonObject = new JSONObject(json);
		JSONArray records = jsonObject.getJSONArray("records");
		if (records != null && records.length() > 0) {
			JSONObject record = (JSONObject)records.get(0);
			String[] fields = JSONObject.getNames(record);
			Map<String, String> map = new HashMap<String, String>();
			for (String field : fields) {
				JSONObject fieldObject = record.getJSONObject(field);
				String type = fieldObject.getString("type");
				if (type.equals("SUBTABLE")) {
					map.put(field, fieldObject.getString("value"));
				}
				else if (type.equals("STATUS_ASSIGNEE") || type.equals("CREATOR") || type.equals("MODIFIER") || type.equals("USER_SELECT") || type.equals("FILE")) {
					// Only the first user or file in the value array is kept, and each of its keys
					// becomes "field.key". An empty array adds no keys.
					JSONArray datas = fieldObject.getJSONArray("value");
					JSONObject data = datas.length() > 0 ? datas.getJSONObject(0) : null;
					String[] dataNames = data != null ? JSONObject.getNames(data) : new String[0];
					for (String dataName : dataNames) {
						String value = data.getString(dataName);
						map.put(field +"." +dataName, value);
					}
				}
				else {
					// Every other field type maps the field name straight to its value string.
					map.put(field, fieldObject.getString("value"));
				}
			}
			
			res.add(map);
		}
		
		return res;
	}

}

package com.pelvonia.asteria.flowlibrary2.component.plugincall.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * プラグイン通信用のJSON文字列を作成するユーティリティークラス。
 *
 * <pre>
 * 生成されるJSON文字列は以下の形式で出力される。
 *
 * [JSON文字列]
 *
 * {
 *     "parameter":[
 *         {
 *             "name":"hoge",
 *             "value":"fuga"
 *         },
 *         (中略)
 *         {
 *             "name":"pomu",
 *             "value":"popo"
 *         }
 *     ]
 * }
 * </pre>
 */
public class JSONUtil {

	public static final String PARAMETER = "parameter";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_VALUE = "value";

	private JSONObject _json = null;

	/**
	 * コンストラクタ。
	 *
	 * @throws JSONException JSON形式の例外が発生した場合
	 */
	public JSONUtil() throws JSONException {
		_json = new JSONObject();
	}

	/**
	 * JSON文字列を元にJSONUtilオブジェクトを構築する。
	 *
	 * @param json JSON形式の文字列
	 * @throws JSONException JSON形式の例外が発生した場合
	 */
	public JSONUtil(String json) throws JSONException {
		_json = new JSONObject(json);
	}

	/**
	 * パラメータ名と値の組を追加する。
	 * 
	 * @param paramName パラメータ名
	 * @param paramValue パラメータ値
	 * @exception JSONException 
	 */
	public void add(String paramName, Object paramValue) throws JSONException {
		// A pair with a null name or null value is dropped without error.
		if(null != paramName && null != paramValue) {
			JSONObject param = new JSONObject();
			param.put(PARAM_NAME, paramName);
			param.put(PARAM_VALUE, paramValue);
			// Each call adds one {"name","value"} object to the "parameter" array.
			_json.append(PARAMETER, param);
		}
	}

	/**
	 * 値のリストと名前の組を追加する。
	 * 
	 * @param paramName パラメータ名
	 * @param params パラメータ値のリスト
	 * @throws JSONException 
	 */
	public void add(String paramName, List<Object> params) throws JSONException {
		// A null or empty list adds nothing. Otherwise the list is stored as one JSON array value
		// under the name.
		if(null != params && params.size() > 0) {
			JSONArray array = new JSONArray(params);
			add(paramName, array);
		}
	}

	/**
	 * JSON文字列の構造を元にMapのオブジェクトを作成して返却する。
	 * 
	 * @return JSON文字列の構造を元にしたMapオブジェクト
	 * @throws JSONException 
	 */
	public Map<String, Object> get() throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONArray array = _json.getJSONArray(PARAMETER);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject obj = array.getJSONObject(i);
			// Each name must be a string for this cast to succeed.
			String name = (String)obj.get(PARAM_NAME);
			Object value = obj.get(PARAM_VALUE);
			if(value != null) {
				// When names repeat, the later entry replaces the earlier one in the map.
				map.put(name, value);
			}
		}
		return map;
	}

	public String toString() {
		return _json.toString();
	}

}

/*
 * Decodes the JSON text of the single input stream into output streams, one JSON object per
 * stream. execute trims the input, emits an empty stream for blank input, parses the text into a
 * JsonList and sends its first object. In loop mode (Type true), executeLoop sends each further
 * object and returns 2 once the list is used up. _jsonIterator is the state carried between these
 * calls; it is cleared at the start of execute, when the loop ends and at endFlow.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONの復号化を行うコンポーネントです。
 */
public class JSONDecodeComponent extends SimpleComponent {

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "JSONDecode";

	/** プロパティ名：ルート要素名 */
	private static final String PROP_ROOT = "Root";
	/** プロパティ名：JSONループ */
	private static final String PROP_TYPE = "Type";
	/** タイプが単体モードなのにJSONが配列である */
	private static final String ERROR_INVALID_TYPE_PROPERTY = "1";
	/** 復号化対象のJSONが存在しない */
	private static final String ERROR_NOT_FOUND_JSON = "2";
	/** JSONフォーマット異常 */
	private static final String ERROR_JSON_FORMAT = "3";
	/** ルート要素の名前の指定が不正 */
	private static final String ERROR_ROOT_NOT_EXIST = "4";
	/** JSONの変換が行えない */
	private static final String ERROR_CONVERT = "5";

	public String getComponentName() {
		return COMPONENT_NAME;
	}
	/** ルートプロパティ */
	private StringProperty _propRoot = new StringProperty(PROP_ROOT, false, true);
	/** タイププロパティ */
	private BooleanProperty _propType = new BooleanProperty(PROP_TYPE, true, false, false);
	/** JSONのイテレータ */
	private Iterator<JSONObject> _jsonIterator = null;

	/**
	 * コンストラクタ。
	 */
	public JSONDecodeComponent() {
		// 入力定義
		// 1本の入力
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(2);
		// コンテナ:不可
		getInputConnector().setAcceptContainer(false);
		// 出力定義
		getOutputConnector().setAcceptType(280);

		registProperty(_propRoot);
		registProperty(_propType);
	}

	/**
	 * Drops the iterator when the flow ends, including after a loop that did not run to its end.
	 */
	@Override
	public void endFlow(ExecuteContext context) {
		// 後処理
		clearJson();
	}

	@Override
	public boolean loopPossibility() {
		return _propType.booleanValue();
	}

	/**
	 * Clearing first means an iterator left by an earlier run is never resumed by this one.
	 */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {

		// 後処理
		clearJson();

		// 出力ストリームファクトリを取得する
		StreamFactory factory = getOutputConnector().getStreamFactory();

		// 復号化対象JSON文字列を取得
		String json = getInputConnector().getStream().strValue();
		// 復号化対象JSONの前後の空白を削除
		json = json.trim();

		// 復号化対象が空の場合は空のストリームを出力
		if (StringUtil.isEmpty(json)) {
			// Input that is empty after trimming yields an empty stream and ends the component
			// without any loop.
			getOutputConnector().setStream(factory.createEmptyStream());
			return true;
		}

		// プロパティ値の取得
        boolean isLoop = _propType.booleanValue();
		// Only the first non-blank character decides: text starting with '[' is treated as an
		// array, anything else as a single object.
		boolean isJsonArray = isJsonArray(json);

		// Without loop mode only one object can be emitted, so an array is refused before parsing,
		// even one holding a single element.
		if (!isLoop) {
			// タイプが単体モードの際にJSONが配列の場合例外
			if(isJsonArray) {
				throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_TYPE_PROPERTY);
			}
		}
		String root = null;
		// The Root property is used only when the output factory's type is 256; for any other
		// factory root stays null and objects are not wrapped.
		if(factory.getType() == 256) {
			root = _propRoot.strValue();
		}
		try {
			// All of the JSON is parsed here at once; a syntax error arrives as code 3 and is
			// mapped to ERROR_JSON_FORMAT.
			_jsonIterator = new JsonList(json, root).iterator();
		} catch (JsonConvertException e) {
			throw getFlowException(e);
		}
		// An empty array '[]' gives no objects and is reported as missing JSON.
		if(!_jsonIterator.hasNext()) {
			throw new ComponentExceptionByMessageCode(this, ERROR_NOT_FOUND_JSON);
		}

		try {
			getOutputConnector().setStream(JsonUtil.convertJsonToStream(_jsonIterator.next(), factory));
		} catch (JsonConvertException e) {
			throw getFlowException(e);
		} catch (StreamException ex) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CONVERT, ex);
		}

		// Returns true when not looping; in loop mode it returns false and leaves any remaining
		// objects to executeLoop.
		return !isLoop;
	}

	/**
	 * Returns 1 after emitting another object, and 2 when none are left or no iterator exists; for
	 * '[a,b,c]', execute sends a, then successive calls return 1, 1 and 2.
	 */
	@Override
	public int executeLoop(ExecuteContext context) throws FlowException {

		if (_jsonIterator != null) {

			// JSONの復号化の結果からストリームを生成する
			if(_jsonIterator.hasNext()) {
				try {
					getOutputConnector().setStream(JsonUtil.convertJsonToStream(_jsonIterator.next(), getOutputConnector().getStreamFactory()));
					return 1;
				} catch (JsonConvertException e) {
					throw getFlowException(e);
				} catch (StreamException ex) {
					throw new ComponentExceptionByMessageCode(this, ERROR_CONVERT, ex);
				}
			}

			// 後処理
			clearJson();
		}

		return 2;
	}

    /**
     * 後処理。
     */
    private void clearJson() {

		if (_jsonIterator != null) {
			_jsonIterator = null;
		}
    }

    /**
     * JSONConvertExceptionからFlowExceptionを生成します。
     * @param e JSONConvertException
     * @return 生成されたFlowException
     */
    private FlowException getFlowException(JsonConvertException e) {

		// JsonConvertException codes map to message codes: 3 to the format error, 4 and 5 to the
		// root error, and any other code to the general conversion error.
		String errorCode = ERROR_CONVERT;

		switch (e.getCode()) {
		case 3:
			errorCode = ERROR_JSON_FORMAT;
			break;
		case 4:
		case 5:
			errorCode = ERROR_ROOT_NOT_EXIST;
			break;
		}

		return new ComponentExceptionByMessageCode(this, errorCode, e);

	}

    /**
     * Both callers pass trimmed text already checked to be non-empty, so charAt(0) always has a
     * character to read.
     */
    private static boolean isJsonArray(String json) {
    	return (json.charAt(0) == '[') ? true : false;
    }

    /**
     * JSONを入れるリスト。
     */
	private class JsonList {

		/**
		 * JSONを入れるリスト。
		 */
		List<JSONObject> _list = new ArrayList<JSONObject>();

		/**
		 * コンストラクタ。
		 * @param json JSON文字列
		 * @param root ルート要素名。ルート要素が存在しない場合はnull
		 * @throws JsonConvertException JSONをリストに入れる際の例外
		 */
        JsonList(String json, String root) throws JsonConvertException {
        	// Array elements are added one by one, and non-array text must parse as one object;
        	// any JSONException, including one raised while adding, becomes code 3.
        	try {
				if (isJsonArray(json)) {
					JSONArray array = new JSONArray(json);
					for (int i = 0, n = array.length(); i < n; ++i) {
						add(array.get(i), root);
					}
				} else {
					// 配列ではない場合はそのまま追加する
					JSONObject oj = new JSONObject(json);
					add(oj, root);
				}
			} catch (JSONException e) {
	            throw new JsonConvertException(3, e);
			}
        }

        /**
         * イテレータを取得します。
         * @return JSONのイテレータ
         */
        public Iterator<JSONObject> iterator() {
        	return _list.iterator();
        }
        /**
         * JSONのサイズを取得します。
         * @return JSONのサイズ
         */
        public int size() {
        	return _list.size();
        }
        /**
         * 指定された場所のJSONを取得します。
         * @param index 位置
         * @return 指定された位置のJSON
         */
        public JSONObject get(int index) {
        	return _list.get(index);
        }

        /**
         * JSONをリストに追加します。
         * @param elm Json要素
         * @param root ルート要素の名前
         * @throws JSONException JSONをリストに追加する際の例外
         */
        private void add(Object elm, String root) throws JSONException {
        	// Non-object array elements are wrapped under the key 'array', and a non-empty root
        	// wraps the result once more: with root 'r', '[1,{"a":2}]' becomes {"r":{"array":1}}
        	// and {"r":{"a":2}}.
        	JSONObject oj = null;
        	if (elm instanceof JSONObject) {
        		oj = (JSONObject) elm;
        	} else {
        		oj = new JSONObject().put("array", elm);
        	}
        	if(!StringUtil.isEmpty(root)) {
                oj = new JSONObject().put(root, oj);
        	}
        	_list.add(oj);
        }
	}
}

/*
 * Shared base for flow components that run JsonPath expressions over a JSON stream whose document
 * sits under a "root" key. A subclass builds a JsonPathProcessor from its input stream and the
 * execute context. The processor substitutes variables into each expression, with the stream's
 * variables bound under "stream", and validates it. It then reads the matches as a JSONArray
 * wrapped into JsonItem values, or edits its parsed document. Results leave through
 * setOutputStreamAsJson, which wraps each value under "root" again, and failures surface as
 * ComponentExceptionByMessageCode with one of the ERROR_CODE values.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.jsonpath.plugin.JsonPathReceiver;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.condition.NamedVariables;
import com.pelvonia.asteria.flowlibrary2.condition.StreamVariablesProvider;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryJSON;
import org.json.JSONArray;
import org.json.JSONObject;
import com.pelvonia.asteria.util.json.JsonUtil;
import com.pelvonia.asteria.util.jsonpath.JsonPathUtil;
import com.pelvonia.asteria.value.Value;
import com.jayway.jsonpath.DocumentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JsonPathComponentBase extends SimpleComponent {

	protected static final String ERROR_CODE_INVALID_JSON_PATH = "1";
	protected static final String ERROR_CODE_NOT_MATCH = "2";
	protected static final String ERROR_CODE_JSON_ERROR = "3";
	protected static final String ERROR_CODE_CONVERT_ERROR = "4";
	protected static final String ERROR_CODE_INVALID_NAME_OR_INDEX = "5";
	protected static final String ERROR_CODE_CONFLICT = "6";
	protected static final String ERROR_CODE_CAN_NOT_INSERT = "7";
	protected static final String ERROR_CODE_INPUT_NOT_FOUND = "8";
	protected static final String ERROR_CODE_IS_CONTAINER = "9";

	/**
	 * Attribute keys in an entry's attribute map: the declared value type and the literal fallback
	 * value.
	 */
	protected static final String TYPE = "ValueType";
	protected static final String VALUE = "Value";

	protected StringProperty _onConflictProperty = new StringProperty("OnConflict", true);

	public JsonPathComponentBase() {
		registerPluginCallReceiverClass(JsonPathReceiver.class);
	}

	/**
	 * Emits several results as one container stream holding one JSON stream per item, in list
	 * order.
	 */
	protected void setOutputStreamAsJson(List<JsonItem> jsonItemList)
		throws StreamException {
		StreamDataContainer container = new StreamDataContainer(512);
		for (JsonItem jsonItem : jsonItemList) {
			container.addStream(createOutputStream(jsonItem.value()));
		}
		getOutputConnector().setStream(container);
	}

	protected void setOutputStreamAsJson(JsonItem json) throws StreamException {
		getOutputConnector().setStream(createOutputStream(json.value()));
	}

	/**
	 * Wraps the value as {"root": value}, the shape getJsonObject unwraps. The output connector's
	 * factory is cast to StreamFactoryJSON, so that connector must produce JSON streams.
	 */
	private StreamDataJSON createOutputStream(Object jsonObject)
		throws StreamException {
		JSONObject streamObject = new JSONObject();
		streamObject.put("root", jsonObject);
		StreamFactoryJSON factory = (StreamFactoryJSON)getOutputConnector()
			.getStreamFactory();
		return factory.create(streamObject);
	}

	public static record JsonItem(Object value) implements Cloneable{

		public boolean isJsonObject() {
			return value() instanceof JSONObject;
		}
		public boolean isJsonArray() {
			return value() instanceof JSONArray;
		}
		public final String toString() {
			return value().toString();
		}

		@Override
		protected JsonItem clone() {
			return new JsonItem(JsonUtil.reproduce(value()));
		}
	}

	public class JsonPathProperty extends ExtendedCategoryProperty {
		public JsonPathProperty(String name) {
			super(name);
		}

		/**
		 * Resolves an entry's value in one of three cases. If the runtime value is null, the
		 * literal Value attribute is parsed as ValueType. If ValueType is absent or names another
		 * type than the runtime value's, the runtime value's string form is parsed as ValueType.
		 * Only when the types agree is the runtime value returned as is. A parse failure becomes
		 * CONVERT_ERROR with the type and the text.
		 */
		public Value getJsonValue(String name) throws ComponentException {
			Map<String, String> attributeMap = getAttributeMap(name);
			String typeString = attributeMap.get(TYPE);
			Value value = getValue(name);
			String valueString;
			if (value.getValue() == null) {
				valueString = attributeMap.get(VALUE);
			} else if (typeString == null || !typeString.equals(value.getType().toString())){
				valueString = value.strValue();
			} else {
				return value;
			}
			try {
				return new Value(Value.strToType(typeString), valueString);
			} catch(Exception e) {
				throw new ComponentExceptionByMessageCode(JsonPathComponentBase.this, ERROR_CODE_CONVERT_ERROR, typeString, valueString);
			}
		}
	}

	public JsonPathProcessor createProcessor(StreamDataJSON jsonStream, ExecuteContext context)
		throws StreamException {
		return new JsonPathProcessor(jsonStream, context, false);
	}

	/**
	 * Same as createProcessor except that the document goes through JsonUtil.reproduce before
	 * parsing; JsonUpdateComponent and JsonPathStringComponent use this one.
	 */
	public JsonPathProcessor createProcessorForEditing(StreamDataJSON jsonStream, ExecuteContext context)
		throws StreamException {
		return new JsonPathProcessor(jsonStream, context, true);
	}

	protected class JsonPathProcessor {
		private JsonPathUtil _jsonPathUtil;
		private DocumentContext _document;
		private boolean _suppresEmptyException = false;
		private NamedVariables _variableProvider;
		private StreamVariablesProvider _streamVariableProvider;

		/**
		 * Binds a StreamVariablesProvider for the input stream under "stream" in the context's
		 * NamedVariables, so expressions can refer to that stream's variables. It then parses the
		 * unwrapped "root" value into the DocumentContext used by every read and edit.
		 */
		private JsonPathProcessor(StreamDataJSON jsonStream, ExecuteContext context, boolean doClone)
			throws StreamException {
			_jsonPathUtil = new JsonPathUtil();
			NamedVariables variableProvider = context.getNamedVariables();
			StreamVariablesProvider streamVariableProvider = new StreamVariablesProvider();
			streamVariableProvider.setStream(jsonStream);
			variableProvider.setMapable("stream", streamVariableProvider);
			_variableProvider = variableProvider;
			_streamVariableProvider = streamVariableProvider;
			_jsonPathUtil.setVariableProvider(variableProvider);
			Object jsonObject = getJsonObject(jsonStream);
			if (doClone) {
				jsonObject = JsonUtil.reproduce(jsonObject);
			}
			_document = JsonPathUtil.parse(jsonObject);
		}

		/**
		 * When true, a path that matches nothing yields an empty list instead of NOT_MATCH, and
		 * set and delete skip their match check; evaluateAndGetFirst still throws on an empty
		 * result.
		 */
		public void setSuppresEmptyException(boolean suppresEmptyException) {
			_suppresEmptyException = suppresEmptyException;
		}

		public List<JsonItem> evaluate(String jsonPathExpression)
			throws ComponentException {
			List<JsonItem> result = new ArrayList<>();
			return evaluate(jsonPathExpression, result);
		}

		public <T extends List<JsonItem>> T evaluate(String jsonPathExpression, T result)
			throws ComponentException {
			String jsonPath = getJsonPath(jsonPathExpression);
			JSONArray array = getResult(jsonPath);
			array.forEach(item -> result.add(new JsonItem(item)));
			return result;
		}

		/**
		 * The explicit empty check keeps NOT_MATCH even when empty results are suppressed; without
		 * it, get(0) would fail on an empty array.
		 */
		public JsonItem evaluateAndGetFirst(String jsonPathExpression)
			throws ComponentException {
			String jsonPath = getJsonPath(jsonPathExpression);
			JSONArray array = getResult(jsonPath);
			if (array.isEmpty()) {
				throwComponentException(ERROR_CODE_NOT_MATCH, jsonPath);
			}
			return new JsonItem(array.get(0));
		}

		/**
		 * The match check comes first, so a path that selects nothing raises NOT_MATCH unless
		 * suppressed; other document exceptions become JSON_ERROR with their message.
		 */
		public void delete(String jsonPathExpression) throws ComponentException {
			String jsonPath = getJsonPath(jsonPathExpression);
			requireMatch(jsonPath);
			try {
				_document.delete(jsonPath);
			} catch (ClassCastException e) {
				//ClassCastExceptionは無視する
			} catch (Exception e) {
				throwComponentException(ERROR_CODE_JSON_ERROR, e.getMessage());
			}

		}

		/**
		 * Stores value.getValue() at each location the path selects, with the same match check and
		 * error mapping as delete. Edits build up in the processor's document, which getJson
		 * returns.
		 */
		public void set(String jsonPathExpression, Value value) throws ComponentException {
			String jsonPath = getJsonPath(jsonPathExpression);
			requireMatch(jsonPath);
			try {
				_document.set(jsonPath, value.getValue());
			} catch (ClassCastException e) {
				//ClassCastExceptionは無視する
			} catch (Exception e) {
				throwComponentException(ERROR_CODE_JSON_ERROR, e.getMessage());
			}
		}

		/**
		 * Substitution runs before validation, so the path that is checked is the concrete one.
		 * The "stream" mapping is set again because NamedVariables comes from the context, and
		 * another processor on that context would have bound its own stream. Any exception becomes
		 * INVALID_JSON_PATH, carrying the path as far as it was built.
		 */
		public String getJsonPath(String jsonPathExpression) throws ComponentException {
			String jsonPath = "";
			try {
				_variableProvider.setMapable("stream", _streamVariableProvider);
				jsonPath = _jsonPathUtil.applyVariablesToExpr(jsonPathExpression);
				_jsonPathUtil.isValidJsonPath(jsonPath);
			} catch (Exception e) {
				throwComponentException(ERROR_CODE_INVALID_JSON_PATH, jsonPath);
			}
			return jsonPath;
		}

		public JsonItem getJson() {
			return new JsonItem(_document.json());
		}

		private void requireMatch(String jsonPath) throws ComponentException {
			if (_suppresEmptyException) {
				return;//suppresEmptyがtrueの時は一致するかどうかは気にしない
			}
			//一致しなければgetResultが例外を投げる
			getResult(jsonPath);
		}

		/**
		 * throwComponentException always throws, so array is never null after the catch. An empty
		 * result throws NOT_MATCH with the concrete path unless suppression is on.
		 */
		private JSONArray getResult(String jsonPath) throws ComponentException {
			JSONArray array = null;
			try {
				array = JsonPathUtil.read(_document, jsonPath);
			} catch (Exception e) {
				throwComponentException(ERROR_CODE_JSON_ERROR, e.getMessage());
			}
			if (!_suppresEmptyException && array.isEmpty()) {
				throwComponentException(ERROR_CODE_NOT_MATCH, jsonPath);
			}
			return array;
		}

		/**
		 * A stream without a "root" key is treated as an empty object, so paths are evaluated
		 * against {} instead of failing.
		 */
		protected Object getJsonObject(StreamDataJSON stream) throws StreamException {
			JSONObject jsonObject = stream.getJson();
			if (jsonObject.has("root")) {
				return jsonObject.get("root");
			} else {
				return new JSONObject();
			}
		}

		private void throwComponentException(String errorCode, String arg) throws ComponentException {
			throw new ComponentExceptionByMessageCode(JsonPathComponentBase.this, errorCode, arg);
		}
	}
}

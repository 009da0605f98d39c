/*
 * Reads values out of the input JSON without changing the stream. For each entry of the "Get"
 * property, it takes the first match of the entry's JsonPath attribute, converts that match's text
 * to the entry's ValueType and stores the result as a stream variable named after the entry. It
 * then passes the input stream on.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

import java.util.Map;

public class JsonPathStringComponent extends JsonPathComponentBase {

	private static final String COMPONENT_NAME = "JsonPathString";
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private static final String JSON_PATH = "JsonPath";

	private ExtendedCategoryProperty _jsonPathProp = new ExtendedCategoryProperty("Get");

	public JsonPathStringComponent() {
		getInputConnector().setAcceptType(512);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(512);
		registerProperty(_jsonPathProp);
	}

	@Override
	public boolean execute(ExecuteContext context)
		throws ComponentException, StreamException {
		StreamDataJSON jsonStream = (StreamDataJSON)getInputConnector().getStream();
		JsonPathProcessor processor = createProcessorForEditing(jsonStream, context);
		for (String name : _jsonPathProp.keySet()) {
			Value value = getValue(processor, name);
			jsonStream.putStreamVariable(name, value);
		}
		passStream();
		return true;
	}

	/**
	 * The match's text is what gets converted: a string match gives its raw text, and an object or
	 * array gives its JSON text. No match throws NOT_MATCH from evaluateAndGetFirst. Only the
	 * Value construction is inside the try, so a failure there becomes CONVERT_ERROR with the type
	 * and the text.
	 */
	private Value getValue(JsonPathProcessor processor, String name)throws ComponentException {
		Map<String, String> entry = _jsonPathProp.getAttributeMap(name);
		JsonItem result = processor.evaluateAndGetFirst(entry.get(JSON_PATH));
		Value.Type type = Value.strToType(entry.get(TYPE));
		String valueString = result.toString();
		try {
			return new Value(type, valueString);
		} catch (Exception e) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_CONVERT_ERROR, type.toString(), valueString);
		}
	}
}

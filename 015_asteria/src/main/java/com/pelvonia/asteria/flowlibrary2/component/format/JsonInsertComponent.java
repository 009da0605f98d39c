/*
 * Inserts configured values into a JSON input stream: each entry of the Insert property names a
 * target JSON Path, a field name and a value, and the value is added to every object or array the
 * path selects. execute builds one editing processor, applies the entries one after another on it
 * in key order, and outputs the processor's resulting JSON. What happens when a target object
 * already has the field is decided by the inherited OnConflict setting.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

import java.util.List;
import java.util.Map;

public class JsonInsertComponent extends JsonInsertComponentBase {
	public static final String COMPONENT_NAME = "JsonInsert";
	public String getComponentName() { return COMPONENT_NAME; }
	
	private static final String TARGET_PATH = "TargetPath";
	private static final String JSON_FIELD_NAME = "JsonFieldName";

	private JsonPathProperty _insertProperty = new JsonPathProperty("Insert");
	
	public JsonInsertComponent() {
	    getInputConnector().setAcceptType(512);
	    getInputConnector().setAcceptContainer(false);
	    getOutputConnector().setAcceptType(512);

	    // The base class declares OnConflict, but each subclass must register it to make it
	    // configurable.
	    registerProperty(_onConflictProperty);
	    registerProperty(_insertProperty);
	}
	
	@Override
	public boolean execute(ExecuteContext context) throws ComponentException, StreamException {
		// Get input stream
		StreamDataJSON stream = (StreamDataJSON)getInputConnector().getStream();
		
		// initialize JSON Path processor
		JsonPathProcessor processor = createProcessorForEditing(stream, context);

		// process each JSON Path entries
		for (String name : _insertProperty.keySet()) {
			processEntry(processor, name);
		}
		
		// Set output
	    setOutputStreamAsJson(processor.getJson());
		return true;
	}
	
	private void processEntry(JsonPathProcessor processor, String name) throws ComponentException {
		Map<String, String> entry = _insertProperty.getAttributeMap(name);
		// getTargetList throws if any selected item is neither an object nor an array, so a path
		// that selects a scalar stops this entry before any insertion is made.
		List<JsonItem> targetList = getTargetList(processor, entry.get(TARGET_PATH));
		
		for (JsonItem parent : targetList) {
			String jsonFieldName = entry.get(JSON_FIELD_NAME);
			Value value = _insertProperty.getJsonValue(name);
			insert(parent, jsonFieldName, value);
		}
	}
}

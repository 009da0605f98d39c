/*
 * Edits the input JSON. For each entry of the "Update" property, it resolves the entry's value
 * with getJsonValue and sets it at the entry's TargetPath, then emits the edited document as a new
 * JSON stream. Entries apply to one document in keySet order, so a later entry sees earlier edits.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

import java.util.Map;

public class JsonUpdateComponent extends JsonPathComponentBase {

	public static final String COMPONENT_NAME = "JsonUpdate";
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private static final String TARGET_PATH = "TargetPath";

	private JsonPathProperty _updateProperty = new JsonPathProperty("Update");

	public JsonUpdateComponent() {
		getInputConnector().setAcceptType(512);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(512);
		registerProperty(_updateProperty);
	}

	@Override
	public boolean execute(ExecuteContext context)
		throws ComponentException, StreamException {
		StreamDataJSON jsonStream = (StreamDataJSON)getInputConnector().getStream();
		JsonPathProcessor processor = createProcessorForEditing(jsonStream, context);
		for (String name : _updateProperty.keySet()) {
			processEntry(processor, name);
		}
		setOutputStreamAsJson(processor.getJson());
		return true;
	}

	/**
	 * A TargetPath that matches nothing throws NOT_MATCH from set, and the exception stops the
	 * entries that remain.
	 */
	private void processEntry(JsonPathProcessor processor, String name) throws ComponentException {
		Map<String, String> entry = _updateProperty.getAttributeMap(name);
		Value value = _updateProperty.getJsonValue(name);
		processor.set(entry.get(TARGET_PATH), value);
	}
}

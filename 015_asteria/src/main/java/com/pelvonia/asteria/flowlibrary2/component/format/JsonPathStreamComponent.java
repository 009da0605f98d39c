/*
 * Evaluates the JsonPath property against the input JSON stream and emits each match as its own
 * output stream, one per call. execute emits the first match and keeps the rest in _itemList, and
 * each executeLoop call emits the next one. Every match is cloned and wrapped under "root" before
 * output.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.util.LinkedList;

public class JsonPathStreamComponent extends JsonPathComponentBase {

	public static final String COMPONENT_NAME = "JsonPathStream";
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private StringProperty _jsonPathProp = new StringProperty("JsonPath", true, true);
	private LinkedList<JsonPathComponentBase.JsonItem> _itemList = new LinkedList<>();

	public JsonPathStreamComponent() {
		getInputConnector().setAcceptType(512);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(512);
		registerProperty(_jsonPathProp);
	}

	@Override
	public boolean loopPossibility() {
		return true;
	}

	@Override
	public void term(ExecuteContext context) {
		_itemList.clear();
	};

	/**
	 * evaluate throws NOT_MATCH when nothing matches, so removeFirst always has an item. With
	 * three matches, execute emits one and returns false, then executeLoop returns 1 and finally
	 * 0.
	 */
	@Override
	public boolean execute(ExecuteContext context)
		throws ComponentException, StreamException {
		StreamDataJSON jsonStream = (StreamDataJSON) getInputConnector().getStream();
		JsonPathProcessor processor = createProcessor(jsonStream, context);
		_itemList = processor.evaluate(_jsonPathProp.strValue(), new LinkedList<JsonItem>());
		setOutputStreamAsJson(_itemList.removeFirst().clone());
		return _itemList.isEmpty();
	}

	@Override
	public int executeLoop(ExecuteContext context) throws StreamException {
		setOutputStreamAsJson(_itemList.removeFirst().clone());
		return _itemList.isEmpty() ? 0 : 1;
	}
}

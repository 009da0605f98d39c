/*
 * Removes from a JSON input stream every item selected by each JSON Path expression stored as a
 * key of the Delete property, then emits the edited JSON. execute builds one editing processor
 * from the input, runs one delete per key in the property's key order, and sets the processor's
 * JSON as the output.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

public class JsonDeleteComponent extends JsonPathComponentBase {
	public static final String COMPONENT_NAME = "JsonDelete";
	public String getComponentName() { return COMPONENT_NAME; }
	
	
	/**
	 * Only the keys of this property are read, and each key is itself a JSON Path expression.
	 */
	private ExtendedCategoryProperty _deleteProperty = new ExtendedCategoryProperty("Delete"); 
		 
	public JsonDeleteComponent() {
	    getInputConnector().setAcceptType(512);
	    getInputConnector().setAcceptContainer(false);
	    getOutputConnector().setAcceptType(512);
	    
	    registerProperty(_deleteProperty);
	}
	
	@Override
	public boolean execute(ExecuteContext context) throws ComponentException, StreamException {
		// Get input stream
		StreamDataJSON jsonStream = (StreamDataJSON)getInputConnector().getStream();
		
		// initialize JSON Path processor
		JsonPathProcessor processor = createProcessorForEditing(jsonStream, context);
		// With empty selections tolerated, an expression that matches nothing leaves the JSON
		// unchanged instead of failing the component.
		processor.setSuppresEmptyException(true);	// no exception when JSON Path selects no items 
		
		// process each JSON Path entries
		for (String expression : _deleteProperty.keySet()) {
			processEntry(processor, expression);
		}
		
		// Set output
	    setOutputStreamAsJson(processor.getJson());
		return true;
	}

	private void processEntry(JsonPathProcessor processor, String expression) throws ComponentException {
		processor.delete(expression);
	}
}

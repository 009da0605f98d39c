/*
 * Shared insertion logic for JSON components that add a value under a name into the objects or
 * arrays a JSON Path selects. getTargetList checks the selected parents, and the insert overloads
 * unwrap a Value or a JsonItem before dispatching on the parent's type. Objects receive a named
 * field subject to the OnConflict setting; arrays receive an append or a positional insert, where
 * the name is read as an index.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import org.json.JSONArray;
import org.json.JSONObject;
import com.pelvonia.asteria.value.Value;

import java.util.List;

public 	abstract class JsonInsertComponentBase extends JsonPathComponentBase {
	protected static final String ERROR = "Error";
	protected static final String OVERWRITE = "Overwrite";
	protected static final String IGNORE = "Ignore";
	
	protected StringProperty _onConflictProperty = new StringProperty("OnConflict", true);
	
	protected List<JsonItem> getTargetList(JsonPathProcessor processor, String jsonPathExpression) throws ComponentException {
		List<JsonItem> result = processor.evaluate(jsonPathExpression);

		for (JsonItem jsonItem : result) {
			if (!jsonItem.isJsonObject() && !jsonItem.isJsonArray()) {
				String jsonPath = processor.getJsonPath(jsonPathExpression);
				throw new ComponentExceptionByMessageCode(this, "7", jsonPath);
			}	
		}
		return result;
	}
	
	protected void insert(JsonItem parentObject, String name, Value value) throws ComponentException {
		insertObject(parentObject, name, value.getValue());
	}
	
	protected void insert(JsonItem parentObject, String name, JsonItem jsonValue) throws ComponentException {
		insertObject(parentObject, name, jsonValue.value());
	}
	
	private void insertObject(JsonItem parent, String name, Object value) throws ComponentException, IllegalArgumentException {
		Object parentObject = parent.value();
		
		if (parentObject instanceof JSONObject) {
			insertToJsonObject((JSONObject)parentObject, name, value);
		} else if (parentObject instanceof JSONArray) {
			insertToJsonArray((JSONArray)parentObject, name, value);
		} else {
			throw new IllegalArgumentException("Target is not a JSONObject or JSONArray.");
		}
	}
	
	private void insertToJsonObject(JSONObject object, String name, Object value) throws ComponentException {
		if (name == null) {
			throw new ComponentExceptionByMessageCode(this, "5", "null");
		}
		
		// With Error the insertion throws code 6 and with Ignore the existing field is kept; any
		// other setting, including Overwrite, falls through to put and replaces the field.
		if (object.has(name)) {
			String onConflict = _onConflictProperty.strValue();
			if (onConflict.equals(ERROR)) {
				throw new ComponentExceptionByMessageCode(this, "6", name);
			} else if (onConflict.equals(IGNORE)) {
				return;
			}
		}

		object.put(name, value);
	}
	
	private void insertToJsonArray(JSONArray parentArray, String indexString, Object jsonObject) throws ComponentException {
		// A missing or empty name appends at the end of the array; otherwise the name must parse
		// as an integer index.
		if (indexString == null || indexString.isEmpty()) {
			parentArray.put(jsonObject);
		} else {
			int index = getIndex(indexString);
			// Items from the index on move up by one; an index past the end pads with nulls.
			for (int i = parentArray.length(); i > index && index >= 0; i--) {
				parentArray.put(i, parentArray.opt(i - 1));
			}
			parentArray.put(index, jsonObject);
		}
	}
	
	private int getIndex(String indexString) throws ComponentException {
		try {
			// A name that is not an integer, such as "first", is reported with message code 5, the
			// same code used for a null object field name.
			return Integer.valueOf(indexString);
		} catch (Exception e) {
			throw new ComponentExceptionByMessageCode(this, "5", indexString);
		}
	}
}

package com.pelvonia.asteria.flowservice.rest.response.writer;

import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import com.google.gson.stream.JsonWriter;

/**
 * Writes {"result":{...}}, the JSON counterpart of XMLWriter. An array with an element key "item"
 * under "items" becomes "items":{"item":[..]}, as the XML-to-JSON formatters give for lists;
 * without an element key it is "items":[..].
 */
public class JSONWriter implements Writer {
	private String _text = null;

	public void write(ResponseMap response) {
		StringWriter sw = new StringWriter(512);
		try (JsonWriter jw = new JsonWriter(sw)) {
			jw.beginObject();
			jw.name("result");
			writeJSONObject(jw, response);
			jw.endObject();
		} catch (IOException ex) {
			// a StringWriter does not fail
			throw new IllegalStateException(ex);
		}
		_text = sw.toString();
	}

	/**
	 * Before any write this returns "".
	 */
	public String toString() {
		if( _text == null ) return "";
		return _text;
	}

	private void writeJSONObject(JsonWriter jw, Object value) throws IOException {
		if( value instanceof ResponseMap ) {
			jw.beginObject();
			for( Map.Entry<String, Object> entry : ((ResponseMap)value).getMap().entrySet() ) {
				jw.name(entry.getKey());
				writeJSONObject(jw, entry.getValue());
			}
			jw.endObject();
		} else if( value instanceof ResponseArray ) {
			ResponseArray array = (ResponseArray)value;
			String elementKey = array.getKey();
			if( !StringUtil.isEmpty(elementKey) ) {
				jw.beginObject();
				jw.name(elementKey);
			}
			jw.beginArray();
			for( ResponseMap map : array.getList() ) {
				writeJSONObject(jw, map);
			}
			jw.endArray();
			if( !StringUtil.isEmpty(elementKey) ) jw.endObject();
		} else if( value == null ) {
			jw.nullValue();
		} else if( value instanceof Number ) {
			jw.value((Number)value);
		} else if( value instanceof Boolean ) {
			jw.value(((Boolean)value).booleanValue());
		} else {
			jw.value(value.toString());
		}
	}
}

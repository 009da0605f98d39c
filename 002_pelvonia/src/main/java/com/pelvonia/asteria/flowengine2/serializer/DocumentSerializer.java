/*
 * Carries a DOM Document in JSON as a single string holding its XML text: serialize renders the
 * document through DOMUtil.getAsString, and deserialize parses that string back with a new DOMUtil
 * instance.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;

import org.w3c.dom.Document;

public class DocumentSerializer implements JsonDeserializer<Document>, JsonSerializer<Document> {

	

	@Override
	public JsonElement serialize(Document document, Type type, JsonSerializationContext context) {
		
		String xml = DOMUtil.getAsString(document, false);
		return new JsonPrimitive( xml );
		
		
	}

	@Override
	public Document deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		
		// The element must be a primitive, or an array holding exactly one, for getAsString to
		// succeed.
		String xmlString = json.getAsString();
		try {
			return DOMUtil.newInstance().parse(new StringReader(xmlString));
		} catch (ProcessorException | IOException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new JsonParseException(e.getMessage());
		}
		
	}
}

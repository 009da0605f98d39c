/*
 * Converts Xsf objects to and from JSON through ObjectStreamToJsonSerializer. The same class
 * handles subclasses of Xsf when it is registered on the hierarchy, as AspectMessageSerializer
 * does.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.serializer.model.ObjectStreamToJsonSerializer;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;

import java.io.IOException;
import java.lang.reflect.Type;

public class XsfSerializer implements JsonDeserializer<Xsf>,
 JsonSerializer<Xsf>{
	
	/**
	 * Copied from ObjectStreamToJsonSerializer when the class is initialised;
	 * AspectMessageSerializer checks for this key to tell serialized Xsf data from an XsfEntry
	 * object.
	 */
	public static String JSON_VALUE_ID = ObjectStreamToJsonSerializer.JSON_SER_VALUE_ID;
	
	@Override
	public JsonElement serialize(Xsf xsf, Type type, JsonSerializationContext context) {
		
		try {
			return ObjectStreamToJsonSerializer.serialize(xsf);
		} catch (IOException e) {
			// serialize declares no checked exceptions, so the IOException is wrapped in an
			// unchecked one.
			throw new UnsupportedOperationException(e);
		}
		
	}

	@Override
	public Xsf deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		
		try {
			// A decoded object of another class fails here with ClassCastException instead of
			// JsonParseException.
			return (Xsf)ObjectStreamToJsonSerializer.deserialize(json);
		} catch (ClassNotFoundException | IOException e) {
			throw new JsonParseException(e);
		}
	}

}

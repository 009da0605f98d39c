/*
 * Converts MappingRequest to and from JSON by handing the whole object to
 * ObjectStreamToJsonSerializer, so the JSON layout is the one that class produces and Gson's
 * reflection never sees the request's fields.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.serializer.model.ObjectStreamToJsonSerializer;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;

import java.io.IOException;
import java.lang.reflect.Type;

public class MappingRequestSerializer implements JsonDeserializer<MappingRequest>,
	JsonSerializer<MappingRequest>{
	
	@Override
	public JsonElement serialize(MappingRequest request, Type type, JsonSerializationContext context) {
		
		try {
			return ObjectStreamToJsonSerializer.serialize(request);
		} catch (IOException e) {
			// serialize declares no checked exceptions, so the IOException is wrapped in an
			// unchecked one.
			throw new UnsupportedOperationException(e);
		}
		
	}

	@Override
	public MappingRequest deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		
		try {
			// A decoded object of another class fails here with ClassCastException instead of
			// JsonParseException.
			return (MappingRequest)ObjectStreamToJsonSerializer.deserialize(json);
		} catch (ClassNotFoundException | IOException e) {
			throw new JsonParseException(e);
		}
		
	}

}

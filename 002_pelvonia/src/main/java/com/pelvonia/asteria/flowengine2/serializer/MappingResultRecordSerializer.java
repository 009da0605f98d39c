/*
 * Converts MappingResultRecord to and from JSON through ObjectStreamToJsonSerializer, so the
 * record travels in that class's format. Although it extends that class, it uses only its static
 * serialize and deserialize, naming them explicitly.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.serializer.model.ObjectStreamToJsonSerializer;
import com.pelvonia.asteria.flowengine2.execute.MappingResultRecord;

import java.io.IOException;
import java.lang.reflect.Type;

public class MappingResultRecordSerializer extends ObjectStreamToJsonSerializer implements 
JsonDeserializer<MappingResultRecord>,
JsonSerializer<MappingResultRecord>{

	@Override
	public JsonElement serialize(MappingResultRecord record, Type type, JsonSerializationContext context) {
		
		try {
			return ObjectStreamToJsonSerializer.serialize(record);
		} catch (IOException e) {
			// serialize declares no checked exceptions, so the IOException is wrapped in an
			// unchecked one.
			throw new UnsupportedOperationException(e);
		}
		
		
	}

	@Override
	public MappingResultRecord deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		
		try {
			// A decoded object of another class fails here with ClassCastException instead of
			// JsonParseException.
			return (MappingResultRecord)ObjectStreamToJsonSerializer.deserialize(json);
		} catch (ClassNotFoundException | IOException e) {
			throw new JsonParseException(e);
		}
	}

}

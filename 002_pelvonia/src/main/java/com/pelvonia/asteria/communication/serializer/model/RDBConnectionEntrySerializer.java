/*
 * Converts connection entries to and from JSON for Gson by handing each direction to
 * ObjectStreamToJsonSerializer, and turns its checked exceptions into unchecked ones that the Gson
 * adapter signatures allow.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.io.IOException;
import java.lang.reflect.Type;

public class RDBConnectionEntrySerializer implements JsonSerializer<RDBConnectionEntry>, JsonDeserializer<RDBConnectionEntry>
{
	@Override
	public JsonElement serialize(RDBConnectionEntry entry, Type type, JsonSerializationContext context)
	{
		try
		{
			return ObjectStreamToJsonSerializer.serialize(entry);
		}
		catch (IOException e)
		{
			// Gson's serialize cannot declare IOException, so the failure is rethrown unchecked
			// with its cause kept.
			throw new UnsupportedOperationException(e);
		}
	}

	@Override
	public RDBConnectionEntry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		try
		{
			return (RDBConnectionEntry)ObjectStreamToJsonSerializer.deserialize(jsonElement);
		}
		catch (ClassNotFoundException |IOException e)
		{
			// A JsonParseException lets Gson report a failed class lookup or read as an ordinary
			// parse error.
			throw new JsonParseException(e);
		}
	}
}

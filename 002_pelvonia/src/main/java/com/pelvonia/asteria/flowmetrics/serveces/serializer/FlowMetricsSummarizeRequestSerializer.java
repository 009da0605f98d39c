/*
 * Converts FlowMetricsSummarizeRequest to and from Gson JSON, delegating both directions to
 * ObjectStreamToJsonSerializer and ignoring the type and context arguments. Because Gson's
 * serializer and deserializer methods cannot throw checked exceptions, I/O and class-loading
 * failures are rethrown as unchecked exceptions.
 */
package com.pelvonia.asteria.flowmetrics.serveces.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.serializer.model.ObjectStreamToJsonSerializer;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsSummarizeRequest;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * JSONシリアライザ.
 */
public class FlowMetricsSummarizeRequestSerializer implements JsonSerializer<FlowMetricsSummarizeRequest>, JsonDeserializer<FlowMetricsSummarizeRequest> {

	/**
	 * (非Javadoc)
	 *
	 * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
	 */
	@Override
	public JsonElement serialize(FlowMetricsSummarizeRequest request, Type type, JsonSerializationContext context) {
		try {
			// The request, with its one retention-period field, is converted as a whole object.
			return ObjectStreamToJsonSerializer.serialize(request);

		}
		catch (IOException e) {
			// The checked IOException cannot escape serialize directly, so it is wrapped in
			// UnsupportedOperationException.
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * (非Javadoc)
	 *
	 * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
	 */
	@Override
	public FlowMetricsSummarizeRequest deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		try {
			// The cast assumes the payload was written from this request type; any other decoded
			// class throws ClassCastException, which is left unwrapped.
			return (FlowMetricsSummarizeRequest)ObjectStreamToJsonSerializer.deserialize(json);
		}
		catch (ClassNotFoundException | IOException e) {
			// Both checked failures are converted to the exception type the Gson deserializer
			// contract allows.
			throw new JsonParseException(e);
		}
	}

}

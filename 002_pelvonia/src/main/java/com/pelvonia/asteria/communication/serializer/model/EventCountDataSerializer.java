/*
 * Bridges EventCountData into Gson by way of Java object serialization. serialize hands the object
 * to ObjectStreamToJsonSerializer, which returns a JSON object holding base64 text under
 * "_value_". deserialize reverses that step and casts the result back.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.log.analyze.EventCountData;

import java.io.IOException;
import java.lang.reflect.Type;

public class EventCountDataSerializer implements JsonDeserializer<EventCountData>,
JsonSerializer<EventCountData> {

    @Override
    public JsonElement serialize(EventCountData src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            return ObjectStreamToJsonSerializer.serialize(src);
        }
        catch (IOException e) {
            // Gson's serialize cannot declare checked exceptions, so a stream failure is rethrown
            // unchecked.
            throw new UnsupportedOperationException(e);
        }
    }

    @Override
    public EventCountData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            return (EventCountData) ObjectStreamToJsonSerializer.deserialize(json);
        } catch (ClassNotFoundException | IOException e) {
            // A missing "_value_" field, a corrupt stream or an unknown class all surface to Gson
            // as JsonParseException.
            throw new JsonParseException(e);
        }
    }
}

/*
 * Lets Gson carry any Exception by Java-serializing it into base64 text under "_value_" through
 * ObjectStreamToJsonSerializer, then casting it back on read. Serialization also adds a "_type_"
 * entry with the runtime class name. Deserialization reads only "_value_", so "_type_" does not
 * choose the class that is rebuilt; the serialized stream itself decides that.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * JSON serialization deserialization of Exceptions
 * where serialization is using the base64-encoded serialized object field _value_ id
 * also the _type_ contains the name of the class
 *
 */
public class ExceptionSerializer implements JsonSerializer<Exception>,
JsonDeserializer<Exception> {

    @Override
    public Exception deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // If the stream held an object that is not an Exception, this cast throws
            // ClassCastException, which is not caught here.
            return (Exception) ObjectStreamToJsonSerializer.deserialize(json);
        } catch (ClassNotFoundException | IOException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Exception src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            JsonObject serializedObject = ObjectStreamToJsonSerializer.serialize(src);
            // getName gives the binary name of the concrete class, so a nested exception class
            // appears with a dollar sign between the outer and inner names.
            serializedObject.add("_type_", new JsonPrimitive(src.getClass().getName()));
            return serializedObject;
        }
        catch (IOException e) {
            // A checked IOException cannot leave Gson's serialize signature, so it is wrapped in
            // an unchecked exception.
            throw new UnsupportedOperationException(e);
        }
    }
}

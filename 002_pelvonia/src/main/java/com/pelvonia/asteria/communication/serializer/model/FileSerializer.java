/*
 * Carries java.io.File through Gson as Java-serialized bytes in base64 under "_value_", using
 * ObjectStreamToJsonSerializer in both directions. The File travels as a serialized object rather
 * than as a plain JSON path string.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

public class FileSerializer implements JsonDeserializer<File>,
JsonSerializer<File> {

    @Override
    public JsonElement serialize(File src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            return ObjectStreamToJsonSerializer.serialize(src);
        } catch (IOException e) {
            // A checked IOException is wrapped because Gson's serialize cannot declare it.
            throw new UnsupportedOperationException(e);
        }
    }

    @Override
    public File deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            return (File) ObjectStreamToJsonSerializer.deserialize(json);
        } catch (ClassNotFoundException | IOException e) {
            // Any read failure, including a JSON value without "_value_", becomes a
            // JsonParseException.
            throw new JsonParseException(e);
        }
    }

}

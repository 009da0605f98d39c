/*
 * Converts a Serializable object to and from a one-field JSON object. serialize writes the object
 * with Java serialization through a base64 encoder and stores the text under JSON_SER_VALUE_ID.
 * deserialize reads that field, base64-decodes it and reads the object back. The serializers in
 * this package delegate here, so they share the field name and the encoding.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * utility class for get value  base64 context object from
 * or to json
 *
 */
public abstract class ObjectStreamToJsonSerializer {

    /**
     * Both directions use this key. It is public and not final, so changing it at runtime changes
     * what serialize writes and what deserialize expects.
     */
    public static String JSON_SER_VALUE_ID = "_value_";

    /**
     * Objects that do not implement Serializable make writeObject throw NotSerializableException,
     * which is an IOException.
     */
    public static JsonObject serialize(Object toBeSerialized) throws IOException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(JSON_SER_VALUE_ID, new JsonPrimitive(writeObjectToBase64Stream(toBeSerialized)));
        return jsonObject;
    }

    public static Object deserialize(JsonElement serializedObject) throws IOException, ClassNotFoundException {
        // Anything other than a JSON object containing the key, such as a bare string, is rejected
        // with IOException.
        if (serializedObject.isJsonObject() && ((JsonObject) serializedObject).has(JSON_SER_VALUE_ID)) {
            String serializedObjectString = ((JsonObject) serializedObject).get(JSON_SER_VALUE_ID).getAsString();
            return readObjectFromBase64Stream(serializedObjectString);
        } else {
            throw new IOException("does not contain base64-encoded object");
        }
    }

    private static String writeObjectToBase64Stream(Object object) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encoding mode with a non-positive line length produces one unbroken base64 line, so the
        // text fits in a JSON string without line breaks.
        try (
                Base64OutputStream baos = new Base64OutputStream(bos, true, -1, null);
                ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            // Closing the resources flushes the object stream and the final base64 block into bos.
            // Reading bos inside the try would give incomplete text.
            oos.writeObject(object);
        }
        // Base64 output is ASCII, so converting the bytes with the default charset keeps the same
        // characters.
        return bos.toString();
    }

    private static Object readObjectFromBase64Stream(String serializedObject) throws IOException, ClassNotFoundException {
        try(
                ByteArrayInputStream bis = new ByteArrayInputStream(serializedObject.getBytes());
                Base64InputStream bais = new Base64InputStream(bis);
                ObjectInputStream ois = new ObjectInputStream(bais)) {
            // The class of the stored object must be loadable here; otherwise readObject throws
            // ClassNotFoundException.
            return ois.readObject();
        }
    }

}

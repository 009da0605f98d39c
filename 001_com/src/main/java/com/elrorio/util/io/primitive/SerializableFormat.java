/*
 * Turns a Serializable object into text by Java serialization followed by Base64 through
 * Base64Format, and parses such text back by decoding and deserializing; the class has only static
 * methods.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.Base64Format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableFormat {

    public static String format(Serializable data) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buffer);
        out.writeObject(data);
        // Closing flushes the object stream's buffered data into the byte buffer before its bytes
        // are taken.
        out.close();
        return Base64Format.formatData(buffer.toByteArray());
    }

    public static Serializable parse(String data) throws Exception {
        byte[] binaryData = Base64Format.parseData(data);
        ByteArrayInputStream buffer = new ByteArrayInputStream(binaryData);
        ObjectInputStream in = new ObjectInputStream(buffer);
        // The object read must be Serializable, or the cast throws ClassCastException.
        return (Serializable) in.readObject();
    }

    private SerializableFormat() {
    }
}

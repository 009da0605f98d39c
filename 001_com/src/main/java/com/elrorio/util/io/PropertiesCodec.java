/*
 * Reads and writes java.util.Properties in the standard properties text format. The static methods
 * are usable directly, and the instance methods delegate to them to satisfy DataCodec.
 */
package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesCodec implements DataCodec<Properties> {

    public static Properties readValue(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        return properties;
    }

    public static void writeValue(Properties value, OutputStream out) throws IOException {
        // An empty comment is passed, so store still writes a comment line before the entries.
        value.store(out, "");
    }

    public Properties read(InputStream in) throws IOException {
        return readValue(in);
    }

    public void write(Properties value, OutputStream out) throws IOException {
        writeValue(value, out);
    }
}

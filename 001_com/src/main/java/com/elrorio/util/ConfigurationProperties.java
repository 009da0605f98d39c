/*
 * Wraps a java.util.Properties with typed getters and setters for configuration values, read from
 * and written to streams or files through IOTools. Each getter comes in two forms. One takes a
 * default and returns it when the key is missing or the text does not parse; the other throws
 * UnsupportedValueException with a message naming the key. Format lets callers plug in their own
 * text conversion, and EnumFormat converts enum constants by name. The constructor stores the
 * given Properties itself, so changes made through asProperties and through this class see each
 * other.
 */
package com.elrorio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

@SuppressObfuscation
public class ConfigurationProperties {

    public static ConfigurationProperties readValue(InputStream in)
            throws IOException {

        Properties base = IOTools.readProperties(in, null);

        return new ConfigurationProperties(base);
    }

    public static void writeValue(ConfigurationProperties properties, OutputStream out)
            throws IOException {

        IOTools.writeProperties(properties.base, "", out);
    }

    public static ConfigurationProperties forFile(Path file)
            throws IOException {

        Properties base = IOTools.readPropertiesFile(file.toFile(), null);

        return new ConfigurationProperties(base);
    }

    public static ConfigurationProperties forFile(File file)
            throws IOException {

        // Converts the File to a Path and delegates, so both reading overloads share one
        // implementation.
        return forFile(file.toPath());
    }

    public static void toFile(ConfigurationProperties properties, Path file)
            throws IOException {

        IOTools.writePropertiesFile(properties.base, "", file.toFile());
    }

    public static void toFile(ConfigurationProperties properties, File file)
            throws IOException {

        toFile(properties, file.toPath());
    }

    /**
     * Converts a typed value to its stored text and back. parse may throw any exception, which the
     * valueOf methods turn into the default or into an UnsupportedValueException.
     */
    @SuppressObfuscation
    public static interface Format<T> {
        public String format(T value);

        public T parse(String data)
                throws Exception;
    }

    @SuppressObfuscation
    public static class EnumFormat<E extends Enum> implements Format<E> {
        private final Class<E> enumClass;

        public EnumFormat(Class<E> enumClass) {
            Parameters.assertNotNull(enumClass);
            this.enumClass = enumClass;
        }

        @Override
        public String format(E value) {
            return value.name();
        }

        @Override
        public E parse(String data) throws Exception {
            // Enum.valueOf needs the exact constant name, so "red" fails for a constant RED, and
            // the thrown exception reaches valueOf.
            return (E) Enum.valueOf(this.enumClass, data);
        }
    }

    @SuppressObfuscation
    public static class UnsupportedValueException extends IOException {

        public UnsupportedValueException(String message) {
            super(message);
        }
    }

    private final Properties base;

    public ConfigurationProperties(Properties base) {
        Parameters.assertNotNull(base);
        this.base = base;
    }

    public ConfigurationProperties() {
        this(new Properties());
    }

    public Properties asProperties() {
        return this.base;
    }

    public ConfigurationProperties put(String key, Object value) {
        // The value is stored as its toString() text, so a null value throws NullPointerException
        // here.
        this.base.setProperty(key, value.toString());
        return this;
    }

    public <T> ConfigurationProperties put(String key, T value, Format<T> format) {
        String data = format.format(value);
        this.base.setProperty(key, data);
        return this;
    }

    public String stringValueOf(String key, String defaultValue) {
        // getProperty also consults the Properties defaults table, so a key present only there
        // still counts as found.
        String value = this.base.getProperty(key);
        return value != null ? value : defaultValue;
    }

    public String stringValueOf(String key)
            throws UnsupportedValueException {

        String value = this.base.getProperty(key);
        if (value == null)
            throw new UnsupportedValueException(String.format("Required string value for key '%s' is not found.", key));

        return value;
    }

    public Boolean booleanValueOf(String key, Boolean defaultValue) {
        String data = this.base.getProperty(key);
        // Boolean.valueOf is true only for "true" in any letter case. Text such as "yes" or "1"
        // gives false, not the default.
        return data != null ? Boolean.valueOf(data) : defaultValue;
    }

    public Boolean booleanValueOf(String key)
            throws UnsupportedValueException {

        String data = this.base.getProperty(key);
        if (data == null)
            throw new UnsupportedValueException(String.format("Required boolean value for key '%s' is not found.", key));

        return Boolean.valueOf(data);
    }

    public Integer intValueOf(String key, Integer defaultValue) {
        String data = this.base.getProperty(key);
        try {
            // A missing key gives null, which Integer.parseInt rejects with NumberFormatException.
            // Both absence and bad text such as "12a" therefore fall through to defaultValue.
            return Integer.parseInt(data);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Integer intValueOf(String key)
            throws UnsupportedValueException {

        String data = this.base.getProperty(key);
        if (data == null)
            throw new UnsupportedValueException(String.format("Required integer value for key '%s' is not found.", key));

        try {
            return Integer.parseInt(data);
        } catch (NumberFormatException e) {
            // The message names the key but not the offending text.
            throw new UnsupportedValueException(String.format("Required integer value for key '%s' has unsupported format.", key));
        }
    }

    public Long longValueOf(String key, Long defaultValue) {
        String data = this.base.getProperty(key);
        try {
            // Follows the same rule as intValueOf: null or unparsable text returns defaultValue,
            // and numbers beyond the long range also fail parsing.
            return Long.parseLong(data);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Long longValueOf(String key)
            throws UnsupportedValueException {

        String data = this.base.getProperty(key);
        if (data == null)
            throw new UnsupportedValueException(String.format("Required long value for key '%s' is not found.", key));

        try {
            return Long.parseLong(data);
        } catch (NumberFormatException e) {
            throw new UnsupportedValueException(String.format("Required long value for key '%s' has unsupported format.", key));
        }
    }

    public <T> T valueOf(String key, Format<T> format, T defaultValue) {
        String data = this.base.getProperty(key);
        try {
            // The parser receives null for a missing key. With EnumFormat that throws
            // NullPointerException, so the default is returned.
            return format.parse(data);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public <T> T valueOf(String key, Format<T> format)
            throws UnsupportedValueException {

        String data = this.base.getProperty(key);
        if (data == null)
            throw new UnsupportedValueException(String.format("Required value for key '%s' is not found.", key));

        try {
            return format.parse(data);
        } catch (Exception e) {
            // When the parser's exception has a message, it is appended after the fixed text; a
            // null message adds nothing.
            throw new UnsupportedValueException(String.format("Required value for key '%s' has unsupported format. %s", key, e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConfigurationProperties {");
        sb.append("base=").append(this.base);
        sb.append('}');
        return sb.toString();
    }
}

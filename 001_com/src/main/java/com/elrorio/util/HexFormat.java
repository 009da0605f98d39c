package com.elrorio.util;

/**
 * Format of binary data into a hex representation.
 */
public final class HexFormat implements BinaryDataFormat {

    /**
     * The default separator to use between bytes.
     */
    public static final String DEFAULT_SEPARATOR = ":";

    /**
     * Placed only between bytes, never before the first or after the last. It may be empty but
     * never null.
     */
    private final String separator;

    /**
     * Format the data into a hex representation with each byte separated by the <code>:</code> character.
     *
     * @param data the data to format.
     * @return the formatted data or a blank String ("") if <code>data</code> was <code>null</code>.
     * @see #DEFAULT_SEPARATOR
     */
    public static String formatData(
        byte[] data
    ) {
        if (data == null) {
            return "";
        }
        // The null check comes first because data.length would fail before format is reached.
        return formatData(data, 0, data.length);
    }

    /**
     * Format the data into a hex representation with each byte separated by the <code>:</code> character.
     *
     * @param data   the data to format.
     * @param offset the offset into the byte array from where to begin the formatting.
     * @param length the number of bytes to be formatted.
     * @return the formatted data or a blank String ("") if <code>data</code> was <code>null</code>.
     * @see #DEFAULT_SEPARATOR
     */
    public static String formatData(
        byte[] data,
        int offset,
        int length
    ) {
        // A null data reaches format, which returns "".
        return formatData(data, offset, length, DEFAULT_SEPARATOR);
    }

    /**
     * Format the data into a hex representation with each byte separated by the given separator argument..
     *
     * @param data      the data to format.
     * @param separator the separator between each byte.
     * @return the formatted data or a blank String ("") if <code>data</code> was <code>null</code>.
     * @see #DEFAULT_SEPARATOR
     */
    public static String formatData(
        byte[] data,
        String separator
    ) {
        if (data == null) {
            return "";
        }
        return formatData(data, 0, data.length, separator);
    }

    /**
     * Format the data into a hex representation with each byte separated by the given separator argument.
     *
     * @param data      the data to format.
     * @param offset    the offset into the byte array from where to begin the formatting.
     * @param length    the number of bytes to be formatted.
     * @param separator the separator between each byte.
     * @return the formatted data or a blank String ("") if <code>data</code> was <code>null</code>.
     * @see #DEFAULT_SEPARATOR
     */
    public static String formatData(
        byte[] data,
        int offset,
        int length,
        String separator
    ) {
        // A new instance is built per call because the separator is fixed at construction.
        return new HexFormat(separator).format(data, offset, length);
    }

    /**
     * Decodes the given string into the byte sequence that the string represents. The string should contain the
     * binary data in a readable format where each byte is denoted by its Hex value and each byte is separated by
     * the <code>:</code> character.
     *
     * @param data the formatted string containing the binary data within.
     * @return a non-null byte array containing the data representation of the formatted string.
     */
    public static byte[] parseData(
        String data
    ) {
        return parseData(data, DEFAULT_SEPARATOR);
    }

    /**
     * Decodes the given string into the byte sequence that the string represents. The string should contain the
     * binary data in a readable format where each byte is denoted by its Hex value and each byte is separated by the
     * given separator.
     *
     * @param data      the formatted string containing the binary data within.
     * @param separator the separator between each byte in the formatted string.
     * @return a non-null byte array containing the data representation of the formatted string.
     */
    public static byte[] parseData(
        String data,
        String separator
    ) {
        return new HexFormat(separator).parse(data);
    }

    /**
     * Creates an instance of this class with the given separator between each byte.
     *
     * @param separator the separator between each byte.
     */
    public HexFormat(String separator) {
        // An empty separator is accepted and makes parse read the digits in pairs.
        Parameters.assertNotNull(separator);
        this.separator = separator;
    }

    /**
     * Creates an instance of this class with the default separator <code>:</code> between each byte.
     *
     * @see #DEFAULT_SEPARATOR
     */
    public HexFormat() {
        this(DEFAULT_SEPARATOR);
    }

    /**
     * Format the data into a hex representation with each byte separated by this instance's separator.
     *
     * @param data the data to format.
     * @return the formatted data or a blank String ("") if <code>data</code> was <code>null</code>.
     * @see #DEFAULT_SEPARATOR
     */
    @Override
    public String format(
        byte[] data
    ) {
        if (data == null) {
            return "";
        }
        return format(data, 0, data.length);
    }

    /**
     * Format the data into a hex representation with each byte separated by this instance's separator.
     *
     * @param data   the data to format.
     * @param offset the offset into the byte array from where to begin the formatting.
     * @param length the number of bytes to be formatted.
     * @return the formatted data or a blank String ("") if <code>data</code> was <code>null</code>.
     * @see #DEFAULT_SEPARATOR
     */
    public String format(
        byte[] data,
        int offset,
        int length
    ) {
        if (data == null) {
            return "";
        }
        Parameters.assertArrayValid(data, offset, length);

        StringBuilder buffer = new StringBuilder();

        // Each byte is masked to 0..255 and padded to two lowercase digits, so {0x0a, (byte) 0xff}
        // gives "0a:ff". A length of 0 gives "". With a non-empty separator, parse reverses this
        // output.
        for (int i = 0; i < length; i++) {
            buffer.append(i > 0 ? separator : "")
                .append((data[offset + i] & 0xff) <= 0xf ? "0" : "")
                .append(Integer.toHexString(data[offset + i] & 0xff));
        }

        return buffer.toString();
    }

    /**
     * Decodes the given string into the byte sequence that the string represents. The string should contain the
     * binary data in a readable format where each byte is denoted by its Hex value and each byte is separated by
     * this instance's separator; with an empty separator the hex digits are read in pairs.
     *
     * @param data the formatted string containing the binary data within.
     * @return a non-null byte array containing the data representation of the formatted string.
     */
    @Override
    public byte[] parse(
        String data
    ) {
        Parameters.assertNotNull(data);

        // With no separator there is nothing to split on, so fixed two-digit groups are read
        // instead.
        if (separator.length() == 0) {
            return parseNonSeparatedValue(data);
        }

        String[] values = StringTools.split(data, separator, false);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // A non-hex token makes Integer.parseInt throw NumberFormatException. The byte cast
            // keeps only the low 8 bits, so "1ff" and "-1" both give (byte) 0xff.
            bytes[i] = (byte) Integer.parseInt(values[i], 16);
        }

        return bytes;
    }

    /**
     * The array length rounds up: "abc" gives {(byte) 0xab, (byte) 0x0c}, and an empty string
     * gives an empty array.
     */
    private byte[] parseNonSeparatedValue(String data) {
        // a trailing single digit forms its own byte
        byte[] bytes = new byte[(data.length() + 1) / 2];

        for (int i = 0, b = 0; i < data.length(); i += 2, b++) {
            String value = data.substring(i, (i + 2 <= data.length()) ? i + 2 : data.length());
            bytes[b] = (byte) Integer.parseInt(value, 16);
        }

        return bytes;
    }
}

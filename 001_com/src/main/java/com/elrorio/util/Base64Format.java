package com.elrorio.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 4648 alphabet, with padding) text form of binary data.
 */
public final class Base64Format implements BinaryDataFormat {

    public static String formatData(byte[] data) {
        return data == null ? "" : Base64.getEncoder().encodeToString(data);
    }

    /**
     * Breaks the output into lines of at most lineLength characters joined by CRLF; a line length
     * of 0 or less gives a single line.
     */
    public static String formatData(byte[] data, int lineLength) {
        if (data == null) {
            return "";
        }
        if (lineLength <= 0) {
            return formatData(data);
        }
        return new String(Base64.getMimeEncoder(lineLength, new byte[]{'\r', '\n'}).encode(data), StandardCharsets.US_ASCII);
    }

    /**
     * Line breaks and other whitespace in data are ignored.
     */
    public static byte[] parseData(String data) {
        Parameters.assertNotNull(data);
        return Base64.getMimeDecoder().decode(data);
    }

    @Override
    public String format(byte[] data) {
        return formatData(data);
    }

    @Override
    public byte[] parse(String data) {
        return parseData(data);
    }
}

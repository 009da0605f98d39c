package com.elrorio.inet.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 transfer encoding (RFC 2045). Encoded output is broken into lines of 76 characters
 * joined by CRLF; decoding skips line breaks and any other character outside the alphabet.
 */
public class Base64 implements Codec {

    private static final int LINE_LENGTH = 76;

    public char[] encode(byte[] contents) {
        if (contents == null) {
            return null;
        }
        byte[] encoded = java.util.Base64.getMimeEncoder(LINE_LENGTH, new byte[]{'\r', '\n'}).encode(contents);
        return new String(encoded, StandardCharsets.US_ASCII).toCharArray();
    }

    public byte[] decode(char[] contents) {
        if (contents == null) {
            return null;
        }
        return java.util.Base64.getMimeDecoder().decode(new String(contents));
    }
}

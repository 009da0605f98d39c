package com.elrorio.inet.util;

/**
 * A content transfer encoding: binary data to text characters and back.
 */
public interface Codec {

    char[] encode(byte[] contents);

    byte[] decode(char[] contents) throws Exception;
}

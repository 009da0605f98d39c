package com.elrorio.util;

/**
 * Converts binary data to a readable text form and back.
 */
public interface BinaryDataFormat {
    String format(byte[] data);

    byte[] parse(String data);
}

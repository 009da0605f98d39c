package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

/**
 * Interface defining a strategy to handle binary stream data.
 */
public interface IStreamStrategyBinary extends IStreamStrategy {

    /**
     * Add binary data to this stream data.
     *
     * @param data array of byte data to add
     * @exception StreamException Failed to access the data.
     */
    void add(byte[] data) throws StreamException;

    /**
     * Convert a byte array to a 2-digit hexadecimal string separated by a space.
     * A line feed is used instead of the space before every 16th byte.
     *
     * @param data a byte array
     * @param dataLength data length
     * @param linePos position counter to determine line feeds
     * @return a 2-digit hexadecimal string separated by a space
     */
    default String toHex(byte[] data, int dataLength, int linePos) {
        StringBuilder buff = new StringBuilder(256);
        for (int i = 0; i < dataLength; ++i) {
            int globalPos = linePos + i;
            // linePos is the number of bytes already written before this chunk, so line breaks
            // continue across calls. Only global position 0 gets no separator. Example: linePos 15
            // with bytes 0x0A, 0xFF gives " 0A\nFF".
            if (0 != globalPos) {
                if (0 == (globalPos % 16)) {
                    buff.append('\n');
                } else {
                    buff.append(' ');
                }
            }
            int h = (data[i] & 0xF0) >> 4;
            int l = (data[i] & 0x0F);
            // Nibbles 10 to 15 map to uppercase 'A' to 'F' (0x41), and 0 to 9 map to '0' to '9'
            // (0x30).
            buff.append((char) ((h > 9) ? (0x41 + h - 0x0A) : (0x30 + h)));
            buff.append((char) ((l > 9) ? (0x41 + l - 0x0A) : (0x30 + l)));
        }
        return buff.toString();
    }
}

package com.pelvonia.asteria.util.inet.email.mime;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable byte array; only the first _bytes bytes are content, the rest is spare capacity. Only
 * indexOf(byte[], int) is synchronized.
 */
public class ByteBuffer {

    private static final int DEFAULT_BUFFER_SIZE = 8096;

    private byte[] _buffer;

    private int _bytes;

    public ByteBuffer() {
        this(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a new ByteBuffer with an initial capacity in bytes.
     *
     * @param size The initial capacity in bytes
     */
    public ByteBuffer(int size) {
        _buffer = new byte[size];
        _bytes = 0;
    }

    /**
     * Creates a new ByteBuffer with an existing buffer. Warning! This inserts a
     * pointer to the existing buffer.
     *
     * @param buffer The existing buffer
     */
    public ByteBuffer(byte[] buffer) {
        // The array is shared, not copied, and counted as full, so length() equals buffer.length.
        _buffer = buffer;
        _bytes += buffer.length;
    }

    /**
     * Append the specified ByteBuffer to this ByteBuffer.
     */
    public void append(ByteBuffer buf) {
        byte[] data = buf.toByteArray();
        append(data);
    }

    /**
     * Append len bytes of the specified buffer starting at offset position.
     *
     * @param buf The buffer to add
     * @param offset Where in the buffer to start reading
     * @param len The number of bytes to read
     */
    public void append(byte[] buf, int offset, int len) {
        if (buf != null) {
            // offset and len must lie within buf, otherwise arraycopy throws after capacity has
            // grown but before _bytes changes.
            expand(_bytes + len);
            System.arraycopy(buf, offset, _buffer, _bytes, len);
            _bytes += len;
        }
    }

    /**
     * Appends the entire specified byte array to the end of this ByteBuffer.
     *
     * @param buf The buffer to append
     */
    public void append(byte[] buf) {
        if (buf != null) {
            append(buf, 0, buf.length);
        }
    }

    /**
     * Append a single byte to the end of this ByteBuffer.
     *
     * @param b The byte to append
     */
    public void append(byte b) {
        expand(_bytes + 1);
        _buffer[_bytes++] = b;
    }

    public void append(String data, Charset encoding) {
        if (data != null) {
            byte[] d;
            if (encoding != null) {
                d = data.getBytes(encoding);
            } else {
                // A null encoding uses the platform default charset.
                d = data.getBytes(Charset.defaultCharset());
            }

            append(d);
        }
    }

    /**
     * Appends the contents of the char array to the byte buffer.
     *
     * @param data The chars to append
     */
    public void append(char[] data) {
        for (int i = 0; i < data.length; i++) {
            append(data[i]);
        }
    }

    /**
     * Append a single character to the end of this ByteBuffer.
     *
     * @param c The char to append
     */
    public void append(char c) {
        // Keeps only the low 8 bits, so this is exact only for chars up to 0xFF; e.g. 'A' (0x41)
        // gives 0x41, while 0x20AC gives 0xAC.
        byte b = (byte) c;
        append(b);
    }

    /**
     * Requests that this byte buffer expand in size to accommodate a particular
     * size.
     *
     * @param size The size to expand to
     */
    private void expand(int size) {
        // Grows to 10% above the request so repeated appends copy less often; e.g. size 100 gives
        // 110. Below 10 the truncation adds nothing (9 gives 9). Only the valid bytes are copied.
        if (size > _buffer.length) {
            byte[] tmp = new byte[(int) (size * 1.1)];
            System.arraycopy(_buffer, 0, tmp, 0, _bytes);
            _buffer = tmp;
        }
    }

    /**
     * Returns a byte array copy of the contents of the ByteBuffer.
     *
     * @return The byte[]
     */
    public byte[] toByteArray() {
        // Returns a copy, so callers may modify it without affecting this buffer.
        byte[] data = new byte[_bytes];
        System.arraycopy(_buffer, 0, data, 0, _bytes);
        return data;
    }

    /**
     * Returns a String copy of the contents of the ByteBuffer.
     *
     * @return The String
     */
    @Override
    public String toString() {
        return new String(_buffer, 0, _bytes, Charset.defaultCharset());
    }

    public String toString(Charset encoding) {
        return new String(_buffer, 0, _bytes, encoding);
    }

    /**
     * Returns the number of bytes in the ByteBuffer.
     *
     * @return The length of valid bytes
     */
    public int length() {
        return _bytes;
    }

    /**
     * Returns a new ByteBuffer holding the bytes from start (inclusive) to end
     * (exclusive), or an empty ByteBuffer if the range is invalid.
     *
     * @param start The first index to copy
     * @param end The index after the last one to copy
     */
    public ByteBuffer getBuffer(int start, int end) {
        // A negative length or a range outside the array yields an empty buffer instead of
        // throwing.
        int len = end - start;
        try {
            byte[] data = new byte[len];
            System.arraycopy(_buffer, start, data, 0, len);
            return new ByteBuffer(data);
        } catch (Exception e) {
            return new ByteBuffer();
        }
    }

    public ByteBuffer getBuffer(int start) {
        return getBuffer(start, _bytes);
    }

    public int indexOf(byte data, int begin) {
        byte[] b = new byte[1];
        b[0] = data;
        return indexOf(b, begin);
    }

    public int indexOf(byte data) {
        return indexOf(data, 0);
    }

    /**
     * Return index of a given byte array within the buffer.
     */
    public synchronized int indexOf(byte[] data, int begin) {

        // Returns the start of the first match at or after begin, or -1; e.g. searching CR LF in
        // "ab\r\n" reaches two matches at i=3, giving 3-2+1 = 2. An empty data array throws.
        int index = -1;
        int matches = 0;

        for (int i = begin; i < _bytes; i++) {

            byte b = _buffer[i];

            if (data[matches] == b) {
                matches++;
            } else {
                if (matches != 0) {
                    // Restarts one byte after the start of the partial match.
                    i -= matches;
                    matches = 0;
                }
            }
            if (matches == data.length) {
                index = i - data.length + 1;
                break;
            }
        }

        return index;
    }

    public int indexOf(byte[] data) {
        return indexOf(data, 0);
    }

    public int indexOf(String str, Charset encoding, int begin) throws UnsupportedEncodingException {
        byte[] data = str.getBytes(encoding);
        return indexOf(data, begin);
    }

    /**
     * Determines if the ByteBuffer contains all or any of a given byte array.
     *
     * @param matchAll true to search for all of the byte; false to search for
     * any of the bytes in the array
     * @return true if contained in the ByteBuffer
     */
    public boolean contains(byte[] data, boolean matchAll) {
        // With matchAll the whole array must occur as one contiguous sequence; without it any
        // single byte is enough.
        boolean contains = false;
        if (!matchAll) {
            for (int i = 0; i < data.length; i++) {
                if (indexOf(data[i]) != -1) {
                    contains = true;
                    break;
                }
            }
        } else {
            contains = indexOf(data) != -1;
        }
        return contains;
    }

    public boolean contains(byte[] data) {
        return contains(data, false);
    }

    public int indexOf(String str, Charset encoding) throws UnsupportedEncodingException {
        return indexOf(str, encoding, 0);
    }

    /**
     * Decodes the whole buffer on every call and compares characters, not bytes.
     */
    public boolean startsWith(String str, Charset encoding) throws UnsupportedEncodingException {
        String s = toString(encoding);
        return s.startsWith(str);
    }

    public boolean endsWith(String str, Charset encoding) throws UnsupportedEncodingException {
        String s = toString(encoding);
        return s.endsWith(str);
    }

    public boolean isValue(byte value, int index) {
        if (index >= 0 && index < _buffer.length) {
            return value == _buffer[index];
        }
        return false;
    }

    public boolean equals(String str, Charset encoding) throws UnsupportedEncodingException {
        String s = toString(encoding);
        return s.equals(str);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ByteBuffer that = (ByteBuffer) o;

        if (_bytes != that._bytes) {
            return false;
        }
        // Compare only the valid bytes, not the unused capacity
        return Arrays.equals(toByteArray(), that.toByteArray());
    }

    @Override
    public int hashCode() {
        // Uses only the valid bytes, matching equals.
        int result = Arrays.hashCode(toByteArray());
        result = 31 * result + _bytes;
        return result;
    }
}

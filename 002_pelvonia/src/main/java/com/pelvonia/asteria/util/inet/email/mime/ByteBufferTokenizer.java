/*
 * Splits a ByteBuffer into tokens as an Enumeration. By default, any single byte from the
 * delimiter set (ASCII whitespace) ends a token. With matchAll, the whole delimiter sequence must
 * appear, and it is found with ByteBuffer.indexOf. Empty tokens are skipped unless skip is false.
 * The byte-by-byte mode reads a copy of the buffer taken in the constructor.
 */
package com.pelvonia.asteria.util.inet.email.mime;

import java.util.Enumeration;

public class ByteBufferTokenizer implements Enumeration<ByteBuffer> {

    private static final byte SPACE = (byte) 32;

    private static final byte TAB = (byte) 9;

    private static final byte LF = (byte) 10;

    private static final byte CR = (byte) 13;

    private static final byte FF = (byte) 12;

    private ByteBuffer _buffer;

    private byte[] _data;

    private int _pos;

    private byte[] _delimiter;

    private boolean _matchAll;

    private boolean _skip;

    public ByteBufferTokenizer(ByteBuffer buffer) {
        _buffer = null;
        _data = null;
        _pos = 0;
        _delimiter = new byte[] {
                SPACE, TAB, LF, CR, FF
        };
        _matchAll = false;
        _skip = true;
        _buffer = buffer;
        _data = buffer.toByteArray();
    }

    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter) {
        this(buffer);
        _delimiter = delimiter;
    }

    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean matchAll) {
        this(buffer, delimiter);
        _matchAll = matchAll;
    }

    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean matchAll, boolean skip) {
        this(buffer, delimiter, matchAll);
        _skip = skip;
    }

    public int getPosition() {
        return _pos;
    }

    public int getLength() {
        return _data.length;
    }

    @Override
    public boolean hasMoreElements() {
        return _pos < _data.length;
    }

    @Override
    public ByteBuffer nextElement() {
        // Parse the next element
        ByteBuffer next = new ByteBuffer();
        // Example with whitespace delimiters and "a  b": the first call returns "a", the second
        // stops at once on a space, giving an empty token that is skipped, and the call then
        // recurses and returns "b".
        if (!_matchAll) {
            while (_pos < _data.length) {
                byte b = _data[_pos++];

                // Break at the first delimiter
                if (isDelimiter(b)) {
                    break;
                }
                next.append(b);
            }
        } else {
            // Example with delimiter CR LF and "x\r\ny": index is 1, the token is "x", and _pos
            // moves past both delimiter bytes to 3.
            int index = _buffer.indexOf(_delimiter, _pos);
            if (index != -1) {
                next = _buffer.getBuffer(_pos, index);
                _pos = index + _delimiter.length;
            } else {
                next = _buffer.getBuffer(_pos);
                _pos = _data.length;
            }
        }

        // If the size is zero
        if (next.length() == 0) {
            if (_skip) {
                if (_pos >= _data.length) {
                    return next;
                }
                return nextElement();
            }
            return next;
        }
        return next;
    }

    private boolean isDelimiter(byte data) {
        boolean isDelimiter = false;
        for (int i = 0; i < _delimiter.length; i++) {
            byte b = _delimiter[i];
            if (b == data) {
                isDelimiter = true;
                break;
            }
        }
        return isDelimiter;
    }

    public ByteBuffer nextToken() {
        return nextElement();
    }
}

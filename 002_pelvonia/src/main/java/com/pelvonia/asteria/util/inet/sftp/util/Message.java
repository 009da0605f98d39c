/*
 * Encodes and decodes the fields of one SFTP packet body. An instance built with no arguments
 * collects written fields in an in-memory buffer that getMessageRawData returns. An instance built
 * on an InputStream consumes fields from that stream in the order they are requested. Every read
 * and write hands the byte layout to DataCodec, or to FileAttributes for attribute blocks, and
 * turns failures into Service exceptions, so callers handle one exception family. A reading
 * instance has no buffer and a writing instance has no stream, so each instance serves one
 * direction only, and fields must be read or written in exact wire order because nothing here
 * records positions.
 */
package com.pelvonia.asteria.util.inet.sftp.util;

import com.pelvonia.asteria.util.inet.util.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Message {

    /**
     * Source stream for reading; null on instances made with the no-argument constructor.
     */
    private InputStream _in = null;

    /**
     * Buffer that collects written fields; null on instances made on a stream.
     */
    private ByteArrayOutputStream _out = null;

    /**
     * Cached message type; null until readMessageType first runs, which lets that method be called
     * again without consuming another byte.
     */
    private Integer _msgType = null;

    public Message() {
        this._out = new ByteArrayOutputStream();
    }

    public Message(InputStream messageReceiverStream) {
        this._in = messageReceiverStream;
    }

    // 메시지 타입 읽기 (Uint8)
    public int readMessageType() throws Service.ConnectionException {
        // Only the first call reads a byte, and & 0xFF turns the signed byte into 0..255, so a
        // type code of 200 that arrives as byte -56 is returned as 200. Later calls return the
        // cached value, so the type has to be read before any other field or it would pick up a
        // later byte.
        try {
            if (this._msgType == null) {
                this._msgType = DataCodec.readByteValue(this._in) & 0xFF;
            }

            return this._msgType;
        } catch (final InterruptedIOException e) {
            // The catch order matters: InterruptedIOException (which covers socket read timeouts)
            // and java.io.EOFException are both IOExceptions, so they must come before the general
            // catch to reach their own Service exceptions; every read method below repeats this
            // three-way mapping.
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    /**
     * Reads until the stream ends and returns everything left, so no field can be read after it;
     * on a stream that stays open this waits until it ends or a read fails.
     */
    public byte[] readFullStream() throws Service.ConnectionException {
        try {
            return IOUtils.toByteArray(this._in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    /**
     * The length comes from the caller rather than from the stream, so it must already be known
     * from an earlier field.
     */
    public byte[] readByteArrayValue(int length) throws Service.ConnectionException {
        try {
            return DataCodec.readByteArrayValue(length, this._in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    /**
     * Counterpart of writeUsAsciiValue; the list layout is decided by DataCodec.
     */
    public List<String> readUsAsciiListValue() throws Service.ConnectionException {
        try {
            return DataCodec.readStringListValue(this._in, StandardCharsets.US_ASCII);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public boolean readBooleanValue() throws Service.ConnectionException {
        try {
            return DataCodec.readBooleanValue(this._in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    /*
        length가 아니라 값을 담은 Byte 배열 바로 생성
     */
    public byte[] readIntByteArrayValue() throws Service.ConnectionException {
        // Decodes exactly as readPlainDataValue does, through DataCodec.readBigEndianByteValue.
        try {
            return DataCodec.readBigEndianByteValue(_in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public BigInteger readBigIntegerValue() throws Service.ConnectionException {
        try {
            return DataCodec.readBigIntegerValue(this._in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    /**
     * The int is returned as DataCodec produces it, so a wire value above 2147483647 comes back
     * negative; readLongValue gives the unsigned form.
     */
    public int readUInt32Value() throws Service.ConnectionException {
        try {
            return DataCodec.readBigEndianIntValue(this._in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public long readLongValue() throws Service.ConnectionException {
        try {
            // Masking with 0xFFFFFFFFL widens without sign extension: an int of -1 becomes
            // 4294967295 rather than -1.
            return DataCodec.readBigEndianIntValue(this._in) & 0xFFFFFFFFL;
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public String readUtf8StringValue() throws Service.ConnectionException {
        try {
            // The bytes are decoded as UTF-8 by the String constructor, which substitutes
            // replacement characters for malformed sequences instead of throwing.
            return new String(DataCodec.readBigEndianByteValue(this._in), StandardCharsets.UTF_8);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public String readUsAsciiStringValue() throws Service.ConnectionException {
        try {
            // Same byte field as readUtf8StringValue, decoded as US-ASCII instead.
            return new String(DataCodec.readBigEndianByteValue(this._in), StandardCharsets.US_ASCII);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public byte[] readPlainDataValue() throws Service.ConnectionException {
        try {
            return DataCodec.readBigEndianByteValue(this._in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public byte[] readPlainDataValueSafe() throws Service.ConnectionException {
        try {
            try {
                // available() only counts bytes readable without blocking, so when it reports 0
                // this returns an empty array without touching the stream, even if more data is
                // still arriving; a non-empty result means a field was consumed.
                return this._in.available() > 0 ? DataCodec.readBigEndianByteValue(this._in) : new byte[0];
            } catch (final Service.EOFException e) {
                // A Service.EOFException raised during the read also yields an empty array instead
                // of propagating.
                return new byte[0];
            }
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public FileAttributes readFileAttributesValue() throws Service.ConnectionException {
        try {
            // The attribute block layout is handled entirely by FileAttributes.readFileAttributes.
            return FileAttributes.readFileAttributes(this._in);
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public boolean hasData() throws Service.ConnectionException {
        try {
            // Same limit as in readPlainDataValueSafe: false means nothing is buffered right now,
            // not that the message has ended.
            return this._in.available() > 0;
        } catch (final InterruptedIOException e) {
            throw new Service.ReadTimeoutException(e);
        } catch (final EOFException e) {
            throw new Service.EOFException();
        } catch (final Exception e) {
            throw Service.ConnectionException.wrap(e);
        }
    }

    public void writeMessageType(final int msgType) throws Service.ConnectionException {
        try {
            // The cast keeps only the low 8 bits, so 200 is written as byte -56 and
            // readMessageType on the receiving side restores 200.
            DataCodec.writeByteValue((byte) msgType, this._out);
        } catch (final Exception e) {
            // Write methods map every exception to Service.WriteException, with no timeout or
            // end-of-stream cases, since they only touch the in-memory buffer; the methods below
            // follow the same pattern.
            throw new Service.WriteException(e);
        }
    }

    public void writeByteValue(final byte msgType) throws Service.ConnectionException {
        try {
            DataCodec.writeByteValue(msgType, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeByteArrayValue(byte[] msgType) throws Service.ConnectionException {
        try {
            // Appends the bytes as they are, with nothing added before them, unlike
            // writePlainStringValue, which passes them through DataCodec.writeBigEndianByteValue.
            // On an instance built on a stream _out is null, and the resulting
            // NullPointerException becomes Service.WriteException.
            this._out.write(msgType);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeBigIntegerValue(final BigInteger value) throws Service.ConnectionException {
        try {
            DataCodec.writeBigIntegerValue(value, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeUsAsciiValue(final List<String> value) throws Service.ConnectionException {
        try {
            DataCodec.writeStringListValue(value, StandardCharsets.US_ASCII, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeUtf8Value(final List<String> value) throws Service.ConnectionException {
        try {
            DataCodec.writeStringListValue(value, StandardCharsets.UTF_8, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeBooleanValue(final boolean value) throws Service.ConnectionException {
        try {
            DataCodec.writeBooleanValue(value, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeUint32Value(final int value) throws Service.ConnectionException {
        try {
            DataCodec.writeBigEndianIntValue(value, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeUint32Value(final long value) throws Service.ConnectionException {
        try {
            // The cast drops the upper 32 bits: 4294967295L is written as int -1, whose four bytes
            // carry the unsigned value, but 4294967296L would be written as 0.
            DataCodec.writeBigEndianIntValue((int) value, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeUint64Value(final long value) throws Service.ConnectionException {
        try {
            DataCodec.writeBigEndianLongValue(value, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeUtf8StringValue(final String value) throws Service.ConnectionException {
        try {
            // A null value throws NullPointerException from getBytes inside the try, so it
            // surfaces as Service.WriteException.
            DataCodec.writeBigEndianByteValue(value.getBytes(StandardCharsets.UTF_8), this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeUsAsciiStringValue(final String value) throws Service.ConnectionException {
        try {
            DataCodec.writeBigEndianByteValue(value.getBytes(StandardCharsets.US_ASCII), this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writePlainStringValue(final byte[] value) throws Service.ConnectionException {
        try {
            DataCodec.writeBigEndianByteValue(value, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writePlainStringValue(final byte[] value, final int offset, final int length) throws Service.ConnectionException {
        try {
            // Only the slice starting at offset and spanning length bytes is written, letting
            // callers send part of a larger buffer.
            DataCodec.writeBigEndianByteValue(value, offset, length, this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public void writeFileAttributesValue(final FileAttributes value) throws Service.ConnectionException {
        try {
            // The FileAttributes object writes its own layout into the buffer; a null value fails
            // here and becomes Service.WriteException.
            value.writeToOutputStream(this._out);
        } catch (final Exception e) {
            throw new Service.WriteException(e);
        }
    }

    public byte[] getMessageRawData() {
        // toByteArray returns a fresh copy of everything written so far, so it can be called more
        // than once, and later writes keep appending to the same buffer.
        return this._out.toByteArray();
    }

}

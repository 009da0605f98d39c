package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compression;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Encryption;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac;
import com.elrorio.util.ArrayTools;
import com.elrorio.util.BigEndianBits;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Wraps a message codec in order to postprocess {@link Message}'s data according to the negotiated SSH algorithms.
 * <br>
 * <br>
 * Each message is written as an SSH binary packet: packet length, padding length, payload, padding and MAC.
 *
 *
 * @see MessageCodec
 * @see Encryption
 * @see Compression
 * @see Mac
 */
public class PacketCodec implements DataCodec<Message> {

    /**
     * Four bytes of packet length plus one byte of padding length come before the payload.
     */
    private static final int PACKET_HEADER_LENGTH = 5;
    private static final int PADDING_LENGTH_OFFSET = 4;
    /**
     * Smallest block size used for padding and for the first read, even when the cipher's block is
     * shorter.
     */
    private static final int MIN_LENGTH_DIVISOR = 8;
    private static final int MIN_PADDING_LENGTH = 4;
    private static final int MAX_PADDING_LENGTH = 255;
    /**
     * The starting capacity of the three buffers; ReadingBuffer grows as needed.
     */
    private static final int INITIAL_BUFFER_SIZE = 35000;

    private final DataCodec<Message> messageCodec;

    /**
     * Incoming and outgoing packets are numbered independently.
     */
    private final SequenceNumber readingSequenceNumber;
    private final SequenceNumber writingSequenceNumber;

    private final ReadingBuffer readingBuffer;
    private final ByteArrayOutputStream messageBuffer;
    private final ByteArrayOutputStream writingBuffer;

    private final Random paddingRandom;

    private Encryption readingEncryption;
    private Encryption writingEncryption;

    private Mac readingMac;
    private Mac writingMac;

    private Compression readingCompression;
    private Compression writingCompression;
    private int readingDivisor;
    private int writingDivisor;

    /**
     * Holds the received MAC. It is sized to the reading MAC's digest length and reallocated
     * whenever that MAC changes.
     */
    private byte[] macBuffer;

    /**
     * These are updated only by read and write. They are volatile so the getters can see recent
     * values from another thread.
     */
    private volatile long readBytes;
    private volatile long writtenBytes;
    private volatile long readMessages;
    private volatile long writtenMessages;

    public PacketCodec(DataCodec<Message> messageCodec) {
        Parameters.assertNotNull(messageCodec);
        this.messageCodec = messageCodec;

        readingSequenceNumber = new SequenceNumber();
        writingSequenceNumber = new SequenceNumber();

        readingBuffer = new ReadingBuffer(INITIAL_BUFFER_SIZE);
        messageBuffer = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
        writingBuffer = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);

        paddingRandom = new Random();

        readingEncryption = Encryption.NULL;
        writingEncryption = Encryption.NULL;

        readingMac = Mac.NULL;
        writingMac = Mac.NULL;

        readingCompression = Compression.NULL;
        writingCompression = Compression.NULL;

        readingDivisor = MIN_LENGTH_DIVISOR;
        writingDivisor = MIN_LENGTH_DIVISOR;

        macBuffer = new byte[readingMac.digestLength()];
    }

    /**
     * Reads and decrypts a packet, checks its MAC, decompresses the payload and decodes it to {@link Message}
     * @param in input stream which provides the incoming packets
     * @return decoded {@link Message}
     * @throws IOException in case of error
     */
    @Override
    public Message read(InputStream in) throws IOException {
        // The sequence number is advanced before any bytes are read, so the first packet is
        // checked with number 0.
        nextIncomingMessage();
        readFirstBlock(in);
        int remainingPacketLength = remainingPacketLength();
        // The MAC is verified before the payload is decompressed, because readMessage overwrites
        // the packet bytes in the buffer.
        readPacket(remainingPacketLength, in);
        assertMacValid();
        return readMessage();
    }

    /**
     * Encodes the message, compresses it, applies MAC and encrypts the resulting packet
     * @param value {@link Message}
     * @param out output stream
     * @throws IOException in case of error
     */
    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // The sequence number is advanced first so the MAC and message.number use the new value.
        nextOutgoingMessage();
        packetFor(value);
        // The MAC is computed over the unencrypted packet and appended to it. Encryption then
        // covers only the bytes before the MAC.
        applyMac();
        writePacket(out);
    }

    /**
     * Sets encryption algorithm for incoming data
     * @param encryption encryption algorithm
     */
    public void readingEncryption(Encryption encryption) {
        Parameters.assertNotNull(encryption);
        readingEncryption = encryption;
        // A cipher with a block under 8 bytes, or the NULL one, still gets a divisor of 8.
        readingDivisor = Math.max(readingEncryption.blockLength(), MIN_LENGTH_DIVISOR);
    }

    /**
     * Sets encryption algorithm for outgoing data
     * @param encryption encryption algorithm
     */
    public void writingEncryption(Encryption encryption) {
        Parameters.assertNotNull(encryption);
        writingEncryption = encryption;
        writingDivisor = Math.max(writingEncryption.blockLength(), MIN_LENGTH_DIVISOR);
    }

    /**
     * Sets MAC algorithm for incoming data
     * @param mac MAC algorithm
     */
    public void readingMac(Mac mac) {
        Parameters.assertNotNull(mac);
        readingMac = mac;
        // The buffer must match the new digest length, or the MAC copy in readPacket would take
        // the wrong number of bytes.
        macBuffer = new byte[readingMac.digestLength()];
    }

    /**
     * Sets MAC algorithm for outgoing data
     * @param mac MAC algorithm
     */
    public void writingMac(Mac mac) {
        Parameters.assertNotNull(mac);
        writingMac = mac;
    }

    /**
     * Sets compression algorithm for incoming data
     * @param compression compression algorithm
     */
    public void readingCompression(Compression compression) {
        Parameters.assertNotNull(compression);
        readingCompression = compression;
    }

    /**
     * Sets compression algorithm for outgoing data
     * @param compression compression algorithm
     */
    public void writingCompression(Compression compression) {
        Parameters.assertNotNull(compression);
        writingCompression = compression;
    }

    /**
     * @return count of bytes that were read by {@link #read(InputStream)}
     */
    public long readBytes() {
        return readBytes;
    }

    /**
     * @return count of bytes that were written by {@link #write(Message, OutputStream)}
     */
    public long writtenBytes() {
        return writtenBytes;
    }

    /**
     * @return count of messages that were read by {@link #read(InputStream)}
     */
    public long readMessages() {
        return readMessages;
    }

    /**
     * @return count of messages that were written by {@link #write(Message, OutputStream)}
     */
    public long writtenMessages() {
        return writtenMessages;
    }

    @Override
    public String toString() {
        return "PacketCodec {"
                + "messageCodec=" + messageCodec
                + ", readingSequenceNumber=" + readingSequenceNumber
                + ", writingSequenceNumber=" + writingSequenceNumber
                + ", readingEncryption=" + readingEncryption
                + ", writingEncryption=" + writingEncryption
                + ", readingMac=" + readingMac
                + ", writingMac=" + writingMac
                + ", readingCompression=" + readingCompression
                + ", writingCompression=" + writingCompression
                + ", readingDivisor=" + readingDivisor
                + ", writingDivisor=" + writingDivisor
                + ", readBytes=" + readBytes
                + ", writtenBytes=" + writtenBytes
                + ", readMessages=" + readMessages
                + ", writtenMessages=" + writtenMessages
                + '}';
    }


    private void nextIncomingMessage() {
        readingSequenceNumber.next();
    }

    private void readFirstBlock(InputStream in) throws IOException {
        readingBuffer.reset();
        // Only one block is read and decrypted at first, so the length field is known before the
        // rest of the packet is requested.
        readingBuffer.fill(in, readingDivisor);
        readingEncryption.apply(readingBuffer.buffer(), 0, readingDivisor, readingBuffer.buffer(), 0);
    }

    private int remainingPacketLength() throws IOException {
        // A length of 2^31 or more reads as negative here and is rejected below.
        int packetLength = BigEndianBits.INSTANCE.getInt(readingBuffer.buffer(), 0);
        // The upper bound is 1048575 (2^20 - 1). The packet, counting its length field, must also
        // be at least as long as the block already read.
        if(packetLength < 0 || packetLength > 1048575 || 4 + packetLength < readingDivisor) {
            throw new IOException(String.format("Unsupported SSH packet length: %s. Possible decryption error.", packetLength));
        }
        // the 4-byte length field is not counted in the packet length
        return 4 + packetLength - readingDivisor;
    }

    // the first block has already been read and decrypted
    private void readPacket(int remainingPacketLength, InputStream in) throws IOException {
        // The rest of the packet and the trailing MAC are read in one call. Only the packet part
        // is decrypted; the MAC is kept as received.
        readingBuffer.fill(in, remainingPacketLength + readingMac.digestLength());
        readingEncryption.apply(readingBuffer.buffer(), readingDivisor, remainingPacketLength, readingBuffer.buffer(), readingDivisor);
        // The MAC is the last digestLength bytes after the packet.
        ArrayTools.copy(readingBuffer.buffer(), readingDivisor + remainingPacketLength, macBuffer);
        readBytes += readingBuffer.position();
        ++readMessages;
    }

    private void assertMacValid() throws IOException {
        try {
            // The MAC covers the sequence number and every decrypted packet byte, from the length
            // field through the padding.
            readingMac.assertMacValid(
                    readingSequenceNumber.valueBytes(),
                    readingBuffer.buffer(), 0,
                    readingBuffer.position() - readingMac.digestLength(),
                    macBuffer
            );
        }
        catch (Mac.InvalidMacException e) {
            throw new InvalidMacException();
        }
    }

    private Message readMessage() throws IOException {
        // The padding length is read before decompression, since decompression overwrites the
        // buffer from offset 0. It is unsigned, 0..255.
        int paddingLength = readingBuffer.at(PADDING_LENGTH_OFFSET);
        // Example: 48 bytes read, a 20-byte MAC and 7 bytes of padding leave 48 - 20 - 5 - 7 = 16
        // payload bytes.
        int payloadLength = readingBuffer.position() - readingMac.digestLength() - PACKET_HEADER_LENGTH - paddingLength;
        if(payloadLength < 0) {
            throw new IOException(String.format("Invalid SSH padding length: %s.", paddingLength));
        }
        // The decompressed payload is written back into the same buffer from offset 0, replacing
        // the header and the packet bytes.
        int decompressedPayloadLength = readingCompression.apply(readingBuffer.buffer(), PACKET_HEADER_LENGTH, payloadLength, readingBuffer.asOutputStream(0));
        InputStream in = readingBuffer.asInputStream(0, decompressedPayloadLength);
        Message message = messageCodec.read(in);
        message.number = readingSequenceNumber.value();
        return message;
    }


    private void nextOutgoingMessage() {
        writingSequenceNumber.next();
    }

    private void packetFor(Message message) throws IOException {
        // The number is assigned before encoding, so the message codec can see it.
        message.number = writingSequenceNumber.value();
        payloadFor(message);
        byte paddingLength = addPadding();
        // everything after the 4-byte length field
        int packetLength = writingBuffer.position() - PACKET_HEADER_LENGTH + 1;
        BigEndianBits.INSTANCE.putInt(packetLength, writingBuffer.buffer(), 0);
        writingBuffer.buffer()[PADDING_LENGTH_OFFSET] = paddingLength;
    }

    private void applyMac() throws IOException {
        writingMac.apply(
                writingSequenceNumber.valueBytes(),
                writingBuffer.buffer(), 0,
                writingBuffer.position(), writingBuffer
        );
    }

    private void writePacket(OutputStream out) throws IOException {
        // The MAC appended by applyMac stays unencrypted.
        writingEncryption.apply(writingBuffer.buffer(), 0, writingBuffer.position() - writingMac.digestLength(), writingBuffer.buffer(), 0);
        writingBuffer.writeTo(out);
        writtenBytes += writingBuffer.position();
        ++writtenMessages;
    }

    private void payloadFor(Message message) throws IOException {
        messageBuffer.reset();
        messageCodec.write(message, messageBuffer);
        // The first 5 bytes are left free for the length fields, which packetFor fills in after
        // padding.
        writingBuffer.position(PACKET_HEADER_LENGTH);
        writingCompression.apply(messageBuffer.buffer(), 0, messageBuffer.position(), writingBuffer);
    }

    private byte addPadding() throws IOException {
        // There are at least 4 bytes of padding, and the length field plus everything after it
        // becomes a multiple of the divisor.
        int minLength = writingBuffer.position() + MIN_PADDING_LENGTH;
        int reminder = minLength % writingDivisor;
        // Example: position 16 with divisor 8 gives minLength 20 and remainder 4, so 4 + 8 - 4 = 8
        // bytes of padding and 24 in total. The result ranges from 4 to 3 + divisor.
        int length = reminder > 0 ? MIN_PADDING_LENGTH + writingDivisor - reminder : MIN_PADDING_LENGTH;
        byte[] padding = new byte[length];
        paddingRandom.nextBytes(padding);
        writingBuffer.write(padding);
        // Lengths above 127 become negative bytes; the reader masks them with 0xff.
        return (byte) length;
    }


    /**
     * Packet sequence number, kept both as an int and as 4 big-endian bytes used in MAC calculation.
     * Starts at -1, so the first packet gets number 0.
     */
    public static class SequenceNumber {

        private final byte[] valueBytes;
        private int value;

        public SequenceNumber() {
            valueBytes = new byte[4];
            // -1 so that the first next() yields 0.
            value = -1;
        }

        /**
         * Returns the value of packets counter as big-endian bytes
         * @return the value of packets counter as big-endian bytes
         */
        public byte[] valueBytes() {
            // The same array is returned each time and is overwritten by next().
            return valueBytes;
        }

        public int value() {
            return value;
        }

        /**
         * Increase packets counter value
         */
        public void next() {
            // An int overflow makes value negative, but valueBytes still counts modulo 2^32,
            // wrapping to 0 after 0xFFFFFFFF.
            ++value;
            BigEndianBits.INSTANCE.putInt(value, valueBytes, 0);
        }

        @Override
        public String toString() {
            return "SequenceNumber {" +
                    "valueBytes=" + Arrays.toString(valueBytes) +
                    ", value=" + value +
                    '}';
        }

    }

    /**
     * Growable buffer holding the packet being read, which can also be exposed as an input or output stream.
     */
    public static class ReadingBuffer  {

        private byte[] buffer;
        private int position;

        private final ByteArrayInputStream in;
        private final ByteArrayOutputStream out;

        public ReadingBuffer(int initialSize) {
            buffer = new byte[initialSize];
            position = 0;

            in = new ByteArrayInputStream(buffer);
            out = new ByteArrayOutputStream(buffer);
        }

        public void reset() {
            position = 0;
        }

        /**
         * Reads data from input stream to buffer
         * @param in input stream
         * @param length size of data block
         * @throws IOException in case of error
         */
        public void fill(InputStream in, int length) throws IOException {
            adjustBuffer(length);
            // The position advances by exactly length, so reads append to what is already
            // buffered.
            IOTools.read(buffer, position, length, in);
            position += length;
        }

        public byte[] buffer() {
            return buffer;
        }

        public int position() {
            return position;
        }

        public int at(int index) {
            return buffer[index] & 0xff;
        }

        public InputStream asInputStream(int offset, int length) {
            // The stream is re-pointed at the current array on every call, because adjustBuffer
            // may have replaced it since construction.
            in.put(buffer, offset, length);
            return in;
        }

        public OutputStream asOutputStream(int offset) {
            out.put(buffer, offset);
            return out;
        }

        private int available() {
            return buffer.length - position;
        }

        private void adjustBuffer(int length) {
            if(available() < length) {
                // The buffer grows to twice its size, or just enough if that is larger. Example:
                // 35000 bytes at position 16 needing 40000 grows to 70000. Bytes before position
                // are kept.
                int newLength = Math.max(buffer.length * 2, position + length);
                buffer = ArrayTools.copy(buffer, 0, new byte[newLength], 0, position);
            }
        }

    }


    /**
     * Indicates that packet`s MAC is invalid
     */
    public static class InvalidMacException extends IOException {}

}

/*
 * Wraps an SSLEngine around a socket's raw streams and exposes an InputStream that yields
 * decrypted application bytes and an OutputStream that encrypts them. Writes flow from
 * SslOutputStream through write() into PacketWriter, which wraps them into network records and
 * sends them. Reads flow from SslInputStream through read() into PacketReader, which pulls records
 * from the socket and unwraps them. After every wrap or unwrap the layer lets Handshaker drive any
 * pending handshake with the same reader and writer. Once the engine reports CLOSED, Handshaker
 * sends the outbound closing records.
 */
package com.elrorio.util.net.ssl;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import static javax.net.ssl.SSLEngineResult.HandshakeStatus.FINISHED;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_TASK;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_WRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
import static javax.net.ssl.SSLEngineResult.Status.BUFFER_OVERFLOW;
import static javax.net.ssl.SSLEngineResult.Status.BUFFER_UNDERFLOW;
import static javax.net.ssl.SSLEngineResult.Status.CLOSED;

/**
 * Upper-level abstraction to execute SSL-secured I/O operations.
 */
public class SslLayer {
    private final SSLEngine engine;
    private final PacketReader reader;
    private final PacketWriter writer;
    private final Handshaker handshaker;
    private final InputStream in;
    private final OutputStream out;

    /**
     * @param engine wrapped {@link SSLEngine} instance
     * @param sslIn socket's {@link InputStream}
     * @param sslOut socket's {@link OutputStream}
     */
    public SslLayer(SSLEngine engine, InputStream sslIn, OutputStream sslOut) {
        Parameters.assertNotNull(engine);
        this.engine = engine;
        this.reader = new PacketReader(engine, sslIn);
        this.writer = new PacketWriter(engine, sslOut);
        // The handshaker shares this reader and writer, so handshake records and application
        // records pass through the same packet buffers. The two streams are built last because, as
        // inner classes, they use these fields.
        this.handshaker = new Handshaker(engine, reader, writer);
        this.in = new SslInputStream();
        this.out = new SslOutputStream();
    }

    /**
     * @return decrypting {@link InputStream}
     */
    public InputStream getInputStream() {
        return in;
    }

    /**
     * @return encrypting {@link OutputStream}
     */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Wraps repeatedly, because one wrap may consume only part of data. After each wrap the engine
     * may have closed or started a handshake, so both are handled before the next pass. The loop
     * ends once data is drained or the writer is closed.
     */
    private void write(ByteBuffer data) throws IOException {
        while (!writer.isClosed() && data.hasRemaining()) {
            writer.write(data);
            handleClose(writer.isClosed());
            handleHandshake();
        }
    }

    /**
     * The caller must pass a buffer at position 0. The loop repeats while no plaintext has been
     * produced, because an unwrap can consume a handshake record and produce 0 bytes. The result
     * is flipped for reading and may be a larger buffer than the one passed in. If the reader is
     * already closed, it comes back empty.
     */
    private ByteBuffer read(ByteBuffer buffer) throws IOException {
        while (!reader.isClosed() && buffer.position() == 0) {
            buffer = reader.read(buffer);
            handleClose(reader.isClosed());
            handleHandshake();
        }
        buffer.flip();
        return buffer;
    }

    private void handleClose(boolean closed) throws IOException {
        if (closed) {
            handshaker.shutdown();
        }
    }

    private void handleHandshake() throws IOException {
        handshaker.handleHandshake();
    }

    private void closeInbound() throws SSLException {
        engine.closeInbound();
    }

    private void closeOutbound() {
        engine.closeOutbound();
    }

    /**
     * PACKET sizes buffers for encrypted network records and APPLICATION sizes them for plaintext,
     * both from the engine's current session.
     */
    private enum Allocator {
        PACKET {
            @Override
            public int size(SSLEngine engine) {
                return engine.getSession().getPacketBufferSize();
            }
        },
        APPLICATION {
            @Override
            public int size(SSLEngine engine) {
                return engine.getSession().getApplicationBufferSize();
            }
        };

        public abstract int size(SSLEngine engine);

        public ByteBuffer allocate(SSLEngine engine) {
            return ByteBuffer.allocate(size(engine));
        }

        /**
         * The source must be in read mode, because its remaining bytes are copied. The result is
         * left in write mode, positioned after the copied bytes. Example: a session size of 16709
         * and a source capacity of 16709 gives max(16709, 33418) = 33418.
         */
        public ByteBuffer reallocate(SSLEngine engine, ByteBuffer source) {
            ByteBuffer ret = ByteBuffer.allocate(Math.max(size(engine), source.capacity() * 2));
            ret.put(source);
            return ret;
        }
    }

    /**
     * Holds the encrypted output of the last wrap, and latches closed once the engine reports
     * CLOSED.
     */
    private static class PacketWriter {
        private final SSLEngine engine;
        private final WritableByteChannel out;
        private ByteBuffer packet;
        private SSLEngineResult wrapResult;
        private boolean closed;

        private PacketWriter(SSLEngine engine, OutputStream out) {
            this.engine = engine;
            this.out = Channels.newChannel(out);
            this.packet = Allocator.PACKET.allocate(this.engine);
        }

        public synchronized void write(ByteBuffer data) throws IOException {
            makePacket(data);
            writePacket();
        }

        public boolean isClosed() {
            return closed;
        }

        /**
         * When the packet is too small the engine writes nothing into it, so the flipped packet is
         * empty and the reallocation copies nothing. The next wrap then fills the larger, empty
         * buffer.
         */
        private void makePacket(ByteBuffer data) throws SSLException {
            packet.clear();
            do {
                wrap(data);
                if (packetTooSmall()) {
                    adjustPacketSize();
                }
            }
            while (packetTooSmall());
            handleEngineClosed();
        }

        private void writePacket() throws IOException {
            if (packet.hasRemaining())
                out.write(packet);
        }

        private void wrap(ByteBuffer data) throws SSLException {
            wrapResult = engine.wrap(data, packet);
            // Flipping leaves the packet in read mode, ready to be written to the channel.
            packet.flip();
        }

        private boolean packetTooSmall() {
            return wrapResult.getStatus() == BUFFER_OVERFLOW;
        }

        private void adjustPacketSize() {
            packet = Allocator.PACKET.reallocate(engine, packet);
        }

        private void handleEngineClosed() {
            if (wrapResult.getStatus() == CLOSED) {
                closed = true;
            }
        }
    }

    /**
     * Between calls the packet stays in read mode, and any unread bytes of a partial or following
     * record stay in it for the next call. The constructor's flip makes it start empty.
     */
    private static class PacketReader {
        private final SSLEngine engine;
        private final ReadableByteChannel in;
        private ByteBuffer packet;
        private SSLEngineResult unwrapResult;
        private boolean closed;

        private PacketReader(SSLEngine engine, InputStream in) {
            this.engine = engine;
            this.in = Channels.newChannel(in);
            this.packet = Allocator.PACKET.allocate(this.engine);
            this.packet.flip();
        }

        /**
         * Loops until the engine reports neither an output overflow nor an input underflow. On
         * overflow, data is replaced by a bigger buffer that keeps the plaintext already produced.
         * On underflow, the packet is made writable and more bytes are read. Callers must use the
         * returned buffer, which is in write mode.
         */
        public synchronized ByteBuffer read(ByteBuffer data) throws IOException {
            do {
                unwrap(data);
                if (dataBufferTooSmall()) {
                    data = adjustDataBuffer(data);
                } else if (insufficientPacketData()) {
                    adjustPacketSize();
                    readPacket();
                }
            } while (hasBufferProblems());
            handleEngineClosed();
            return data;
        }

        public boolean isClosed() {
            return closed;
        }

        private void unwrap(ByteBuffer data) throws SSLException {
            unwrapResult = engine.unwrap(packet, data);
        }

        private boolean dataBufferTooSmall() {
            return unwrapResult.getStatus() == BUFFER_OVERFLOW;
        }

        private ByteBuffer adjustDataBuffer(ByteBuffer data) {
            // The flip exposes the plaintext produced so far, so the reallocation carries it over.
            data.flip();
            return Allocator.APPLICATION.reallocate(engine, data);
        }

        private boolean insufficientPacketData() {
            return unwrapResult.getStatus() == BUFFER_UNDERFLOW;
        }

        /**
         * Makes the packet writable for readPacket in one of three ways. A packet full of unread
         * bytes is too small for the record, so it is grown with those bytes copied. Partly unread
         * bytes are moved to the front by compact. With none left, the packet is simply cleared.
         */
        private void adjustPacketSize() {
            if (packet.remaining() == packet.capacity()) {
                packet = Allocator.PACKET.reallocate(engine, packet);
            } else if (packet.hasRemaining()) {
                packet.compact();
            } else {
                packet.clear();
            }
        }

        private boolean hasBufferProblems() {
            return dataBufferTooSmall() || insufficientPacketData();
        }

        private void readPacket() throws IOException {
            // A read may return fewer bytes than a whole record, in which case the outer loop
            // underflows again and reads more. The flip happens before the count check, so the
            // packet is back in read mode even on end of stream.
            int count = in.read(packet);
            packet.flip();
            if (count < 0) {
                throw new IOException("Connection closed before the TLS record was complete.");
            }
        }

        private void handleEngineClosed() {
            if (unwrapResult.getStatus() == CLOSED) {
                closed = true;
            }
        }
    }

    /**
     * data is a scratch plaintext buffer that exists only during a handshake or shutdown and is
     * set to null afterwards.
     */
    private static class Handshaker {
        private final SSLEngine engine;
        private final PacketReader reader;
        private final PacketWriter writer;
        private ByteBuffer data;

        private Handshaker(SSLEngine engine, PacketReader reader, PacketWriter writer) {
            this.engine = engine;
            this.reader = reader;
            this.writer = writer;
        }

        /**
         * Called after every read and write. It does nothing unless the engine is in the middle of
         * a handshake.
         */
        public synchronized void handleHandshake() throws IOException {
            if (handshakeRequired()) {
                handshake();
            }
        }

        /**
         * Wraps empty input until the engine reports outbound done, so every closing record the
         * engine produces is sent.
         */
        public synchronized void shutdown() throws IOException {
            data = Allocator.APPLICATION.allocate(engine);
            do {
                writeData();
            }
            while (!engine.isOutboundDone());
            data = null;
        }

        private boolean handshakeRequired() {
            HandshakeStatus status = engine.getHandshakeStatus();
            return status != NOT_HANDSHAKING && status != FINISHED;
        }

        /**
         * Each pass serves the engine's current status in this order: run delegated tasks, then
         * wrap, then unwrap. Right after the tasks run it also wraps once, whatever the new status
         * is.
         */
        private void handshake() throws IOException {
            data = Allocator.APPLICATION.allocate(engine);
            do {
                if (runDelegatedTaskRequired()) {
                    runDelegatedTasks();
                    writeData();
                }
                else if (writeDataRequired()) {
                    writeData();
                }
                else if (readDataRequired()) {
                    readData();
                }
            }
            while (handshakeRequired());
            data = null;
        }

        private boolean runDelegatedTaskRequired() {
            return engine.getHandshakeStatus() == NEED_TASK;
        }

        private void runDelegatedTasks() {
            Runnable task;
            while ((task = engine.getDelegatedTask()) != null) {
                task.run();
            }
        }

        private boolean writeDataRequired() {
            return engine.getHandshakeStatus() == NEED_WRAP;
        }

        private void writeData() throws IOException {
            data.clear();
            // Clearing and then flipping gives position 0 and limit 0. The wrap therefore consumes
            // no application bytes and emits only handshake or closing records.
            data.flip();
            writer.write(data);
        }

        private boolean readDataRequired() {
            return engine.getHandshakeStatus() == NEED_UNWRAP;
        }

        private void readData() throws IOException {
            data.clear();
            // The reader may return a grown buffer, so data is reassigned.
            data = reader.read(data);
        }
    }

    /**
     * buffer holds decrypted bytes in read mode between calls. Flipping it in the constructor
     * makes it start empty, so the first read triggers a fill.
     */
    private class SslInputStream extends InputStream {
        private ByteBuffer buffer;
        private final byte[] oneByteBuffer;

        private SslInputStream() {
            this.buffer = Allocator.APPLICATION.allocate(engine);
            this.buffer.flip();
            this.oneByteBuffer = new byte[1];
        }

        @Override
        public int read() throws IOException {
            int read;
            do {
                read = read(oneByteBuffer, 0, 1);
            }
            while (read == 0);
            // Masking with 0xFF maps the signed byte into 0..255; for example, byte -1 becomes
            // 255.
            return eof(read) ? -1 : oneByteBuffer[0] & 0xFF;
        }

        @Override
        public int read(byte[] data, int offset, int length) throws IOException {
            if (reader.isClosed()) {
                return -1;
            }
            fillBuffer();
            return copyData(data, offset, length);
        }

        @Override
        public int available() throws IOException {
            // Counts only bytes that are already decrypted, and never touches the socket.
            return buffer.remaining();
        }

        @Override
        public void close() throws IOException {
            closeInbound();
        }

        private boolean eof(int read) {
            return read == -1;
        }

        private void fillBuffer() throws IOException {
            if (!buffer.hasRemaining()) {
                // Clearing satisfies read()'s position-0 precondition. The returned buffer is kept
                // because it may be a reallocated, larger one.
                buffer.clear();
                buffer = SslLayer.this.read(buffer);
            }
        }

        /**
         * Returns -1 when a fill still produced nothing. Otherwise it copies min(length,
         * remaining); for example, length 100 with 40 buffered copies and returns 40.
         */
        private int copyData(byte[] data, int offset, int length) {
            if (!buffer.hasRemaining()) {
                return -1;
            }
            int bytesToRead = Math.min(length, buffer.remaining());
            buffer.get(data, offset, bytesToRead);
            return bytesToRead;
        }
    }

    /**
     * Splits caller data into chunks no larger than the application buffer, and encrypts and sends
     * each chunk in turn.
     */
    private class SslOutputStream extends OutputStream {
        private final ByteBuffer buffer;
        private final byte[] oneByteBuffer;

        private SslOutputStream() {
            this.buffer = Allocator.APPLICATION.allocate(engine);
            this.oneByteBuffer = new byte[1];
        }

        @Override
        public void write(int data) throws IOException {
            oneByteBuffer[0] = (byte) data;
            write(oneByteBuffer);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            assertNotClosed();
            // remaining() is read before writeBuffer, because writing drains the buffer. Example:
            // with a capacity of 16384 and a length of 20000, the first pass sends 16384 bytes,
            // leaving 3616 for the second pass. If the writer closes while bytes are still unsent,
            // an exception is thrown.
            while (length > 0) {
                fillBuffer(data, offset, length);
                length -= buffer.remaining();
                offset += buffer.remaining();
                writeBuffer();
                assertNotClosed(length);
            }
        }

        private void writeBuffer() throws IOException {
            SslLayer.this.write(buffer);
        }

        @Override
        public void close() throws IOException {
            closeOutbound();
        }

        private void assertNotClosed() throws IOException {
            if (writer.isClosed()) {
                throw new IOException("Stream is closed.");
            }
        }

        private void fillBuffer(byte[] data, int offset, int length) {
            buffer.clear();
            int bytesToWrite = Math.min(length, buffer.capacity());
            buffer.put(data, offset, bytesToWrite);
            buffer.flip();
        }

        private void assertNotClosed(int remainedDataLength) throws IOException {
            if (writer.isClosed() && remainedDataLength > 0) {
                throw new IOException("Stream is closed.");
            }
        }
    }
}

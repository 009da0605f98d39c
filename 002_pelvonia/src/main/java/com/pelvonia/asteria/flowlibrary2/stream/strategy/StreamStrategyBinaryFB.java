/*
 * Builds binary streams whose content is written through an FbStreamWriterDataConstrained writer
 * instead of an in-memory buffer, and reads such content back as bytes or as hex text. The writer
 * is created by initialize, or lazily by add and getFactoryOutputStream, and create either returns
 * the writer's stream object or an empty stream before terminate cleans and drops the writer. The
 * InputStream and File create paths use a separate temporary writer and refuse to run while the
 * shared writer has started writing. Reading goes through RecordStrategyFBData;
 * getDataStringReader converts the bytes to hex chunk by chunk, keeping the 16-byte line position
 * across chunks.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * A StreamStrategy implementation class for {@link StreamDataBinary}(filebased
 * paged) streams. <p>All binary data management and reading for a {@link
 * StreamDataBinary} stream.
 */
public class StreamStrategyBinaryFB extends StreamStrategyFB implements IStreamStrategyBinary {
    private static final long serialVersionUID = -6257046383229468329L;
    public static final String CONTENT_EXT_BINARY = ".bin";

    private transient FbStreamWriterData _fbWriter = null;

    @Override
    public void initialize(StreamProperties streamProperties) {
        // The previous writer is cleaned before being replaced, so repeated initialize calls do
        // not leave an old writer uncleaned.
        if (_fbWriter != null)
            _fbWriter.clean();
        _fbWriter = new FbStreamWriterDataConstrained(1);
    }

    @Override
    public void add(byte[] data) throws StreamException {
        // Lazy initialization lets add work right after construction or after terminate has set
        // the writer to null.
        if (_fbWriter == null)
            initialize(null);
        _fbWriter.writeContent(data);
    }

    @Override
    public OutputStream getFactoryOutputStream(StreamProperties streamProperties) throws StreamException {
        if (_fbWriter == null)
            initialize(streamProperties);
        return _fbWriter.getContentOutputStream();
    }

    @Override
    public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
        try {
            // If the writer never started writing, no data were added, so an empty stream is
            // returned instead.
            if (_fbWriter == null || !_fbWriter._writingStarted) {
                return doCreateEmptyStream();
            } else
                return _fbWriter.getStreamObject(1);
        } finally {
            // Runs whether or not building the stream object throws, so the writer is always
            // cleaned and dropped, and the next add starts a new writer.
            terminate();
        }
    }

    @Override
    public void terminate() {
        if (_fbWriter != null)
            _fbWriter.clean();
        _fbWriter = null;
    }

    @Override
    public StreamDataObject create(File file, StreamProperties streamProperties) throws
            StreamException, IOException {
        // The InputStream overload closes the stream in its finally block, so the file stream
        // opened here is closed as well.
        return create(new FileInputStream(file), streamProperties);
    }

    @Override
    public StreamDataObject create(InputStream is, StreamProperties streamProperties) throws
            StreamException, IOException {
        // Refuses while an add or output-stream session has already written data.
        if (_fbWriter != null && _fbWriter._writingStarted)
            throw new StreamException(new IllegalStateException());

        // A separate temporary writer keeps any session held in _fbWriter untouched.
        FbStreamWriterData writer = new FbStreamWriterDataConstrained(1);
        try {
            writer.writeContentStream(is);
            return writer.getStreamObject(1);
        } finally {
            // The input is closed and the temporary writer cleaned only after the stream object
            // was built, including when building fails.
            is.close();
            writer.clean();
        }
    }

    @Override
    protected StreamDataObject doCreateEmptyStream() throws StreamException {
        // The empty stream uses a log file built from two nulls and a fresh strategy instance, the
        // same form as the checkpoint path.
        return new StreamDataBinary(new StreamContentFB(new StreamDataStrategyFB.StreamDataFbLogFile(null, null),
                                                        1),
                                    new StreamStrategyBinaryFB());
    }

    @Override
    public StreamDataObject doCreateFromCheckpoint(StreamDataStrategyFB.StreamDataFbLogFile checkpointFile,
                                                   StreamProperties streamProperties) throws StreamException, IOException {
        if (_fbWriter != null && _fbWriter._writingStarted)
            throw new StreamException(new IllegalStateException());

        // The checkpoint file is wrapped directly as content with one record; no data are copied
        // through a writer.
        final int recordCount = 1;
        StreamContentFB content = new StreamContentFB(checkpointFile, recordCount);
        return new StreamDataBinary(content, new StreamStrategyBinaryFB());
    }

    @Override
    protected com.pelvonia.asteria.flowlibrary2.stream.Record doGetRecord(StreamContent streamContent, StreamProperties streamProperties	) throws
            StreamException {
        return new RecordByList(streamContent,
                                streamProperties,
                                new RecordStrategyFBData());
    }

    @Override
    public InputStream getDataInputStream(StreamContent streamContent, StreamProperties
                                          streamProperties) throws StreamException {
        // The record strategy must be configured and then initialized before its content stream is
        // taken; closeResources is called in the finally block after the stream has been obtained.
        RecordStrategyFBData strategy = new RecordStrategyFBData();
        try {
            strategy.configure(streamContent, streamProperties);
            strategy.initialize();
            return strategy.getContentInputStream();
        } finally {
            strategy.closeResources();
        }
    }

    @Override
    public Reader getDataStringReader(StreamContent streamContent, StreamProperties streamProperties) throws
            StreamException {
        // The reader decodes with the platform default charset, and the hex digits it receives are
        // ASCII.
        return new InputStreamReader(new FbInputStreamBinaryString(getDataInputStream(
                streamContent, streamProperties)));
    }

    @Override
    public String strValue(StreamContent streamContent, StreamProperties streamProperties	) throws
            StreamException {
        // The whole content is loaded into memory and formatted starting at line position 0; the
        // data stream is closed by the try block.
        try (InputStream is = getDataInputStream(streamContent, streamProperties)) {
            byte[] value = IOUtils.toByteArray(is);
            return dataToString(value, value.length, 0);
        } catch (IOException e) {
            throw new StreamException(e);
        }
    }

    private String dataToString(byte[] data, int dataLength, int linePos) {
        // linePos is how many bytes of the current 16-byte line were already emitted, so line
        // breaks fall correctly when data arrive in chunks.
        return IStreamStrategyBinary.super.toHex(data,dataLength, linePos);
    }

    /** Reads the binary data and delivers it as hex text lines of 16 bytes. */
    private class FbInputStreamBinaryString extends FbInputStream {
        private BufferedInputStream _dataInputStream;

        FbInputStreamBinaryString(InputStream is) throws StreamException {
            _dataInputStream = new BufferedInputStream(is);
        }

        /**
         * Carried across fillNextBytes calls so the hex text of consecutive chunks stays aligned
         * to 16-byte lines.
         */
        int _lineByteCount = 0;

        @Override
        protected int fillNextBytes(byte[] buffer, int startPos, int endPos) throws IOException {
            // endPos is inclusive, so positions 0 to 47 request 48 bytes of text, and at most 16
            // plain bytes are read for them.
            int requestedByteLength = endPos - startPos + 1;
            // each plain byte becomes two hex digits plus a separator
            int neededPlainBytes = requestedByteLength / 3;
            byte[] myBuffer = new byte[neededPlainBytes];

            int read = _dataInputStream.read(myBuffer);
            // -1 marks the end of the data and is passed on unchanged.
            if (read > -1) {
                String hexString = toHex(myBuffer, read);
                byte[] resultBytes = hexString.getBytes();
                System.arraycopy(resultBytes,
                                 0,
                                 buffer,
                                 startPos,
                                 resultBytes.length);
                return resultBytes.length;
            } else
                return -1;
        }

        @Override
        public void close() throws IOException {
            if (_dataInputStream != null)
                _dataInputStream.close();
        }

        private String toHex(byte[] byteValue, int valid) {
            if (byteValue != null) {
                // Only the first valid bytes are formatted, since a short read leaves the rest of
                // the buffer stale.
                String hex = StreamStrategyBinaryFB.this.dataToString(byteValue, valid, _lineByteCount);
                // Advances the line position modulo 16; e.g. at position 10, reading 10 bytes
                // moves it to 4.
                _lineByteCount = (_lineByteCount + valid) % 16;
                return hex;
            }
            return "";
        }

    }
    @Override
    public IStreamStrategy newInstance() {
        // The new instance has no writer yet; one is created on first use.
        return new StreamStrategyBinaryFB();
    }


}

/*
 * Base for the strategies whose names end in FB. A static factory maps a type value to one of
 * them, and the base adapts byte sources, checkpoint files and byte output to stream-based
 * operations. Byte arrays are wrapped in an input stream for the stream create. A checkpoint file
 * that exists and is non-empty goes to the subclass's doCreateFromCheckpoint; otherwise
 * doCreateEmptyStream is used. byteValue reads the content's whole data stream.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class StreamStrategyFB extends StreamDataStrategyFB implements IStreamStrategy {
    /** ストリームのタイプに対応するストラテジクラスのインスタンスを取得します。 */
    public static IStreamStrategy getStrategyForType(int typeVal) {
        // Unlike the factory in StreamStrategy, values without a match, e.g. 4, give null rather
        // than an exception, so callers must check the result.
        switch (typeVal) {
        case 1:
            return new StreamStrategyBinaryFB();

        case 2:
            return new StreamStrategyTextFB();

        case 16:
            return new StreamStrategyRecordFB();

        case 32:
            return new StreamStrategyCSVFB();

        case 64:
            return new StreamStrategyFixedStringFB();

        default:
            return null;
        }
    }
    @Override
    public StreamDataObject create(byte[] b, StreamProperties streamProperties) throws StreamException {
        try {
            return create(new ByteArrayInputStream(b), streamProperties);
        } catch (IOException e) {
            // An IOException from the stream create is wrapped as StreamException to fit this
            // method's signature.
            throw new StreamException(e);
        }
    }

    @Override
    public StreamDataObject createFromCheckpoint(final File checkpointFile, final StreamProperties streamProperties) throws StreamException, IOException {
        String filePath = null;
        // A missing or empty file gives an empty stream rather than an error.
        if (checkpointFile.exists() && checkpointFile.length() > 0) {
            filePath = checkpointFile.getAbsolutePath();
            return doCreateFromCheckpoint(new StreamDataFbLogFile(filePath, null), streamProperties);
        } else {
            return doCreateEmptyStream();
        }
    }

    /**
     * @param streamProperties ストラテジのインスタンス化元のストリームオブジェクトから取得したストリームプロパティ（インスタンス化元のストリームオブジェクトが保持しているストリームプロパティのコピー）、本メソッド内では参照しません
     */
    @Override
    public StreamDataObject recreateCheckpointStream(StreamDataObject checkpointStream, StreamProperties streamProperties) throws StreamException {
        // The checkpoint stream is returned itself rather than rebuilt.
        return checkpointStream;
    }
    protected abstract StreamDataObject doCreateFromCheckpoint(final StreamDataFbLogFile checkpointLocation, final StreamProperties streamProperties) throws StreamException, IOException;
    protected abstract StreamDataObject doCreateEmptyStream() throws StreamException;

    @Override
    public byte[] byteValue(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        // try-with-resources closes the data stream even when reading fails, and an IOException is
        // wrapped in StreamException.
        try (InputStream is = getDataInputStream(streamContent, streamProperties)) {
            byte[] b = IOUtils.toByteArray(is);
            return b;
        } catch (IOException e) {
            throw new StreamException(e);
        }
    }

    /**
     * このストラテジでは何も行いません。
     */
    @Override
    public void applyProperties(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
    }
}

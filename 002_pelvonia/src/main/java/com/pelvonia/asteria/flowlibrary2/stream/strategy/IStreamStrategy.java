package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Strategy to create a stream object.
 */
public interface IStreamStrategy extends IStreamDataStrategy {

    /**
     * Create an instance of strategy object.
     *
     * @return strategy instance
     */
    IStreamStrategy newInstance();

    /**
     * Initialize the strategy.
     *
     * @param properties stream properties
     */
    void initialize(StreamProperties properties);

    /**
     * Return an OutputStream object to write data.
     *
     * @param properties stream properties
     * @return OutputStream object
     * @throws StreamException Failed to access the data.
     */
    OutputStream getFactoryOutputStream(StreamProperties properties) throws StreamException;

    /**
     * Create a StreamData object.
     *
     * @param properties stream properties
     * @return StreamData containing data
     * @throws StreamException Failed to create data.
     */
    StreamDataObject create(StreamProperties properties) throws StreamException;

    /**
     * Termination process during construction
     */
    void terminate();

    /**
     * Create a StreamData object from a File object.
     *
     * @param file the File object
     * @param properties stream properties
     * @return StreamData containing data
     * @throws StreamException Failed to create data.
     * @throws IOException Failed to create data.
     */
    StreamDataObject create(File file, StreamProperties properties) throws StreamException, IOException;

    /**
     * Create a StreamData object from an InputStream object.
     *
     * @param in the inputStream object
     * @param properties stream properties
     * @return StreamData containing data
     * @throws StreamException Failed to create data.
     * @throws IOException Failed to create data.
     */
    StreamDataObject create(InputStream in, StreamProperties properties) throws StreamException, IOException;

    /**
     * Create a StreamData object from a byte array.
     *
     * @param buf the byte array
     * @param properties stream properties
     * @return StreamData containing data
     * @throws StreamException Failed to create data.
     */
    StreamDataObject create(byte[] buf, StreamProperties properties) throws StreamException;

    /**
     * Create a StreamData object from a File object temporarily written at checkpoint.
     *
     * @param file the File object
     * @param properties stream properties
     * @return StreamData containing data
     * @throws StreamException Failed to create data.
     * @throws IOException Failed to create data.
     */
    StreamDataObject createFromCheckpoint(File file, StreamProperties properties)
    		throws StreamException, IOException;

    /**
	 * create from checkpoint directory
	 *
	 * @param st stream data
	 * @param props properties
	 * @return created stream data
	 * @exception StreamException Failed to complete the operation.
	 */
    StreamDataObject recreateCheckpointStream(StreamDataObject st, StreamProperties props) throws StreamException;
}

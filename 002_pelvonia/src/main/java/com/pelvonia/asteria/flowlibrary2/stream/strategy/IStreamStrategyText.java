package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface defining a strategy to handle text-based stream data.
 */
public interface IStreamStrategyText extends IStreamStrategy {

    /**
     * Add a string to a the target stream data according to this strategy.
     *
     * @param line the string to be added
     * @exception StreamException Failed to add the string.
     */
    void add(String line) throws StreamException;

    /**
     * This method creates a new StreamData object given a character string.
     * Characters are mainly stored in the format format of java.util.String.
     *
     * @param val character string
     * @param props stream properties
     * @return StreamData containing data
     * @exception StreamException Failed to create StreamData.
     */
    StreamDataObject create(String val, StreamProperties props) throws StreamException;

    /**
     * This method creates a new StreamData object given a byte array.
     * In addition, encoding specification is required.
     *
     * @param buf a byte array
     * @param enc a character string
     * @param props stream properties
     * @return StreamData containing data
     * @exception StreamException Failed to create StreamData.
     */
    StreamDataObject create(byte[] buf, String enc, StreamProperties props) throws StreamException;

    /**
     * Recreates a StreamData object from another StreamData object stored at checkpoint time.
     *
     * @param st stream data to be recreated
     * @param enc correct value for encoding
     * @param props stream properties
     * @return recreated StreamData object
     * @exception StreamException Failed to recreate the data.
     */
    StreamDataObject recreateCheckpointStream(StreamDataObject st, String enc, StreamProperties props) throws StreamException;

    /**
     * Creates a new StreamData object from a File object and sets the
     * specified enc as the encoding.
     *
     * @param f the File object
     * @param enc the character encoding
     * @param props stream properties
     * @return StreamData containing file data
     * @exception StreamException Failed to create StreamData.
     * @exception IOException Failed to create StreamData.
     */
    StreamDataObject create(File f, String enc, StreamProperties props) throws StreamException, IOException;

    /**
     * Creates a StreamData object from an InputStream and sets the specified
     * enc as the encoding.
     *
     * @param eois the InputStream object
     * @param enc the character encoding
     * @param props stream properties
     * @return StreamData containing file data
     * @exception StreamException Failed to create StreamData.
     * @exception IOException Failed to create StreamData.
     */
    StreamDataObject create(InputStream eois, String enc, StreamProperties props) throws StreamException, IOException;

    /**
     * Verify whether the encoding is UTF-16.
     *
     * @param sp stream properties
     * @return true if this is UTF-16, false otherwise
     */
    static boolean isUTF16(StreamPropertiesText sp) {
        // A missing encoding counts as not UTF-16.
        String enc = sp.getEncoding();
        if (enc == null) {
            return false;
        }
        // Only these three names match, ignoring case. Any other spelling or alias returns false.
        return (enc.equalsIgnoreCase("utf-16") || enc.equalsIgnoreCase("utf-16be") || enc.equalsIgnoreCase("utf-16le"));
    }
}

package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Interface defining a strategy to handle text-based stream data.
 */
public interface IStreamDataStrategyText extends IStreamDataStrategy {

    /**
     * Return the data as a byte array in the specified encoding.
     *
     * @param content content object
     * @param properties stream data properties
     * @param enc the specified encoding
     * @return the data byte array
     * @exception StreamException Failed to access the data.
     * @see com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy#byteValue
     */
    default byte[] byteValue(StreamContent content, StreamProperties properties, String enc) throws StreamException {
        try {
            byte[] ret = null;
            // The data is re-encoded through its string value only when a different encoding is
            // requested. Names are compared ignoring case, and properties must be a
            // StreamPropertiesText.
            if ((enc != null) && !enc.equalsIgnoreCase(((StreamPropertiesText) properties).getEncoding())) {
                String strValue = strValue(content, properties);
                ret = strValue.getBytes(enc);
            } else {
                // A null enc, or the same encoding as stored, returns the stored bytes
                // unconverted.
                ret = byteValue(content, properties);
            }
            return ret;
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name becomes StreamException 2061 carrying that name.
            throw new StreamException(2061, enc);
        }
    }

    /**
     * Return an InputStream object to read the data.
     *
     * @param content content object
     * @param properties stream data properties
     * @param enc the specified encoding
     * @return the target InputStream
     * @exception StreamException Failed to access the data.
     */
    InputStream getDataInputStream(StreamContent content, StreamProperties properties, String enc)
            throws StreamException;
}

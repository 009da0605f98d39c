package com.pelvonia.asteria.mc.webapi.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Interface for generating HTTP Contents.
 * Therefore, this is used when generating the HTTP response data of Rest Service.
 * Implementing classes can respond to multiple media types,
 * including binary data, simple text, XML data, or processing files on disk.
 * <br><br>
 * Basically, content type, content length, content encoding, Data is specified
 * via an {@link InputStream} object and cross loading is split into a simpler {@link Contents} class structure.
 *
 *
 * @see BytesContents
 * @see FileContents
 */
public interface Contents {
    /**
     * Return the content type. If specified, the got content type will be replaced with a content type acquired from the existing context.
     * @return Response Content-Type
     */
    public String getContentType();

    /**
     * Set the content type.
     * 
     * @param contentType Response Content-Type
     */
    public void setContentType(String contentType);

    /**
     * Specify a content length.
     * @return Response Content-Length
     */
    public long getContentLength();

    /**
     * Returns the character encoding from the response Contents.
     * Returns null if response Contents with the object does not contain character encoding information.
     * @return Character Encoding
     */
    public String getContentEncoding();

    /**
     * Return the {@link java.io.InputStream} object that points to response Contents.
     * After reading data from the {@link java.io.InputStream} object, it must be closed directly.
     * @return Byte type InputStream 
     * @throws IOException Occurs when the InputStream can not be returned normally
     */
    public InputStream getInputStream() throws IOException;
    
    /**
     * Return the set of HTTP header information specified for this content.
     * If the header information is not specified, it returns a set of length 0.
     * @return HTTP header name and value Map
     */
    public Map<String,String> getHeaders();

    /**
     * Returns the value corresponding to the {@code name} that is set in the Headers.
     * If no value is specified, return null.
     * @param name Resources key
     * @return Value corresponding name
     */
    public String getHeaderValue(String name);
    
    /**
     * Return an {@link java.util.Iterator} object for the key specified in Headers.
     * If there is no Iterator, use the object created by Collections.emptyList.
     * @return Iterator of key
     */
    public Iterator<String> getHeaderKeys();

    /**
     * Set the specified {@code name}, {@code value} pair into the HTTP header information.
     * @param name Configuration resource header name
     * @param value Configuration resource header value
     */
    public void setHeader(String name, String value);

    /** Returns whether the specified header information exists
     * @return If specified header information exists true, false otherwise
     */
    public boolean hasHeaders();
}

/*
 * Defines the message contract that HttpClient.post works with: it reads the request's headers and
 * body, and it sets the response's headers before readContent consumes the rest of the stream.
 */
package com.pelvonia.asteria.util.transport;

import jakarta.mail.internet.InternetHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface TransportMessage {
    InternetHeaders getHeaders();
    void setHeaders(InternetHeaders headers);
    
    void readContent(InputStream is) throws IOException;
    void writeContent(OutputStream os) throws IOException;
}

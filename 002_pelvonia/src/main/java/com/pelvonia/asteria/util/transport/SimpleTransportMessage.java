/*
 * Keeps a message's headers and its body as a byte array. writeContent sends the body as it is,
 * and readContent fills it from a stream using the Content-Length header.
 */
package com.pelvonia.asteria.util.transport;

import jakarta.mail.internet.InternetHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleTransportMessage implements TransportMessage {
    private InternetHeaders _headers = null;
    private byte[] _body = null;
    
    @Override
    public InternetHeaders getHeaders() {
        return _headers;
    }
    @Override
    public void setHeaders(InternetHeaders headers) {
        _headers = headers;
    }
    
    public byte[] getBody() {
        return _body;
    }
    public void setBody(byte[] body) {
        _body = body;
    }
    
    @Override
    public void readContent(InputStream is) throws IOException {
        // setHeaders has to run first; HttpClient.post does this before it calls readContent.
        if (_headers == null) {
            throw new IOException("header is missing");
        }
        
        String[] strContentLength = _headers.getHeader("content-length");
        // With no Content-Length header or a length of 0, _body keeps its earlier value.
        if (strContentLength != null && strContentLength.length > 0) {
            // Only the first header value is used, and a non-numeric value throws
            // NumberFormatException.
            int contentLength = Integer.parseInt(strContentLength[0]);
            if (contentLength > 0) {
                byte[] chunk = new byte[8192];
                ByteArrayOutputStream buff = new ByteArrayOutputStream(Math.min(contentLength, chunk.length));
                int remaining = contentLength;
                // Reads at most 8192 bytes per call and stops early at end of stream, so the body
                // can be shorter than declared. A length of 10000 is read as 8192 and then 1808.
                while (remaining > 0) {
                    int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (n < 0) {
                        break;
                    }
                    buff.write(chunk, 0, n);
                    remaining -= n;
                }
                _body = buff.toByteArray();
            }
        }
    }
    
    @Override
    public void writeContent(OutputStream os) throws IOException {
        if (_body != null) {
            os.write(_body);
        }
        os.flush();
    }
}

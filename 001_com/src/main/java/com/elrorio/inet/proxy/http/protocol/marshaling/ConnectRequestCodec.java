/*
 * Encodes an HTTP proxy CONNECT request as ASCII text. It writes a request line naming host and
 * port, then a Basic Proxy-Authorization header when a username is set, then the blank line that
 * ends the header block.
 */
package com.elrorio.inet.proxy.http.protocol.marshaling;

import com.elrorio.inet.proxy.http.protocol.messages.ConnectRequest;
import com.elrorio.inet.proxy.http.protocol.messages.Message;
import com.elrorio.util.Base64Format;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ConnectRequestCodec implements DataCodec<Message> {
    @Override
    public Message read(InputStream in) throws IOException {
        return null;
    }

    public void write(Message value, OutputStream out) throws IOException {
        ConnectRequest message = (ConnectRequest) value;
        StringBuilder data = new StringBuilder(String.format("CONNECT %s:%s HTTP/1.0\r\n", message.host, message.port));
        if (message.username != null) {
            // A null password is sent as empty, so user "bob" with no password is encoded as
            // "bob:" before Base64.
            String credentials = String.format("%s:%s", message.username, message.password != null ? message.password : "");
            String authenticationHeader = String.format("Proxy-Authorization: Basic %s\r\n", Base64Format.formatData(credentials.getBytes(StandardCharsets.US_ASCII)));
            data.append(authenticationHeader);
        }
        // This lone CRLF closes the header block; without it the proxy cannot tell where the
        // request ends.
        data.append("\r\n");
        out.write(data.toString().getBytes(StandardCharsets.US_ASCII));
    }
}

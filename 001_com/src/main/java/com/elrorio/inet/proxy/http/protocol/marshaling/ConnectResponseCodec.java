package com.elrorio.inet.proxy.http.protocol.marshaling;

import com.elrorio.inet.proxy.http.protocol.messages.ConnectResponse;
import com.elrorio.inet.proxy.http.protocol.messages.Message;
import com.elrorio.util.IOTools;
import com.elrorio.util.io.DataCodec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@SuppressWarnings("SameParameterValue")
public class ConnectResponseCodec implements DataCodec<Message> {
    private static final byte[] EOL = new byte[] {0x0D, 0x0A};

    @Override
    public Message read(InputStream in) throws IOException {
        // A status line such as "HTTP/1.0 200 Connection established" yields code 200 and the
        // phrase "Connection established".
        String statusLine = readLine(in);
        Scanner scanner = new Scanner(statusLine).useDelimiter(" ");
        scanner.next(); // skip HTTP version
        int statusCode = scanner.nextInt();
        // The one separator after the code is consumed, so inner spaces in the phrase are
        // kept. With no text after the code, the phrase is empty.
        String reasonPhrase = scanner.findInLine(" (.*)") != null ? scanner.match().group(1) : "";
        // the header lines and the blank line that ends the response belong to it, not to the tunnel
        while (!readLine(in).isEmpty()) { }
        return new ConnectResponse(statusCode, reasonPhrase);
    }

    public void write(Message value, OutputStream out) throws IOException {
        // do nothing
    }

    public static String readLine(InputStream in) throws IOException {
        // The line ends at CRLF, and end of stream before that becomes EOFException.
        byte[] data = IOTools.readSequence(in, EOL, false);
        if (data == null) {
            throw new EOFException("Unexpected EOF.");
        }
        return new String(data, StandardCharsets.US_ASCII);
    }
}

/*
 * Reads and writes the SSH identification line together with any banner lines before it. Reading
 * collects lines until one begins with "SSH-", keeps the earlier lines as the banner and splits
 * that line into protocol version, software version and comments. Writing emits the banner, then
 * the identification line ending in CRLF, and stores the same text without CRLF in the message's
 * rawData; after a read, rawData holds the received line bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.ArrayTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.MessageFormat;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.CommonLineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public class IdentificationStringCodec implements DataCodec<Message> {

    /**
     * Longest line the line reader is set up to read.
     */
    private static final int MAX_LINE_LENGTH = 255;
    private static final String EOL = "\r\n";
    private static final byte[] IDENTIFICATION_STRING_PREFIX = new byte[]{'S', 'S', 'H', '-'};
    /**
     * TEMPLATE ends with CRLF for the wire; KEX_TEMPLATE is the same text without it.
     */
    private static final String TEMPLATE = "SSH-{0}-{1}{2}" + EOL;
    private static final String KEX_TEMPLATE = "SSH-{0}-{1}{2}";
    private static final char VERSION_BOUND = '-';
    private static final char COMMENTS_BOUND = ' ';


    @Override
    public Message read(InputStream in) throws IOException {
        CommonLineReader reader = new CommonLineReader(in, MAX_LINE_LENGTH);
        StringBuilder bannerBuffer = new StringBuilder();
        byte[] line;
        int i = 0;
        // Lines are compared as bytes against "SSH-"; each line before the match joins the banner,
        // with CRLF between lines but not after the last.
        while(!ArrayTools.starts(line = CommonLineReader.readLine(reader), IDENTIFICATION_STRING_PREFIX)) {
            if (i++ > 0) {
                bannerBuffer.append(EOL);
            }
            bannerBuffer.append(new String(line, StandardCharsets.UTF_8));
        }
        reader.consumeLF();
        // An empty banner is reported as null, not as an empty string.
        String banner = bannerBuffer.length() > 0 ? bannerBuffer.toString() : null;
        // The identification line is decoded as US-ASCII, while banner lines use UTF-8.
        StringReader identificationReader = new StringReader(new String(line, StandardCharsets.US_ASCII));
        // The parsers share one reader and must run in this order; e.g. "SSH-2.0-app_1 note"
        // yields "2.0", "app_1" and "note".
        String protocolVersion = parseProtocolVersion(identificationReader);
        String softwareVersion = parseSoftwareVersion(identificationReader);
        String comments = parseComments(identificationReader);
        // Failures building the message leave through IOTools.ioException, so read declares only
        // IOException.
        try {
            IdentificationString message = new IdentificationString(banner, protocolVersion, softwareVersion, comments);
            message.rawData = line;
            return message;
        } catch (Exception e) {
            throw IOTools.ioException(e);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // Only IdentificationString messages are accepted; the flush at the end pushes the line
        // out before exchangeProtocolVersion waits for the server's reply.
        IdentificationString message = (IdentificationString)value;
        writeBanner(message.banner, out);
        writeIdentificationString(message, out);
        out.flush();
    }

    private void writeBanner(String banner, OutputStream out) throws IOException {
        // A null or empty banner writes nothing, and a banner already ending in CRLF gets no
        // second one.
        if (banner != null && !banner.isEmpty()) {
            String bannerToWrite = banner.endsWith(EOL) ? banner : banner + EOL;
            out.write(bannerToWrite.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeIdentificationString(IdentificationString value, OutputStream out) throws IOException {
        byte[] data = format(value);
        out.write(data);
        // Writing has a side effect: the message's rawData is replaced with the identification
        // text without CRLF.
        value.rawData = formatForDHKeyExchange(value);
    }

    private byte[] format(IdentificationString string) {
        // The space before the comments is added only when comments are present, so a message
        // without comments has no trailing space.
        String data = MessageFormat.format(TEMPLATE, string.protocolVersion, string.softwareVersion, string.comments != null && string.comments.length() > 0 ? COMMENTS_BOUND + string.comments : "");
        return data.getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] formatForDHKeyExchange(IdentificationString string) {
        String data = MessageFormat.format(KEX_TEMPLATE, string.protocolVersion, string.softwareVersion, string.comments != null  && string.comments.length() > 0 ? COMMENTS_BOUND + string.comments : "");
        return data.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The first readUntil skips the "SSH" text before the first hyphen; an empty version, as in
     * "SSH--x", is rejected.
     */
    private String parseProtocolVersion(StringReader reader) throws IOException {
        readUntil(VERSION_BOUND, reader);
        String version = readUntil(VERSION_BOUND, reader);
        if (version == null || version.length() == 0) throw new IOException("Invalid identification string: protocol version not found.");
        return version;
    }

    /**
     * A missing software version becomes an empty string rather than null.
     */
    private String parseSoftwareVersion(StringReader reader) throws IOException {
        String version = readUntil(COMMENTS_BOUND, reader);
        return version != null ? version : "";
    }

    private String parseComments(StringReader reader) throws IOException {
        StringBuilder buffer = new StringBuilder();
        int ch;
        while ((ch = reader.read()) != -1) {
            buffer.append((char)(ch & 0xFFFF));
        }
        return buffer.length() > 0 ? buffer.toString() : null;
    }

    /**
     * Returns the text before the bound and consumes the bound itself; null only when the input
     * ended with nothing read, so a bound met at once gives an empty string.
     */
    private String readUntil(char bound, StringReader reader) throws IOException {
        StringBuilder buffer = new StringBuilder();
        int ch;
        while ((ch = reader.read()) != -1 && ch != bound) {
            buffer.append((char)(ch & 0xFFFF));
        }
        return ch == -1 && buffer.length() <= 0 ? null : buffer.toString();
    }

}

/*
 * Encodes and decodes a directory message body as one UTF-8 text line of mode, a zero field and
 * name, ending with a line feed.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * {@link DirectoryMessage} codec.
 */
public class DirectoryMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        try {
            String data = readLine(in);
            Scanner scanner = new Scanner(data).useDelimiter(" ");
            String mode = scanner.next();
            // The middle field is read and discarded; write emits 0 there.
            scanner.next();
            // skip consumes the single separator, so the name keeps inner spaces: "0755 0 my dir"
            // gives the name "my dir".
            String name = scanner.skip(" ").nextLine();
            return new DirectoryMessage(name, mode);
        } catch (Exception e) {
            // A missing field throws from Scanner and is rethrown as IOException.
            throw IOTools.ioException(e);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        DirectoryMessage message = (DirectoryMessage) value;
        String data = String.format("%s 0 %s", message.directoryMode, message.directoryName);
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.write(EOL);
    }
}

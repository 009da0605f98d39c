/*
 * File message body: one UTF-8 line of mode, decimal length and name, ending with a line feed.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * {@link FileMessage} codec.
 */
public class FileMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        try {
            String data = readLine(in);
            Scanner scanner = new Scanner(data).useDelimiter(" ");
            String mode = scanner.next();
            // The length is parsed in base 10: "0644 1024 a b.txt" gives the length 1024.
            long length = scanner.nextLong(10);
            // Skipping the one separator keeps inner spaces, so the name is "a b.txt".
            String name = scanner.skip(" ").nextLine();
            return new FileMessage(name, length, mode);
        } catch (Exception e) {
            // A bad number or a missing field is rethrown as IOException.
            throw IOTools.ioException(e);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        FileMessage message = (FileMessage) value;
        String data = String.format("%s %s %s", message.fileMode, message.fileLength, message.fileName);
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.write(EOL);
    }

}

/*
 * Time message body: "mtime 0 atime 0" in whole seconds, converted to and from milliseconds with
 * TIME_FACTOR.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * {@link TimeMessage} codec.
 */
public class TimeMessageCodec extends CodecBase {

    /**
     * Seconds-to-milliseconds factor.
     */
    private static final int TIME_FACTOR = 1000;

    @Override
    public Message read(InputStream in) throws IOException {
        try {
            String data = readLine(in);
            Scanner scanner = new Scanner(data).useDelimiter(" ");
            // "1500 0 1600 0" gives a modification time of 1,500,000 ms and an access time of
            // 1,600,000 ms.
            long modificationDate = scanner.nextLong() * TIME_FACTOR;
            // Skips the zero field that follows the modification time.
            scanner.next();
            long accessTime = scanner.nextLong() * TIME_FACTOR;
            return new TimeMessage(modificationDate, accessTime);
        } catch (Exception e) {
            throw IOTools.ioException(e);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        TimeMessage message = (TimeMessage) value;
        // Integer division drops any sub-second part, so 1,500,999 ms is written as 1500.
        String data = String.format(
                "%s 0 %s 0",
                message.modificationDate / TIME_FACTOR,
                message.accessTime / TIME_FACTOR);
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.write(EOL);
    }

}

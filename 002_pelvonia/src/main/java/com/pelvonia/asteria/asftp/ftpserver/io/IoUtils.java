package com.pelvonia.asteria.asftp.ftpserver.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the FTP server.
 */
public class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Copies until end of stream and returns the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buff = new byte[bufferSize];
        long count = 0;
        int n;
        while ((n = in.read(buff)) != -1) {
            out.write(buff, 0, n);
            count += n;
        }
        out.flush();
        return count;
    }
}

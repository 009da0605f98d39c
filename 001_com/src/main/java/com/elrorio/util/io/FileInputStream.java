/*
 * Presents a RandomAccessFile opened read-only as an InputStream that starts at a chosen byte
 * offset. The factories open and seek the file and hand it to the constructor. If seeking fails,
 * they close the file and rethrow the failure as an IOException. The stream takes ownership of the
 * file and releases it on close.
 */
package com.elrorio.util.io;

import com.elrorio.util.ExceptionTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileInputStream extends InputStream {

    public static FileInputStream streamFor(File file, long offset) throws IOException {
        RandomAccessFile base = new RandomAccessFile(file, "r");
        try {
            base.seek(offset);
            return new FileInputStream(base);
        } catch (Exception e) {
            IOTools.close(base);
            throw ExceptionTools.ioException(e);
        }
    }

    /**
     * Path and String overloads convert their argument and delegate to the File variant.
     */
    public static FileInputStream streamFor(Path file, long offset) throws IOException {
        return streamFor(file.toFile(), offset);
    }

    public static FileInputStream streamFor(String file, long offset) throws IOException {
        return streamFor(Paths.get(file), offset);
    }

    private final RandomAccessFile base;

    public FileInputStream(RandomAccessFile base) {
        Parameters.assertNotNull(base);
        this.base = base;
    }

    public int available() throws IOException {
        // Remaining bytes are the file length minus the current pointer, cast to int.
        return (int)(base.length() - base.getFilePointer());
    }

    public int read() throws IOException {
        return base.read();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return base.read(buffer, offset, length);
    }

    public long skip(long n) throws IOException {
        // The request is clamped to the range from zero to the bytes left. With a length of 100
        // and the pointer at 90, a request of 50 seeks 10 ahead and returns 10, and a negative
        // request moves nothing.
        n = Math.min(Math.max(0, n) , base.length() - base.getFilePointer());
        base.seek(base.getFilePointer() + n);
        return n;
    }

    @Override
    public void close() {
        IOTools.close(base);
    }
}

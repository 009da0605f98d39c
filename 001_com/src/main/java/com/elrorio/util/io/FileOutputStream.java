/*
 * Presents a RandomAccessFile opened in read-write mode as an OutputStream that writes from a
 * chosen byte offset. The factories create the file if it does not exist, seek to the offset and
 * can optionally cut the file off there. On failure they close the file and rethrow as an
 * IOException. Writes go straight to the file, and close releases it.
 */
package com.elrorio.util.io;

import com.elrorio.util.ExceptionTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileOutputStream extends OutputStream {

    public static FileOutputStream streamFor(File file, long offset, boolean truncate) throws IOException {
        RandomAccessFile base = new RandomAccessFile(file, "rw");
        try {
            base.seek(offset);
            if (truncate) {
                // Truncation makes the offset the new end of the file, discarding everything after
                // it; without it, later bytes are overwritten in place and anything beyond stays.
                base.setLength(offset);
            }
            return new FileOutputStream(base);
        } catch (Exception e) {
            IOTools.close(base);
            throw ExceptionTools.ioException(e);
        }
    }

    public static FileOutputStream streamFor(Path file, long offset, boolean truncate) throws IOException {
        return streamFor(file.toFile(), offset, truncate);
    }

    public static FileOutputStream streamFor(String file, long offset, boolean truncate) throws IOException {
        return streamFor(Paths.get(file), offset, truncate);
    }

    /**
     * The field is protected so subclasses can reach the underlying file directly.
     */
    protected final RandomAccessFile base;

    public FileOutputStream(RandomAccessFile base) {
        Parameters.assertNotNull(base);
        this.base = base;
    }

    @Override
    public void close() {
        IOTools.close(base);
    }

    @Override
    public void write(int data) throws IOException {
        base.write(data);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        base.write(data, offset, length);
    }
}

package com.elrorio.zip;

import com.elrorio.util.IOTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The Gzip class handles gz file compression/decompression.
 */
public class Gzip implements Archive {
    
    public static final int BUF_SIZE = 16384;
    /**
     * Firing iterates a snapshot, so listeners may be added or removed during a callback without a
     * ConcurrentModificationException.
     */
    private final transient List<ArchiveListener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * Compresses the file into GZ.
     *
     * @param file the file to compress. The GZ file will be created in the same directory as the file.
     * @throws ArchiveException
     * @see #compress(File, File)
     */
    @Override
    public void compress(final File file) throws ArchiveException {
        // A relative name is resolved against the working directory, so a parent path exists.
        try {
            File dir = new File(file.getAbsoluteFile().getParent());
            compress(file, dir);
            File gzFile = new File(dir.getPath() + File.separator + file.getName() + ".gz");
        } catch (final Exception e) {
            throw new ArchiveException(e);
        }
    }
    
    /**
     * Compresses the specified file into a GZ file.
     *
     * @param file   the file to compress.
     * @param output If this is a file, the specified file will be used as the name of the GZ file. Otherwise, the specified file is a directory and the resulting GZ will be created there.
     * @throws ArchiveException
     * @see File
     */
    @Override
    public void compress(final File file, final File output) throws ArchiveException {
        final byte inputBuffer[] = new byte[BUF_SIZE];
        FileInputStream in = null;
        FileOutputStream out = null;
        
        try {
            File gzipOutput;
            // A directory receives "<name>.gz". Any other output is used as given if its name
            // already has ".gz", otherwise ".gz" is appended. For example, "backup" becomes
            // "backup.gz".
            if (output.isDirectory()) {
                gzipOutput = new File(output, file.getName() + ".gz");
            } else {
                if (output.getName().contains(".gz")) {
                    gzipOutput = output;
                } else {
                    gzipOutput = new File(output.getAbsolutePath() + ".gz");
                }
            }
            
            out = new FileOutputStream(gzipOutput);
            final GZIPOutputStream gzipOut = new GZIPOutputStream(new BufferedOutputStream(out));
            int len = 0;
            // Transfer bytes from the file to the gzip file
            in = new FileInputStream(file);
            final BufferedInputStream source = new BufferedInputStream(in, BUF_SIZE);
            // Reads at most BUF_SIZE (16384) bytes per pass and writes exactly the count read.
            while ((len = source.read(inputBuffer, 0, BUF_SIZE)) != -1) {
                gzipOut.write(inputBuffer, 0, len);
            }
            IOTools.close(source);
            // Complete the GZIP file
            IOTools.close(gzipOut);
            this.fireCompressedEvent(new ArchiveCompressedEvent(this, file));
        } catch (final Exception e) {
            throw new ArchiveException(e);
        } finally {
            // Closes the raw streams on every path, including when an exception skipped the closes
            // above.
            IOTools.close(in);
            IOTools.close(out);
        }
    }
    
    /**
     * Uncompress a GZ file.
     *
     * @param file the GZ file to uncompress. The uncompressed file will be created on the same directory as the GZ file.
     * @throws ArchiveException
     * @see #decompress(File, File)
     */
    @Override
    public void decompress(final File file) throws ArchiveException {
        // A file with no parent path gives a null directory, so the output is resolved against
        // the current directory.
        File dir = file.getParentFile();
        decompress(file, dir);
    }
    
    /**
     * Uncompress into the specified output file.
     *
     * @param file   the gz file to uncompress.
     * @param output the file object where to store the uncompressed file.
     * @throws ArchiveException
     * @see File
     */
    @Override
    public void decompress(final File file, final File output) throws ArchiveException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(file);
            final GZIPInputStream gzipIn = new GZIPInputStream(new BufferedInputStream(in));
            
            final String fileInputName = file.getName();
            // Drops the last three characters, expecting a ".gz" suffix. "data.txt.gz" becomes
            // "data.txt". A name shorter than three characters throws and surfaces as
            // ArchiveException.
            final String fileOutputName = fileInputName.substring(0, fileInputName.length() - 3);
            // The output argument is always treated as the target directory, never as the file
            // name.
            File outputFile = new File(output, fileOutputName);
            final byte inputBuffer[] = new byte[BUF_SIZE];
            int len = 0;
            
            // Read the uncompressed byte stream
            out = new FileOutputStream(outputFile);
            BufferedOutputStream destination = new BufferedOutputStream(out, BUF_SIZE);
            while ((len = gzipIn.read(inputBuffer, 0, BUF_SIZE)) != -1) {
                destination.write(inputBuffer, 0, len);
            }
            // Output is flushed and closed before the event, so listeners see the full
            // decompressed file.
            destination.flush();
            IOTools.close(gzipIn);
            IOTools.close(destination);
            
            this.fireDecompressedEvent(new ArchiveDecompressedEvent(this, outputFile));
        } catch (final Exception e) {
            throw new ArchiveException(e);
        } finally {
            IOTools.close(in);
            IOTools.close(out);
        }
    }
    
    @Override
    public void addArchiveListener(final ArchiveListener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void removeArchiveListener(final ArchiveListener listener) {
        listeners.remove(listener);
    }
    
    protected void fireCompressedEvent(final ArchiveCompressedEvent ev) {
        for (ArchiveListener listener : listeners) {
            listener.compressed(ev);
        }
    }
    
    protected void fireDecompressedEvent(final ArchiveDecompressedEvent ev) {
        for (ArchiveListener listener : listeners) {
            listener.decompressed(ev);
        }
    }
}

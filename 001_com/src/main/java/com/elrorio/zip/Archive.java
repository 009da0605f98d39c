package com.elrorio.zip;

import java.io.File;

/**
 * An archive format (zip, gzip): compresses files into an archive and extracts them again,
 * reporting progress to its listeners.
 */
public interface Archive {

    void addArchiveListener(ArchiveListener listener);

    void compress(File file) throws ArchiveException;

    void compress(File file, File targetPath) throws ArchiveException;

    void decompress(File file) throws ArchiveException;

    void decompress(File file, File output) throws ArchiveException;

    void removeArchiveListener(ArchiveListener listener);
}

package com.elrorio.zip;

import java.util.EventListener;

/**
 * Receives the progress of archive creation and extraction.
 */
public interface ArchiveListener extends EventListener {

    void compressed(ArchiveCompressedEvent event);

    void decompressed(ArchiveDecompressedEvent event);

    void compressionProgress(CompressionEvent event);

    void decompressionProgress(DecompressionEvent event);
}

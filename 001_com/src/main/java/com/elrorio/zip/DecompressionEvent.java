/*
 * Progress event for decompression; Zip fills it with the byte count of each chunk read, not a
 * running total, and no total size is carried.
 */
package com.elrorio.zip;

import java.util.EventObject;

public class DecompressionEvent extends EventObject {
    private double decompressedBytes = 0;
    private ProgressEventMode mode;

    public DecompressionEvent(Object source, double decompressedBytes, ProgressEventMode mode) {
        super(source);
        this.decompressedBytes = decompressedBytes;
        this.mode = mode;
    }

    public ProgressEventMode getMode() {
        return mode;
    }

    public double getDecompressedBytes() {
        return this.decompressedBytes;
    }
}

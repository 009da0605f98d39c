/*
 * Progress event carrying bytes written so far and the total expected, from which a percentage is
 * derived.
 */
package com.elrorio.zip;

import java.util.EventObject;

public class CompressionEvent extends EventObject {
    private double compressedBytes = 0;
    private double totalBytes = 0;
    private ProgressEventMode mode;

    public CompressionEvent(Object source, double compressedBytes, double totalBytes, ProgressEventMode mode) {
        super(source);
        this.compressedBytes = compressedBytes;
        this.totalBytes = totalBytes;
        this.mode = mode;
    }

    public ProgressEventMode getMode() {
        return mode;
    }

    public double getCompressedBytes() {
        return this.compressedBytes;
    }

    public double getTotalBytes() {
        return this.totalBytes;
    }

    public double getPercentage() {
        // Returns -1 when the total is zero or negative, avoiding division by zero; otherwise 512
        // of 2048 bytes gives 25.0.
        double percent = -1;
        if (totalBytes > 0) percent = (getCompressedBytes() / getTotalBytes()) * 100;

        return percent;
    }
}

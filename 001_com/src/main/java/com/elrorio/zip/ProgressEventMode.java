/*
 * Tags progress events as produced by compression or decompression.
 */
package com.elrorio.zip;

public enum ProgressEventMode {
    Compression,
    Decompression
}

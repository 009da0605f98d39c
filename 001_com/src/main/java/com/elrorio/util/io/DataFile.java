/*
 * Marks a file that can be both read and written.
 */
package com.elrorio.util.io;

public interface DataFile<T> extends ReadableFile<T>, WritableFile<T> {
}

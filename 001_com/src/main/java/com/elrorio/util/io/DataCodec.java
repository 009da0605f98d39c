package com.elrorio.util.io;

/**
 * Reads and writes values of one type in one binary form.
 */
public interface DataCodec<T> extends DataReader<T>, DataWriter<T> {
}

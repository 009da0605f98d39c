/*
 * Declares a streaming hash: reset clears state, update feeds bytes, compute finishes and returns
 * the digest, and getLength gives its size in bytes.
 */
package com.elrorio.crypto;

public interface Hash {


    int getLength();

    Hash reset();

    Hash update(byte data);

    Hash update(byte[] data);

    Hash update(byte[] data, int offset, int lenght);

    byte[] compute();

    byte[] compute(byte[] data);

    byte[] compute(byte[] data, int offset, int lenght);
}

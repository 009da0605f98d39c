/*
 * Exposes MD5 through Hash by pairing an MD5Buffer with the MD5Algorithm state that the buffer
 * updates. The buffer collects bytes into 64-byte blocks and pads the final one. Both share the
 * one algorithm instance passed to the constructor. compute must pad before the four state words
 * are read, and only then resets both, so the instance can be reused.
 */
package com.elrorio.crypto;

import com.elrorio.util.EndianBits;
import com.elrorio.util.LittleEndianBits;
import com.elrorio.util.Parameters;

public class MD5 implements Hash {

    private final static int HASH_LENGTH = 16;
    private final static EndianBits ENDIAN_BITS  = new LittleEndianBits();

    private final MD5Algorithm algorithm;
    private final MD5Buffer    buffer;

    public static MD5 defaultHash() {
	return new MD5(new MD5Algorithm());
    }

    public MD5(MD5Algorithm algorithm) {
	Parameters.assertNotNull(algorithm);
	this.algorithm = algorithm;
	buffer	       = new MD5Buffer(this.algorithm);
    }

    public MD5() {
	this(new MD5Algorithm());
    }

    public int getLength() {
	return HASH_LENGTH;
    }

    public Hash reset() {
	buffer.reset();
	algorithm.reset();

	return this;
    }

    public Hash update(byte data) {
	buffer.put(data);

	return this;
    }

    public Hash update(byte[] data) {
	return update(data, 0, data.length);
    }

    public Hash update(byte[] data, int offset, int length) {
	buffer.put(data, offset, length);

	return this;
    }

    public byte[] compute() {
	buffer.complete();

	byte[] ret = new byte[HASH_LENGTH];

	// The state words are written as little-endian ints in the order A, B, C, D, giving the
	// 16-byte digest.
	ENDIAN_BITS.putInt(algorithm.getA(), ret, 0);
	ENDIAN_BITS.putInt(algorithm.getB(), ret, 4);
	ENDIAN_BITS.putInt(algorithm.getC(), ret, 8);
	ENDIAN_BITS.putInt(algorithm.getD(), ret, 12);

	reset();

	return ret;
    }

    public byte[] compute(byte[] data) {
	return compute(data, 0, data.length);
    }

    public byte[] compute(byte[] data, int offset, int length) {
	update(data, offset, length);

	return compute();
    }

    public String toString() {
	return "MD5 {algorithm=" + algorithm + ", buffer=" + buffer + '}';
    }

}

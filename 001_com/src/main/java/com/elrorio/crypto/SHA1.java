/*
 * Wraps a SHA1Algorithm state and the SHA1Buffer that feeds it behind Hash, in the same shape as
 * the MD5 wrapper. The buffer takes the input and drives the shared algorithm. compute finishes
 * the buffer, reads five state words into a 20-byte result, then resets both so the instance can
 * be reused.
 */
package com.elrorio.crypto;

import com.elrorio.util.BigEndianBits;
import com.elrorio.util.EndianBits;
import com.elrorio.util.Parameters;

public class SHA1 implements Hash {

    private final static int        HASH_LENGTH = 20;
    private final static EndianBits ENDIAN_BITS = new BigEndianBits();

    private final SHA1Algorithm algorithm;
    private final SHA1Buffer    buffer;

    public static SHA1 defaultHash() {
	return new SHA1(new SHA1Algorithm());
    }

    public SHA1(SHA1Algorithm algorithm) {
	Parameters.assertNotNull(algorithm);
	this.algorithm = algorithm;
	buffer	       = new SHA1Buffer(this.algorithm);
    }

    public SHA1() {
	this(new SHA1Algorithm());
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

	// The words are written big-endian, unlike the MD5 wrapper, in the order A to E across bytes 0
	// to 19.
	ENDIAN_BITS.putInt(algorithm.getA(), ret, 0);
	ENDIAN_BITS.putInt(algorithm.getB(), ret, 4);
	ENDIAN_BITS.putInt(algorithm.getC(), ret, 8);
	ENDIAN_BITS.putInt(algorithm.getD(), ret, 12);
	ENDIAN_BITS.putInt(algorithm.getE(), ret, 16);

	// Reset comes after the words are read, because it restores the algorithm's starting state.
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
	return "SHA1 {algorithm=" + algorithm + ", buffer=" + buffer + '}';
    }

}

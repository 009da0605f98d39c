/*
 * Wraps the JDK CRC32 checksum behind the Hash interface. Callers feed bytes through update and
 * get the 32-bit value back as four bytes, in the byte order of the EndianBits chosen at
 * construction. compute reads the checksum and then resets, so one instance can hash several
 * inputs in turn.
 */
package com.elrorio.crypto;

import com.elrorio.util.BigEndianBits;
import com.elrorio.util.EndianBits;
import com.elrorio.util.LittleEndianBits;
import com.elrorio.util.Parameters;

public class CRC32 implements Hash {

    private final static int HASH_LENGTH = 4;

    private final java.util.zip.CRC32 base;
    private final EndianBits	      endianBits;

    public static CRC32 bigEndianHash() {
	return new CRC32(new BigEndianBits());
    }

    public static CRC32 littleEndianHash() {
	return new CRC32(new LittleEndianBits());
    }

    public CRC32(EndianBits endianBits) {
	base = new java.util.zip.CRC32();
	Parameters.assertNotNull(endianBits);
	this.endianBits = endianBits;
    }

    public int getLength() {
	return HASH_LENGTH;
    }

    public Hash reset() {
	base.reset();

	return this;
    }

    public Hash update(byte data) {
	base.update(data);

	return this;
    }

    public Hash update(byte[] data) {
	return update(data, 0, data.length);
    }

    public Hash update(byte[] data, int offset, int length) {
	base.update(data, offset, length);

	return this;
    }

    public byte[] compute() {
	// getValue holds the CRC in the low 32 bits of a long. The cast keeps exactly those bits, so
	// 0xFFFFFFFFL becomes -1 with the same bit pattern.
	int checksum = (int) base.getValue();
	reset();

	return endianBits.putInt(checksum, new byte[4], 0);
    }

    public byte[] compute(byte[] data) {
	return compute(data, 0, data.length);
    }

    public byte[] compute(byte[] data, int offset, int length) {
	update(data, offset, length);

	return compute();
    }

}

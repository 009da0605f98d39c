/*
 * Holds a shared bit-rotation helper used by the MD5 step functions.
 */
package com.elrorio.crypto;

public class CryptoTools {

    /**
     * Bits shifted out on the left re-enter on the right, so rotateLeft(0x80000001, 1) gives
     * 0x00000003.
     */
    public static int rotateLeft(int value, int offset) {
	return (value << offset) | (value >>> (Integer.SIZE - offset));
    }

    private CryptoTools() {
    }

}

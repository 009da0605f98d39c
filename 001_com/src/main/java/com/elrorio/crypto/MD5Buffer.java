/*
 * Collects bytes into one 64-byte block and hands each full block to MD5Algorithm as sixteen
 * little-endian ints. On complete it appends the padding and the bit length. messageLength counts
 * bytes across all blocks. blockIndex is the fill level and stays below 64 between calls, because
 * a full block is processed at once. reset is needed before reuse after complete, since complete
 * leaves messageLength as it is.
 */
package com.elrorio.crypto;

import com.elrorio.util.EndianBits;
import com.elrorio.util.LittleEndianBits;
import com.elrorio.util.Parameters;

import java.util.Arrays;

public class MD5Buffer {

    /**
     * Offset 56, where the 8-byte length field of the final block starts.
     */
    private static final int     MESSAGE_LENGTH_INDEX =
	MD5Algorithm.BLOCK_SIZE - MD5Algorithm.MESSAGE_LENGTH_SIZE;
    // one full block: 0x80 followed by 63 zero bytes
    private static final byte[]  PADDING	      =
	{
	    (byte) -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
    private static final EndianBits ENDIAN_BITS	      = new LittleEndianBits();

    private final MD5Algorithm algorithm;
    private final byte[]       messageBlock;
    private final int[]	       subBlocks;

    private long messageLength;
    private int  blockIndex;

    public MD5Buffer(MD5Algorithm algorithm) {
	Parameters.assertNotNull(algorithm);
	this.algorithm	  = algorithm;
	this.messageBlock = new byte[MD5Algorithm.BLOCK_SIZE];
	this.subBlocks	  = new int[MD5Algorithm.SUBLOCKS_COUNT];

	init();
    }

    public void reset() {
	init();
    }

    public void put(byte data) {
	messageBlock[blockIndex] = data;
	blockIndex++;
	messageLength++;

	if (blockIndex >= messageBlock.length) {
	    bufferCompleted();
	}
    }

    public void put(byte[] data, int offset, int length) {
	int available;
	int len;

	// Each pass copies as much as fits in the current block. For example, 100 bytes put into a
	// block holding 10 fill 54 bytes, the full block is processed, then the other 46 bytes go to
	// the start of the next.
	while (length != 0) {
	    available = messageBlock.length - blockIndex;
	    len       = Math.min(available, length);

	    System.arraycopy(data, offset, messageBlock, blockIndex, len);
	    blockIndex    += len;
	    messageLength += len;
	    offset	  += len;
	    length	  -= len;

	    if (blockIndex >= messageBlock.length) {
		bufferCompleted();
	    }
	}
    }

    public void complete() {
	// With fewer than 56 bytes buffered, 0x80 and zeros fill up to the length field, so 3 buffered
	// bytes get 53 pad bytes. Otherwise the length does not fit: the rest of this block is padded
	// and processed, then the remaining zeros of PADDING start a fresh block. For example, 60
	// buffered bytes get 4 pad bytes now and 60 zeros after.
	int  padLength = MESSAGE_LENGTH_INDEX - blockIndex;
	long bitsLength;

	if (padLength > 0) {
	    System.arraycopy(PADDING, 0, messageBlock, blockIndex, padLength);
	} else {
	    padLength = messageBlock.length - blockIndex;
	    System.arraycopy(PADDING, 0, messageBlock, blockIndex, padLength);
	    bufferCompleted();
	    System.arraycopy(PADDING, padLength, messageBlock, 0,
			     PADDING.length - padLength);
	}

	// The length field counts bits, so the byte count is multiplied by 8.
	bitsLength = messageLength << 3;

	ENDIAN_BITS.putLong(bitsLength, messageBlock, MESSAGE_LENGTH_INDEX);

	bufferCompleted();
    }

    public String toString() {
	return "MD5Buffer {algorithm=" + algorithm + ", messageBlock=" +
	       Arrays.toString(messageBlock) + ", subBlocks=" +
	       Arrays.toString(subBlocks) + ", messageLength=" + messageLength +
	       ", blockIndex=" + blockIndex + '}';
    }

    private void init() {
	messageLength = 0;
	blockIndex    = 0;
    }

    private void bufferCompleted() {
	// Bytes j to j+3 become int i in little-endian order, so the bytes 01 00 00 00 give 1.
	for (int i = 0, j = 0; i < subBlocks.length; i++, j += 4) {
	    subBlocks[i] = ENDIAN_BITS.getInt(messageBlock, j);
	}

	algorithm.update(subBlocks);
	blockIndex = 0;
    }

}

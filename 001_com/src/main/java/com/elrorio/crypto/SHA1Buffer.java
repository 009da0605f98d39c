/*
 * Collects message bytes into a 64-byte block, hands each full block to a SHA1Algorithm as 16
 * words, and on complete appends padding and the bit length so that the algorithm's words hold the
 * final result. Bytes can go in through either put method in any mix. complete must be called once
 * at the end. reset is needed before reusing the buffer, since complete leaves messageLength
 * unchanged. Resetting the buffer does not reset the shared algorithm.
 */
package com.elrorio.crypto;

import com.elrorio.util.BigEndianBits;
import com.elrorio.util.EndianBits;
import com.elrorio.util.Parameters;

import java.util.Arrays;

public class SHA1Buffer {
    /**
     * Offset 56, where the 8-byte bit count of the message starts in the last block.
     */
    private static final int MESSAGE_LENGTH_INDEX = SHA1Algorithm.BLOCK_SIZE - SHA1Algorithm.MESSAGE_LENGTH_SIZE;
    private static final byte[] PADDING = new byte[] {
        (byte)0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final EndianBits ENDIAN_BITS = new BigEndianBits();
    private final SHA1Algorithm algorithm;
    private final byte[] messageBlock;
    private final int[] subBlocks;
    private long messageLength;
    private int blockIndex;

    public SHA1Buffer(SHA1Algorithm algorithm) {
        Parameters.assertNotNull(algorithm);
        this.algorithm = algorithm;
        messageBlock = new byte[SHA1Algorithm.BLOCK_SIZE];
        subBlocks = new int[SHA1Algorithm.EXTENDED_SUBBLOCKS_COUNT];
        init();
    }

    public void reset() {
        init();
    }

    public void put(byte data) {
        messageBlock[blockIndex++] = data;
        messageLength++;
        if (blockIndex >= messageBlock.length)
            bufferCompleted();
    }

    /**
     * Copies in chunks no larger than the room left in the block. For example, 100 bytes into an
     * empty block go in as 64, a processed block, then 36. A length of zero does nothing.
     */
    public void put(byte[] data, int offset, int length) {
        while (length != 0) {
            int available = messageBlock.length - blockIndex;
            int bytesToCopy = (available > length) ? length : available;
            System.arraycopy(data, offset, messageBlock, blockIndex, bytesToCopy);
            blockIndex += bytesToCopy;
            messageLength += bytesToCopy;
            offset += bytesToCopy;
            length -= bytesToCopy;

            if (blockIndex >= messageBlock.length)
                bufferCompleted();
        }
    }

    public void complete() {
        // With fewer than 56 bytes in the block, the marker byte and the zeros fit before the
        // length field: a 3-byte message gets 0x80 at index 3 and zeros up to index 55.
        int paddingLength = MESSAGE_LENGTH_INDEX - blockIndex;
        if (paddingLength > 0) {
            System.arraycopy(PADDING, 0, messageBlock, blockIndex, paddingLength);
        }
        else {
            // With 56 to 63 bytes in the block, the marker and zeros fill this block, it is
            // processed, and the remaining zeros start a fresh block. At 60 bytes, 0x80 and three
            // zeros end the first block and 60 zeros open the second, whose last eight bytes the
            // length then overwrites.
            paddingLength = messageBlock.length - blockIndex;
            System.arraycopy(PADDING, 0, messageBlock, blockIndex, paddingLength);
            bufferCompleted();
            System.arraycopy(PADDING, paddingLength, messageBlock, 0, PADDING.length - paddingLength);
        }

        // The length is stored in bits, so the byte count is multiplied by 8.
        long bitsLength = messageLength << 3;
        ENDIAN_BITS.putLong(bitsLength, messageBlock, MESSAGE_LENGTH_INDEX);
        bufferCompleted();
    }

    @Override
    public String toString() {
        return "SHA1Buffer {" +
            "algorithm=" + algorithm +
            ", messageBlock=" + Arrays.toString(messageBlock) +
            ", subBlocks=" + Arrays.toString(subBlocks) +
            ", messageLength=" + messageLength +
            ", blockIndex=" + blockIndex +
            '}';
    }

    private void init() {
        messageLength = 0;
        blockIndex = 0;
    }

    private void bufferCompleted() {
        // Decodes 16 four-byte words with ENDIAN_BITS into the front of subBlocks; the algorithm's
        // schedule fills the other 64 entries.
        for (int i = 0, byteIndex = 0; i < SHA1Algorithm.SUBBLOCKS_COUNT; i++, byteIndex += 4)
            subBlocks[i] = ENDIAN_BITS.getInt(messageBlock, byteIndex);

        algorithm.update(subBlocks);
        blockIndex = 0;
    }
}

/*
 * Holds the five 32-bit chaining words of a SHA-1 style compression and folds one 64-byte block at
 * a time into them. A caller loads the first 16 words of a block into an int array and calls
 * update. After the last block it reads the result through getA to getE. Construction and reset
 * put the words back to the initial constants. The words persist between calls, so blocks must be
 * fed in message order, and one instance serves one message at a time.
 */
package com.elrorio.crypto;

public class SHA1Algorithm {
    public static final int BLOCK_SIZE = 64;
    public static final int SUBBLOCKS_COUNT = 16;
    public static final int EXTENDED_SUBBLOCKS_COUNT = 80;
    public static final int MESSAGE_LENGTH_SIZE = 8;
    private static final int A = 0x67452301;
    private static final int B = 0xefcdab89;
    private static final int C = 0x98badcfe;
    private static final int D = 0x10325476;
    private static final int E = 0xc3d2e1f0;
    private static final int K1 = 0x5a827999;
    private static final int K2 = 0x6ed9eba1;
    private static final int K3 = 0x8f1bbcdc;
    private static final int K4 = 0xca62c1d6;
    private int a;
    private int b;
    private int c;
    private int d;
    private int e;

    public SHA1Algorithm() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * Runs one step per array element, so the caller must pass an array of
     * EXTENDED_SUBBLOCKS_COUNT words whose first SUBBLOCKS_COUNT are loaded. Words from index 16
     * on are overwritten by the schedule; for example, word 16 is words 13, 8, 2 and 0 XORed
     * together and rotated left by one bit. Steps 0-19, 20-39, 40-59 and 60-79 each use their own
     * mixing function and constant.
     */
    public void update(int[] subBlocks) {
        int a = this.a;
        int b = this.b;
        int c = this.c;
        int d = this.d;
        int e = this.e;
        for (int i = 0; i < subBlocks.length; i++) {
            if (i >= SUBBLOCKS_COUNT)
                subBlocks[i] = CryptoTools.rotateLeft(subBlocks[i - 3] ^ subBlocks[i - 8] ^ subBlocks[i - 14] ^ subBlocks[i - 16], 1);

            int tmp;
            if (i < 20)
                tmp = CryptoTools.rotateLeft(a, 5) + computeF1(b, c, d) + e + subBlocks[i] + K1;
            else if (i < 40)
                tmp = CryptoTools.rotateLeft(a, 5) + computeF2(b, c, d) + e + subBlocks[i] + K2;
            else if (i < 60)
                tmp = CryptoTools.rotateLeft(a, 5) + computeF3(b, c, d) + e + subBlocks[i] + K3;
            else
                tmp = CryptoTools.rotateLeft(a, 5) + computeF4(b, c, d) + e + subBlocks[i] + K4;

            // The five working words shift down one place per step, with b rotated by 30 bits on
            // its way into c.
            e = d;
            d = c;
            c = CryptoTools.rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        // Adding the step results to the saved words chains this block onto the earlier ones; int
        // overflow wraps the sums modulo 2^32.
        this.a += a;
        this.b += b;
        this.c += c;
        this.d += d;
        this.e += e;
    }

    public int getA() {
        return a;
    }

    public int getB() {
        return b;
    }

    public int getC() {
        return c;
    }

    public int getD() {
        return d;
    }

    public int getE() {
        return e;
    }

    @Override
    public String toString() {
        return "SHA1AlgorithmImpl {" +
            "a=" + a +
            ", b=" + b +
            ", c=" + c +
            ", d=" + d +
            ", e=" + e +
            '}';
    }

    private void init() {
        a = A;
        b = B;
        c = C;
        d = D;
        e = E;
    }

    /**
     * Bitwise choice: where a bit of x is set the result takes the bit from y, and where it is
     * clear the bit from z.
     */
    private int computeF1(int x, int y, int z) {
        return (x & y) | ((~x) & z);
    }

    private int computeF2(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * Bitwise majority: a result bit is set when at least two of the three input bits are set.
     */
    private int computeF3(int x, int y, int z) {
        return (x & y) ^ (x & z) ^ (y & z);
    }

    private int computeF4(int x, int y, int z) {
        return x ^ y ^ z;
    }
}

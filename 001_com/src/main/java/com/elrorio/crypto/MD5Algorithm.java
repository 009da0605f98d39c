/*
 * Holds the four 32-bit chaining words of MD5 and mixes one block into them on each update call.
 * The caller, here MD5Buffer, supplies the block already split into sixteen little-endian ints.
 * update runs four rounds of sixteen steps on local copies of the words, then adds the results
 * back into the fields. reset restores the fixed starting words, and the getters give the digest
 * only after the final padded block.
 */
package com.elrorio.crypto;

public class MD5Algorithm {

	/**
	 * A block is 64 bytes, read as 16 ints. The last 8 bytes of the final block carry the message
	 * length.
	 */
	public static final int BLOCK_SIZE = 64;
    public static final int SUBLOCKS_COUNT = 16;
    public static final int MESSAGE_LENGTH_SIZE = 8;

    private static final int A = 0x67452301;
    private static final int B = 0xefcdab89;
    private static final int C = 0x98badcfe;
    private static final int D = 0x10325476;

    private int a;
    private int b;
    private int c;
    private int d;

    public MD5Algorithm() {
	init();
     }

    public void reset() {
	init();
    }

    /**
     * subBlocks needs at least 16 entries. Additions and rotations wrap modulo 2^32 under Java int
     * arithmetic, which the mixing relies on. Round 1 takes words 0 to 15 in order with shifts 7,
     * 12, 17, 22. Steps update a, d, c, b in turn, so each word changes four times per round.
     */
    public void update(int[] subBlocks) {
	// The locals shadow the fields so the block's result can be added to the saved state at the
	// end.
	int	a = this.a;
	int	b = this.b;
	int	c = this.c;
	int	d = this.d;

	// round 1

	a = this.computeFF(a, b, c, d, subBlocks[0], 7, 0xd76aa478);
	d = this.computeFF(d, a, b, c, subBlocks[1], 12, 0xe8c7b756);
	c = this.computeFF(c, d, a, b, subBlocks[2], 17, 0x242070db);
	b = this.computeFF(b, c, d, a, subBlocks[3], 22, 0xc1bdceee);

	a = this.computeFF(a, b, c, d, subBlocks[4], 7, 0xf57c0faf);
	d = this.computeFF(d, a, b, c, subBlocks[5], 12, 0x4787c62a);
	c = this.computeFF(c, d, a, b, subBlocks[6], 17, 0xa8304613);
	b = this.computeFF(b, c, d, a, subBlocks[7], 22, 0xfd469501);

	a = this.computeFF(a, b, c, d, subBlocks[8], 7, 0x698098d8);
	d = this.computeFF(d, a, b, c, subBlocks[9], 12, 0x8b44f7af);
	c = this.computeFF(c, d, a, b, subBlocks[10], 17, 0xffff5bb1);
	b = this.computeFF(b, c, d, a, subBlocks[11], 22, 0x895cd7be);

	a = this.computeFF(a, b, c, d, subBlocks[12], 7, 0x6b901122);
	d = this.computeFF(d, a, b, c, subBlocks[13], 12, 0xfd987193);
	c = this.computeFF(c, d, a, b, subBlocks[14], 17, 0xa679438e);
	b = this.computeFF(b, c, d, a, subBlocks[15], 22, 0x49b40821);

	// round 2

	a = this.computeGG(a, b, c, d, subBlocks[1], 5, 0xf61e2562);
	// This round takes words at (1 + 5i) mod 16, which gives 1, 6, 11, 0, 5, 10, and so on, with
	// shifts 5, 9, 14, 20.
	d = this.computeGG(d, a, b, c, subBlocks[6], 9, 0xc040b340);
	c = this.computeGG(c, d, a, b, subBlocks[11], 14, 0x265e5a51);
	b = this.computeGG(b, c, d, a, subBlocks[0], 20, 0xe9b6c7aa);

	a = this.computeGG(a, b, c, d, subBlocks[5], 5, 0xd62f105d);
	d = this.computeGG(d, a, b, c, subBlocks[10], 9, 0x02441453);
	c = this.computeGG(c, d, a, b, subBlocks[15], 14, 0xd8a1e681);
	b = this.computeGG(b, c, d, a, subBlocks[4], 20, 0xe7d3fbc8);

	a = this.computeGG(a, b, c, d, subBlocks[9], 5, 0x21e1cde6);
	d = this.computeGG(d, a, b, c, subBlocks[14], 9, 0xc33707d6);
	c = this.computeGG(c, d, a, b, subBlocks[3], 14, 0xf4d50d87);
	b = this.computeGG(b, c, d, a, subBlocks[8], 20, 0x455a14ed);

	a = this.computeGG(a, b, c, d, subBlocks[13], 5, 0xa9e3e905);
	d = this.computeGG(d, a, b, c, subBlocks[2], 9, 0xfcefa3f8);
	c = this.computeGG(c, d, a, b, subBlocks[7], 14, 0x676f02d9);
	b = this.computeGG(b, c, d, a, subBlocks[12], 20, 0x8d2a4c8a);

	// round 3

	a = this.computeHH(a, b, c, d, subBlocks[5], 4, 0xfffa3942);
	// This round takes words at (5 + 3i) mod 16, which gives 5, 8, 11, 14, 1, 4, and so on, with
	// shifts 4, 11, 16, 23.
	d = this.computeHH(d, a, b, c, subBlocks[8], 11, 0x8771f681);
	c = this.computeHH(c, d, a, b, subBlocks[11], 16, 0x6d9d6122);
	b = this.computeHH(b, c, d, a, subBlocks[14], 23, 0xfde5380c);

	a = this.computeHH(a, b, c, d, subBlocks[1], 4, 0xa4beea44);
	d = this.computeHH(d, a, b, c, subBlocks[4], 11, 0x4bdecfa9);
	c = this.computeHH(c, d, a, b, subBlocks[7], 16, 0xf6bb4b60);
	b = this.computeHH(b, c, d, a, subBlocks[10], 23, 0xbebfbc70);

	a = this.computeHH(a, b, c, d, subBlocks[13], 4, 0x289b7ec6);
	d = this.computeHH(d, a, b, c, subBlocks[0], 11, 0xeaa127fa);
	c = this.computeHH(c, d, a, b, subBlocks[3], 16, 0xd4ef3085);
	b = this.computeHH(b, c, d, a, subBlocks[6], 23, 0x04881d05);

	a = this.computeHH(a, b, c, d, subBlocks[9], 4, 0xd9d4d039);
	d = this.computeHH(d, a, b, c, subBlocks[12], 11, 0xe6db99e5);
	c = this.computeHH(c, d, a, b, subBlocks[15], 16, 0x1fa27cf8);
	b = this.computeHH(b, c, d, a, subBlocks[2], 23, 0xc4ac5665);

	// round 4

	a = this.computeII(a, b, c, d, subBlocks[0], 6, 0xf4292244);
	// This round takes words at 7i mod 16, which gives 0, 7, 14, 5, 12, 3, and so on, with shifts
	// 6, 10, 15, 21.
	d = this.computeII(d, a, b, c, subBlocks[7], 10, 0x432aff97);
	c = this.computeII(c, d, a, b, subBlocks[14], 15, 0xab9423a7);
	b = this.computeII(b, c, d, a, subBlocks[5], 21, 0xfc93a039);

	a = this.computeII(a, b, c, d, subBlocks[12], 6, 0x655b59c3);
	d = this.computeII(d, a, b, c, subBlocks[3], 10, 0x8f0ccc92);
	c = this.computeII(c, d, a, b, subBlocks[10], 15, 0xffeff47d);
	b = this.computeII(b, c, d, a, subBlocks[1], 21, 0x85845dd1);

	a = this.computeII(a, b, c, d, subBlocks[8], 6, 0x6fa87e4f);
	d = this.computeII(d, a, b, c, subBlocks[15], 10, 0xfe2ce6e0);
	c = this.computeII(c, d, a, b, subBlocks[6], 15, 0xa3014314);
	b = this.computeII(b, c, d, a, subBlocks[13], 21, 0x4e0811a1);

	a = this.computeII(a, b, c, d, subBlocks[4], 6, 0xf7537e82);
	d = this.computeII(d, a, b, c, subBlocks[11], 10, 0xbd3af235);
	c = this.computeII(c, d, a, b, subBlocks[2], 15, 0x2ad7d2bb);
	b = this.computeII(b, c, d, a, subBlocks[9], 21, 0xeb86d391);

	// The mixed words are added to the state from before the block, so each block's output becomes
	// the next block's starting state.
	this.a += a;
	this.b += b;
	this.c += c;
	this.d += d;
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

    public String toString() {
	return "MD5Algorithm {a=" + this.a + ", b=" + this.b + ", c=" + this.c + ", d=" + this.d + '}';
    }

    private void init() {
	this.a = A;
	this.b = B;
	this.c = C;
	this.d = D;
    }

    /**
     * Bitwise choose: each result bit comes from y where x has a 1 and from z where x has a 0. For
     * example, x=1100, y=1010, z=0101 gives 1001.
     */
    private int computeF(int x, int y, int z) {
    	return (x & y) ^ ((~x) & z);
    }

    /**
     * The same choose with z as the selector: bits come from x where z is 1 and from y where z is
     * 0.
     */
    private int computeG(int x, int y, int z) {
    	return (x & z) ^ (y & (~z));
	}

    /**
     * Bitwise parity of the three inputs.
     */
    private int computeH(int x, int y, int z) {
	return x ^ y ^ z;
    }

    private int computeI(int x, int y, int z) {
	return y ^ (x | (~z));
    }

    /**
     * One step adds the round function of b, c, d, the message word m and the constant t to a,
     * rotates the sum left by s, then adds b. The caller stores the result in place of a. The GG,
     * HH and II steps differ only in the round function.
     */
    private int computeFF(int a, int b, int c, int d, int m, int s, int t) {
	return b + CryptoTools.rotateLeft(a + computeF(b, c, d) + m + t, s);
    }

    private int computeGG(int a, int b, int c, int d, int m, int s, int t) {
	return b + CryptoTools.rotateLeft(a + computeG(b, c, d) + m + t, s);
    }

    private int computeHH(int a, int b, int c, int d, int m, int s, int t) {
	return b + CryptoTools.rotateLeft(a + computeH(b, c, d) + m + t, s);
    }

    private int computeII(int a, int b, int c, int d, int m, int s, int t) {
	return b + CryptoTools.rotateLeft(a + computeI(b, c, d) + m + t, s);
    }

}

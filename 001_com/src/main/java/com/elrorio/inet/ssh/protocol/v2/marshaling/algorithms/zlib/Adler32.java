/*
 * Computes the Adler-32 checksum from two running sums kept modulo 65521. s1 adds each byte to a
 * start of 1, and s2 adds each new s1. Callers reset, feed bytes through update in one or more
 * calls, then read getValue. copy snapshots the state so a checksum can continue on two paths, and
 * combine joins two finished checksums without the data.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.zlib;

public class Adler32 implements Checksum {

    private static final int BASE = 65521;
    private static final int NMAX = 5552;

    private long s1 = 1;
    private long s2 = 0;

    /**
     * Unpacks a packed checksum so updating continues from it, e.g. 0x00050003 gives s1 = 3 and s2
     * = 5.
     */
    @Override
    public void reset(long init) {
        s1 = init & 0xffff;
        s2 = (init >> 16) & 0xffff;
    }

    @Override
    public void reset() {
        s1 = 1;
        s2 = 0;
    }

    @Override
    public long getValue() {
        return (s2 << 16) | s1;
    }

    @Override
    public void update(byte[] buf, int index, int len) {
        if (len == 1) {
            s1 += buf[index++] & 0xff;
            s2 += s1;
            s1 %= BASE;
            s2 %= BASE;
            return;
        }

        // Sums are reduced only after each block of NMAX bytes and once at the end, and empty
        // input leaves both unchanged. The byte 97 after reset gives s1 = s2 = 98, value
        // 0x00620062.
        int len1 = len / NMAX;
        int len2 = len % NMAX;
        while (len1-- > 0) {
            int k = NMAX;
            len -= k;
            while (k-- > 0) {
                s1 += buf[index++] & 0xff;
                s2 += s1;
            }
            s1 %= BASE;
            s2 %= BASE;
        }

        int k = len2;
        len -= k;
        while (k-- > 0) {
            s1 += buf[index++] & 0xff;
            s2 += s1;
        }
        s1 %= BASE;
        s2 %= BASE;
    }

    @Override
    public Adler32 copy() {
        Adler32 copy = new Adler32();
        copy.s1 = s1;
        copy.s2 = s2;
        return copy;
    }

    static long combine(long adler1, long adler2, long len2) {
        long BASEL = 65521;
        long rem = len2 % BASEL;
        long sum1 = adler1 & 0xffff;
        long sum2 = rem * sum1;
        sum2 %= BASEL;
        // Both parts began s1 at 1, so one extra 1 is taken off; the checks below bring each sum
        // back under BASE.
        sum1 += ((adler2 & 0xffff) + BASEL - 1);
        sum2 += (((adler1 >> 16) & 0xffff) + ((adler2 >> 16) & 0xffff) + BASEL - rem);
        if (sum1 >= BASEL) {
            sum1 -= BASEL;
        }
        if (sum1 >= BASEL) {
            sum1 -= BASEL;
        }
        if (sum2 >= (BASEL << 1)) {
            sum2 -= (BASEL << 1);
        }
        if (sum2 >= BASEL) {
            sum2 -= BASEL;
        }
        return sum1 | (sum2 << 16);
    }
}

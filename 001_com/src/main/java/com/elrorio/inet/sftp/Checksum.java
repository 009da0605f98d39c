/*
 * Lists hash algorithms by a lowercase code and computes a digest over a bounded part of an input
 * stream. Each constant makes a fresh Hash through hash(). The public of method takes one and
 * passes it to the block variant, which either digests the whole range or joins one digest per
 * block. firstSupportedFrom picks a constant from a list of algorithm names.
 */
package com.elrorio.inet.sftp;

import com.elrorio.crypto.Hash;
import com.elrorio.crypto.JceHash;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.ByteArrayOutputStream;

import java.io.InputStream;
import java.util.List;

public enum Checksum {

    CRC32("crc32") {
        @Override
        protected Hash hash() throws Exception {
            return com.elrorio.crypto.CRC32.bigEndianHash();
        }
    },
    MD5("md5") {
        @Override
        protected Hash hash() throws Exception {
            return com.elrorio.crypto.MD5.defaultHash();
        }
    },
    SHA1("sha1") {
        @Override
        protected Hash hash() throws Exception {
            return com.elrorio.crypto.SHA1.defaultHash();
        }
    },
    SHA224("sha224") {
        @Override
        protected Hash hash() throws Exception {
            // The name given to JceHash is the code in upper case, for example sha224 becomes
            // SHA224, taken from the provider that CryptoServicesProvider.jsseProvider() returns;
            // the three constants below do the same.
            return JceHash.hashFor(code.toUpperCase(), CryptoServicesProvider.jsseProvider());
        }
    },
    SHA256("sha256") {
        @Override
        protected Hash hash() throws Exception {
            return JceHash.hashFor(code.toUpperCase(), CryptoServicesProvider.jsseProvider());
        }
    },
    SHA384("sha384") {
        @Override
        protected Hash hash() throws Exception {
            return JceHash.hashFor(code.toUpperCase(), CryptoServicesProvider.jsseProvider());
        }
    },
    SHA512("sha512") {
        @Override
        protected Hash hash() throws Exception {
            return JceHash.hashFor(code.toUpperCase(), CryptoServicesProvider.jsseProvider());
        }
    };

    /**
     * Size of the scratch buffer for each read in the single-range digest: 8192 bytes.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    public final String code;

    /**
     * The order of the argument list decides, not the enum order. For ["foo", "SHA256", "md5"] the
     * result is SHA256, because codes are compared ignoring case. An empty list, or a list with no
     * match, throws IllegalArgumentException.
     */
    public static Checksum firstSupportedFrom(List<String> algorithms) {
        for (String algorithm : algorithms) {
            for (Checksum candidate : Checksum.values()) {
                if (candidate.code.equalsIgnoreCase(algorithm)) {
                    return candidate;
                }
            }
        }

        throw new IllegalArgumentException("Common hash algorithm not found.");
    }

    Checksum(String code) {
        this.code = code;
    }

    /**
     * A new Hash is made on every call, so separate calls share no digest state.
     */
    public byte[] of(InputStream in, long length, int blockSize) throws Exception {
        Hash hash = hash();
        return of(in, length, blockSize, hash);
    }

    protected abstract Hash hash() throws Exception;

    /**
     * A blockSize of zero gives one digest over the whole length. Otherwise the range is cut into
     * blocks and their digests are joined end to end. Length 10000 with blockSize 4096 gives
     * blocks of 4096, 4096 and 1808, so three digests back to back. The same Hash object digests
     * every block in turn.
     */
    protected byte[] of(InputStream in, long length, int blockSize, Hash hash) throws Exception {
        if (blockSize == 0) {
            return of(in, length, hash);
        }
        ByteArrayOutputStream hashBuffer = new ByteArrayOutputStream();

        while (length > 0) {
            // Taking the min with the int blockSize keeps the value within int range, and the last
            // block holds what remains.
            int dataLength = (int) Math.min(length, blockSize);
            byte[] blockHash = of(in, dataLength, hash);
            length -= dataLength;
            hashBuffer.write(blockHash);
        }

        return hashBuffer.toByteArray();
    }

    /**
     * Reads at most totalLength bytes in chunks of up to 8192 and never asks for more than
     * remains. It stops at end of stream, so a shorter stream gives the digest of what was
     * actually read.
     */
    protected byte[] of(InputStream in, long totalLength, Hash hash) throws Exception {

        byte[] buf = new byte[BUFFER_SIZE];

        int length = (int) Math.min(buf.length, totalLength);
        int read;

        // The read comes before the totalLength check, so once the count reaches zero one more
        // read of length 0 is made, which returns 0 without using data. A totalLength of 0
        // therefore digests nothing.
        while ((-1 != (read = in.read(buf, 0, length))) && totalLength > 0) {
            totalLength -= read;
            hash.update(buf, 0, read);
            length = (int) Math.min(buf.length, totalLength);
        }

        return hash.compute();
    }

}

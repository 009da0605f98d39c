/*
 * Derives symmetric keys and IVs for encrypted key files from a passphrase and the IV read from
 * the file header. createKey fills a buffer with chained MD5 digests of both inputs and cuts it to
 * the key size, while createIv pads or truncates the stored IV to a block size. Both inputs are
 * copied at construction, so later changes to the caller's array have no effect.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.crypto.Hash;
import com.elrorio.crypto.MD5;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.ArrayTools;
import com.elrorio.util.Assert;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {
    private final byte[] passphrase;
    private final byte[] iv;


    public KeyFactory(String passphrase, byte[] iv) {
        Assert.notNull(passphrase);
        Assert.notNull(iv);

        this.passphrase = passphrase.getBytes(StandardCharsets.UTF_8);
        this.iv = iv.clone();
    }


    public String getPassphrase() {
        return new String(passphrase, StandardCharsets.UTF_8);
    }


    public byte[] getIv() {
        return iv.clone();
    }


    public Key createKey(String algorithm, int keySize) {
        Assert.isValidString(algorithm);
        Assert.greater(keySize, 0, "bad key size.");

        // AES takes its key bytes from chained digests of the passphrase and the first 8 IV bytes,
        // so the IV must hold at least 8 bytes.
        if ("AES".equalsIgnoreCase(algorithm)) {
            Hash hash = MD5.defaultHash();
            int digestLength = hash.getLength();
            byte[] keyData = new byte[keyDataSizeFor(keySize, digestLength)];
            // After the first round, each round's input begins with the previous digest, which is
            // fed back at the end of the loop body. Blocks are written back to back, and because
            // the buffer is a whole number of digests long, the last block fits exactly.
            for (int i = 0; i <= keyData.length - digestLength; i += digestLength) {
                hash.update(passphrase);
                hash.update(iv, 0, 8);
                byte[] hashData = hash.compute();
                System.arraycopy(hashData, 0, keyData, i, hashData.length);
                hash.update(hashData, 0, hashData.length);
            }
            return new SecretKeySpec(keyData, 0, keySize, algorithm);
        }

        Hash hash = MD5.defaultHash();
        int digestLength = hash.getLength();
        byte[] keyData = new byte[keyDataSizeFor(keySize, digestLength)];
        // Unlike the AES branch, this one feeds the whole IV into every round.
        for (int i = 0; i <= keyData.length - digestLength; i += digestLength) {
            hash.update(passphrase);
            hash.update(iv);
            byte[] tmp = hash.compute();
            System.arraycopy(tmp, 0, keyData, i, tmp.length);
            hash.update(tmp, 0, tmp.length);
        }

        return new SecretKeySpec(keyData, 0, keySize, algorithm);
    }


    public byte[] createIv(int size) {
        Assert.greater(size, 0, "bad key size.");

        byte[] ivData = new byte[size];

        // A shorter stored IV leaves the tail as zeros and a longer one is cut, so a 16-byte IV
        // asked for an 8-byte block keeps only its first 8 bytes.
        int dataLength = Math.min(ivData.length, iv.length);
        System.arraycopy(iv, 0, ivData, 0, dataLength);

        return ivData;
    }


    private int keyDataSizeFor(int keySize, int digestSize) {
        // Rounds the larger of keySize and digestSize up to a multiple of the digest size. With a
        // 16-byte MD5 digest, keySize 24 gives 32 (two rounds) and keySize 16 gives 16 (one
        // round).
        int hashSize = keySize > digestSize ? keySize : digestSize;

        int remainder = hashSize % digestSize;
        if (remainder != 0) {
            hashSize += digestSize - remainder;
        }

        return hashSize;
    }

}

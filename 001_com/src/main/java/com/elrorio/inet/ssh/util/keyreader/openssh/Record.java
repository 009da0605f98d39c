package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.util.Assert;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The parts of a PEM key block: the key algorithm, the Proc-Type and DEK-Info header values, and
 * the (possibly encrypted) DER key data.
 */
public class Record {

    private static final String NO_ENCRYPTION = "none";

    private final String algorithm;
    private final String procType;
    private final String encryptionAlgorithm;
    private final byte[] iv;
    private final byte[] keyData;

    public Record(String algorithm, String procType, String encryptionAlgorithm, byte[] iv, byte[] keyData) {
        Assert.notNull(algorithm);
        Assert.notNull(procType);
        Assert.notNull(encryptionAlgorithm);
        Assert.notNull(iv);
        Assert.notNull(keyData);
        this.algorithm = algorithm;
        this.procType = procType;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.iv = iv.clone();
        this.keyData = keyData;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getProcType() {
        return procType;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public byte[] getIv() {
        return iv.clone();
    }

    public byte[] getKeyData() {
        return keyData;
    }

    /**
     * A DEK-Info header names the cipher of an encrypted block.
     */
    public boolean isEncrypted() {
        return !NO_ENCRYPTION.equals(encryptionAlgorithm);
    }

    /**
     * Decrypts the key data with the named cipher and removes the block padding. A wrong
     * passphrase shows as bad padding.
     */
    public Record decrypt(CipherFactory cipherFactory, KeyFactory keyFactory) throws GeneralSecurityException, IOException {
        if (!cipherFactory.contains(encryptionAlgorithm)) {
            throw new IOException("Unsupported cipher: " + encryptionAlgorithm);
        }
        Cipher cipher = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory);
        byte[] data = cipher.doFinal(keyData);
        int padding = data.length > 0 ? data[data.length - 1] & 0xff : 0;
        if (padding < 1 || padding > cipher.getBlockSize() || padding > data.length) {
            throw new IOException("Bad passphrase or key data.");
        }
        for (int i = data.length - padding; i < data.length; i++) {
            if ((data[i] & 0xff) != padding) {
                throw new IOException("Bad passphrase or key data.");
            }
        }
        return new Record(algorithm, procType, NO_ENCRYPTION, new byte[0], Arrays.copyOf(data, data.length - padding));
    }
}

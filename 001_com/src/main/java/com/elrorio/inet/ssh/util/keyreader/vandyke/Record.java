/*
 * Holds the parts of one VanDyke key block once parsed: the algorithm, cipher name, header
 * comments, public and private key bytes and MAC. A format such as RSAFormat rebuilds a key pair
 * from getPublicKeyData and getPrivateKeyData.
 */
package com.elrorio.inet.ssh.util.keyreader.vandyke;

import com.elrorio.util.Assert;

import java.util.Map;

/**
 * The parts of a VanDyke key block: the key algorithm, the cipher name, the header comments, the
 * public and private key data and the MAC.
 */
public class Record {

    /**
     * Compared ignoring case, so "NONE" also counts as unencrypted.
     */
    private static final String NO_ENCRYPTION = "none";

    private final String algorithm;
    private final String encryptionAlgorithm;
    private final Map comments;
    private final byte[] publicKeyData;
    private final byte[] privateKeyData;
    private final byte[] mac;

    /**
     * All six parts must be non-null. The map and arrays are kept as given, and the getters return
     * those same objects.
     */
    public Record(String algorithm, String encryptionAlgorithm, Map comments, byte[] publicKeyData, byte[] privateKeyData, byte[] mac) {
        Assert.notNull(algorithm);
        Assert.notNull(encryptionAlgorithm);
        Assert.notNull(comments);
        Assert.notNull(publicKeyData);
        Assert.notNull(privateKeyData);
        Assert.notNull(mac);
        this.algorithm = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.comments = comments;
        this.publicKeyData = publicKeyData;
        this.privateKeyData = privateKeyData;
        this.mac = mac;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public Map getComments() {
        return comments;
    }

    public byte[] getPublicKeyData() {
        return publicKeyData;
    }

    public byte[] getPrivateKeyData() {
        return privateKeyData;
    }

    public byte[] getMac() {
        return mac;
    }

    /**
     * True for any cipher name other than "none" in any case.
     */
    public boolean isEncrypted() {
        return !NO_ENCRYPTION.equalsIgnoreCase(encryptionAlgorithm);
    }
}

package com.elrorio.inet.ssh.util.keyreader;

import java.security.KeyPair;

/**
 * One serialized form of SSH key pairs (a key file format of some SSH implementation).
 */
public interface KeyPairFormat {

    /**
     * Rebuilds the key pair from data, decrypting it with passphrase where the format is
     * encrypted.
     */
    KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException;
}

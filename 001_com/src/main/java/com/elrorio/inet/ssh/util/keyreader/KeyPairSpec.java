package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Assert;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.KeySpec;

/**
 * The public and private key specifications read from a key file, with the JCA key algorithm
 * ("RSA" or "DSA") that turns them into keys.
 */
public class KeyPairSpec {

    private final String algorithm;
    private final KeySpec publicKeySpec;
    private final KeySpec privateKeySpec;

    public KeyPairSpec(String algorithm, KeySpec publicKeySpec, KeySpec privateKeySpec) {
        Assert.isValidString(algorithm);
        Assert.notNull(publicKeySpec);
        Assert.notNull(privateKeySpec);
        this.algorithm = algorithm;
        this.publicKeySpec = publicKeySpec;
        this.privateKeySpec = privateKeySpec;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public KeyPair toKeyPair() throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance(algorithm);
        return new KeyPair(factory.generatePublic(publicKeySpec), factory.generatePrivate(privateKeySpec));
    }
}

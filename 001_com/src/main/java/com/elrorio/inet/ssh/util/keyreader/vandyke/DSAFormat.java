package com.elrorio.inet.ssh.util.keyreader.vandyke;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * VanDyke DSA key. The public data is the SSH "ssh-dss" blob (name, p, q, g, y); the private data
 * starts with the private value x.
 */
public class DSAFormat extends VanDykeFormat {

    protected String getAlgorithm() {
        return "ssh-dss";
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader publicReader = new DataReader(new ByteArrayInputStream(record.getPublicKeyData()));
        String type = publicReader.readString();
        if (!"ssh-dss".equals(type)) {
            throw new IOException("Unsupported key type: " + type);
        }
        BigInteger p = publicReader.readMpint();
        BigInteger q = publicReader.readMpint();
        BigInteger g = publicReader.readMpint();
        BigInteger y = publicReader.readMpint();
        BigInteger x = new DataReader(new ByteArrayInputStream(record.getPrivateKeyData())).readMpint();
        return new KeyPairSpec("DSA", new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
    }
}

package com.elrorio.inet.ssh.util.keyreader.vandyke;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * VanDyke RSA key. The public data is the SSH "ssh-rsa" blob (name, e, n); the private data
 * starts with the private exponent d.
 */
public class RSAFormat extends VanDykeFormat {

    protected String getAlgorithm() {
        return "ssh-rsa";
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader publicReader = new DataReader(new ByteArrayInputStream(record.getPublicKeyData()));
        String type = publicReader.readString();
        if (!"ssh-rsa".equals(type)) {
            throw new IOException("Unsupported key type: " + type);
        }
        BigInteger e = publicReader.readMpint();
        BigInteger n = publicReader.readMpint();
        BigInteger d = new DataReader(new ByteArrayInputStream(record.getPrivateKeyData())).readMpint();
        return new KeyPairSpec("RSA", new RSAPublicKeySpec(n, e), new RSAPrivateKeySpec(n, d));
    }
}

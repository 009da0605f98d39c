package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * PuTTY DSA key: public blob "ssh-dss", p, q, g, y; private blob x.
 */
public class DSAFormat extends PuttyFormat {

    protected String getKeyType() {
        return "ssh-dss";
    }

    protected KeyPairSpec restoreKeyPair(DataInputStream publicBlob, DataInputStream privateBlob) throws IOException {
        readString(publicBlob);
        BigInteger p = readMpint(publicBlob);
        BigInteger q = readMpint(publicBlob);
        BigInteger g = readMpint(publicBlob);
        BigInteger y = readMpint(publicBlob);
        BigInteger x = readMpint(privateBlob);
        return new KeyPairSpec("DSA", new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
    }
}

/*
 * Rebuilds an RSA key pair from the public and private blobs of a PuTTY key, reading each field in
 * its fixed order and deriving the CRT exponents that the blobs leave out.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * PuTTY RSA key: public blob "ssh-rsa", e, n; private blob d, p, q, iqmp.
 */
public class RSAFormat extends PuttyFormat {

    protected String getKeyType() {
        return "ssh-rsa";
    }

    protected KeyPairSpec restoreKeyPair(DataInputStream publicBlob, DataInputStream privateBlob) throws IOException {
        // The key type name is read only to move past it; its value is not checked here.
        readString(publicBlob);
        BigInteger e = readMpint(publicBlob);
        BigInteger n = readMpint(publicBlob);
        BigInteger d = readMpint(privateBlob);
        BigInteger p = readMpint(privateBlob);
        BigInteger q = readMpint(privateBlob);
        BigInteger iqmp = readMpint(privateBlob);
        // Each CRT exponent is d reduced by one less than its prime; for d = 23 and p = 11, dp =
        // 23 mod 10 = 3.
        BigInteger dp = d.mod(p.subtract(BigInteger.ONE));
        BigInteger dq = d.mod(q.subtract(BigInteger.ONE));
        return new KeyPairSpec("RSA", new RSAPublicKeySpec(n, e), new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, iqmp));
    }
}

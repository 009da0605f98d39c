/*
 * Rebuilds an RSA key pair from decrypted SSH.com key data, reading six bit-length integers in the
 * format's order and deriving the two CRT exponents it does not store.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * SSH.com RSA key ("if-modn{sign{rsa...}}"): e, d, n, u (p^-1 mod q), p, q.
 */
public class RSAFormat extends SshComFormat {

    protected String getKeyTypePrefix() {
        return "if-modn";
    }

    protected KeyPairSpec restoreKeyPair(DataInputStream in) throws IOException {
        BigInteger e = readBitsMpint(in);
        BigInteger d = readBitsMpint(in);
        BigInteger n = readBitsMpint(in);
        BigInteger u = readBitsMpint(in);
        BigInteger p = readBitsMpint(in);
        BigInteger q = readBitsMpint(in);
        BigInteger dp = d.mod(p.subtract(BigInteger.ONE));
        BigInteger dq = d.mod(q.subtract(BigInteger.ONE));
        // p and q go in swapped, with dq and dp to match, because the spec's coefficient is its
        // second prime inverted modulo its first, which for this order is u.
        return new KeyPairSpec("RSA", new RSAPublicKeySpec(n, e), new RSAPrivateCrtKeySpec(n, e, d, q, p, dq, dp, u));
    }
}

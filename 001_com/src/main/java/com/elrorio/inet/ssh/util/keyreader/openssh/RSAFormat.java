package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * OpenSSH (PEM, PKCS#1) RSA private key: "-----BEGIN RSA PRIVATE KEY-----".
 */
public class RSAFormat extends OpenSSHFormat {

    protected String getAlgorithm() {
        return "RSA";
    }

    /**
     * The DER sequence holds version, n, e, d, p, q, d mod (p-1), d mod (q-1) and q^-1 mod p.
     */
    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(record.getKeyData());
            BigInteger[] v = new BigInteger[9];
            for (int i = 0; i < v.length; i++) {
                v[i] = ASN1Integer.getInstance(sequence.getObjectAt(i)).getValue();
            }
            return new KeyPairSpec("RSA", new RSAPublicKeySpec(v[1], v[2]),
                new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
        } catch (RuntimeException e) {
            throw new IOException("Bad RSA key data.", e);
        }
    }
}

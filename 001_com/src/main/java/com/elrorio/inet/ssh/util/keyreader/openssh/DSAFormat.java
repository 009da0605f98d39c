package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * OpenSSH (PEM) DSA private key: "-----BEGIN DSA PRIVATE KEY-----".
 */
public class DSAFormat extends OpenSSHFormat {

    protected String getAlgorithm() {
        return "DSA";
    }

    /**
     * The DER sequence holds version, p, q, g, y and x.
     */
    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(record.getKeyData());
            BigInteger[] v = new BigInteger[6];
            for (int i = 0; i < v.length; i++) {
                v[i] = ASN1Integer.getInstance(sequence.getObjectAt(i)).getValue();
            }
            return new KeyPairSpec("DSA", new DSAPublicKeySpec(v[4], v[1], v[2], v[3]),
                new DSAPrivateKeySpec(v[5], v[1], v[2], v[3]));
        } catch (RuntimeException e) {
            throw new IOException("Bad DSA key data.", e);
        }
    }
}

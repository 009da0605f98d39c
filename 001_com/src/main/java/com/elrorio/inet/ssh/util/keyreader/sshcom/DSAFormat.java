/*
 * Rebuilds a DSA key pair from decrypted SSH.com key data, read from just after its length word;
 * p, q and g are shared by both specs, with y for the public key and x for the private one.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * SSH.com DSA key ("dl-modp{sign{dsa...}}"): a zero word, then p, g, q, y, x.
 */
public class DSAFormat extends SshComFormat {

    protected String getKeyTypePrefix() {
        return "dl-modp";
    }

    protected KeyPairSpec restoreKeyPair(DataInputStream in) throws IOException {
        // Only a leading zero word is accepted; any other value stops the read before an integer
        // is parsed.
        if (in.readInt() != 0) {
            throw new IOException("Unsupported DSA key layout.");
        }
        BigInteger p = readBitsMpint(in);
        BigInteger g = readBitsMpint(in);
        BigInteger q = readBitsMpint(in);
        BigInteger y = readBitsMpint(in);
        BigInteger x = readBitsMpint(in);
        return new KeyPairSpec("DSA", new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
    }
}

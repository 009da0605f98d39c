/*
 * Reads a key pair by handing a memory source over the bytes and two codecs to DataTools.read; the
 * passphrase is not used, and any failure is wrapped in a FormatException.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.io.DataTools;
import com.elrorio.util.io.MemorySource;
import com.elrorio.util.keystore.PemPkcs8KeyPairCodec;
import com.elrorio.util.keystore.Pkcs8KeyPairCodec;

import java.security.KeyPair;

public class Pkcs8KeyPairFormat implements KeyPairFormat {
    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        try {
            return DataTools.read(new MemorySource(data), PemPkcs8KeyPairCodec.defaultCodec(), Pkcs8KeyPairCodec.defaultCodec());
        } catch (Exception e) {
            throw new FormatException(e);
        }
    }
}

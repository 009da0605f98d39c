/*
 * Holds an RSA signature as a byte blob. A null blob is rejected at construction, the array
 * reference is kept as given, and toString prints it through HexFormat.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.util.HexFormat;
import com.elrorio.util.Parameters;

public class RsaSignature extends Signature {

    public final byte[] blob;


    public RsaSignature(byte[] blob) {
        Parameters.assertNotNull(blob);

        this.blob = blob;
    }

    @Override
    public String toString() {
        return "RsaSignature {blob=" + HexFormat.formatData(blob) + '}';
    }

}

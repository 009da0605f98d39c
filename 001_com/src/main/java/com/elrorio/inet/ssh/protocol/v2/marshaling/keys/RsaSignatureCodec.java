/*
 * Carries RSA signature bytes as a single string value in both directions. Unlike the DSA codec,
 * it does not convert the blob.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RsaSignatureCodec implements DataCodec<Signature> {

    @Override
    public Signature read(InputStream in) throws IOException {
        byte[] blob = StringCodec.readValue(in);
        return new RsaSignature(blob);
    }

    @Override
    public void write(Signature value, OutputStream out) throws IOException {
        RsaSignature signature = (RsaSignature) value;
        StringCodec.writeValue(signature.blob, out);
    }
}

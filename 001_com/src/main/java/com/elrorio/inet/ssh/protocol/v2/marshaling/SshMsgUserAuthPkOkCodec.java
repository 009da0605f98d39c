/*
 * Marshals the public key acceptance message: a US-ASCII algorithm name followed by the encoded
 * public key, wrapped as a length-prefixed byte string. The injected public key codec handles only
 * the key blob, while this class adds and strips the string framing around it.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

public class SshMsgUserAuthPkOkCodec implements DataCodec<Message> {

    private final DataCodec<PublicKey> publicKeyCodec;

    public SshMsgUserAuthPkOkCodec(DataCodec<PublicKey> publicKeyCodec) {
        Parameters.assertNotNull(publicKeyCodec);

        this.publicKeyCodec = publicKeyCodec;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        String publicKeyAlgorithm = StringCodec.readUsAsciiValue(in);
        byte[] publicKeyData = StringCodec.readValue(in);
        // The key bytes are decoded from their own in-memory stream, so the key codec cannot read
        // past the blob.
        PublicKey publicKey = publicKeyCodec.read(new ByteArrayInputStream(publicKeyData));

        return new SshMsgUserAuthPkOk(publicKeyAlgorithm, publicKey);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUserAuthPkOk message = (SshMsgUserAuthPkOk) value;

        StringCodec.writeUsAsciiValue(message.publicKeyAlgorithm, out);

        // The key is encoded into a buffer first because its length must be written before its
        // bytes; only the bytes up to position() are passed on.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        publicKeyCodec.write(message.publicKey, buffer);
        StringCodec.writeValue(buffer.buffer(), 0, buffer.position(), out);
    }

}

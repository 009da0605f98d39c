/*
 * Method codec for public key authentication requests. A leading boolean tells whether a signature
 * is present; in both layouts a US-ASCII algorithm name and a length-prefixed public key blob
 * follow, and with the flag set a signature comes last. read branches on the flag to build a
 * signed or unsigned request, and write chooses the flag from the message's runtime type and
 * writes the same fields in the same order.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

public class SshMsgUserAuthRequestPublicKeyCodec implements SshMsgUserAuthRequestCodec.MethodCodec {

    private final DataCodec<PublicKey> publicKeyCodec;
    private final DataCodec<Signature> signatureCodec;

    /**
     * The key codec only ever sees the extracted key blob, while the signature codec reads and
     * writes directly on the message stream.
     */
    public SshMsgUserAuthRequestPublicKeyCodec(DataCodec<PublicKey> publicKeyCodec, DataCodec<Signature> signatureCodec) {
        Parameters.assertNotNull(publicKeyCodec);
        this.publicKeyCodec = publicKeyCodec;

        Parameters.assertNotNull(signatureCodec);
        this.signatureCodec = signatureCodec;
    }

    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {
        boolean signatureRequest = BooleanCodec.readValue(in);

        if (signatureRequest) {
            String publicKeyAlgorithm = StringCodec.readUsAsciiValue(in);
            byte[] publicKeyData = StringCodec.readValue(in);
            // The blob is decoded from its own byte stream, so the key codec is held to exactly
            // the length-prefixed bytes and cannot consume the signature that follows.
            PublicKey publicKey = publicKeyCodec.read(new ByteArrayInputStream(publicKeyData));
            // The signature is read straight from the message stream with no length prefix added
            // here; any framing is up to the signature codec.
            Signature signature = signatureCodec.read(in);

            return new SshMsgUserAuthRequestPublicKeySignature(username, serviceName, publicKeyAlgorithm, publicKey, signature);
        }

        // Without the flag the same algorithm and key fields are read, and nothing further belongs
        // to this method.
        String publicKeyAlgorithm = StringCodec.readUsAsciiValue(in);
        byte[] publicKeyData = StringCodec.readValue(in);
        PublicKey publicKey = publicKeyCodec.read(new ByteArrayInputStream(publicKeyData));

        return new SshMsgUserAuthRequestPublicKey(username, serviceName, publicKeyAlgorithm, publicKey);
    }

    @Override
    public void write(SshMsgUserAuthRequest value, OutputStream out) throws IOException {
        // The signed type is tested first; any other request is cast to the unsigned public key
        // type, so other request types raise a ClassCastException.
        if (value instanceof SshMsgUserAuthRequestPublicKeySignature) {
            SshMsgUserAuthRequestPublicKeySignature message = (SshMsgUserAuthRequestPublicKeySignature) value;

            BooleanCodec.writeValue(true, out);

            StringCodec.writeUsAsciiValue(message.publicKeyAlgorithm, out);

            // The key is encoded into a buffer first so its length can be written ahead of its
            // bytes, as read expects when it unwraps the blob.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            publicKeyCodec.write(message.publicKey, buffer);
            StringCodec.writeValue(buffer.buffer(), 0, buffer.position(), out);

            // Written last and unframed, mirroring the read side.
            signatureCodec.write(message.signature, out);
        } else {
            SshMsgUserAuthRequestPublicKey message = (SshMsgUserAuthRequestPublicKey) value;

            BooleanCodec.writeValue(false, out);

            StringCodec.writeUsAsciiValue(message.publicKeyAlgorithm, out);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            publicKeyCodec.write(message.publicKey, buffer);
            StringCodec.writeValue(buffer.buffer(), 0, buffer.position(), out);
        }
    }

}

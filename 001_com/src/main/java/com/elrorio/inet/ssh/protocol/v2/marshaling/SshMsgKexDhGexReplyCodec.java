/*
 * Converts the group-exchange reply, whose body is the host key as a length-prefixed string, then
 * the mpint f, then a signature. Both directions also leave the encoded host key bytes in
 * hostKeyBlob on the message, so those exact bytes stay available after decoding or encoding.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexReply;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PublicKey;

public class SshMsgKexDhGexReplyCodec implements DataCodec<Message> {

  private final DataCodec<PublicKey> publicKeyCodec;

  private final DataCodec<Signature> signatureCodec;

  public SshMsgKexDhGexReplyCodec(DataCodec<PublicKey> publicKeyCodec, DataCodec<Signature> signatureCodec) {
    Parameters.assertNotNull(publicKeyCodec);
    this.publicKeyCodec = publicKeyCodec;

    Parameters.assertNotNull(signatureCodec);
    this.signatureCodec = signatureCodec;
  }

  @Override
  public Message read(InputStream in) throws IOException {
    byte[] hostKeyData = StringCodec.readValue(in);
    // The key is decoded from its own buffer, so publicKeyCodec sees only the string's bytes and
    // cannot read past them into f.
    PublicKey hostKey = publicKeyCodec.read(new ByteArrayInputStream(hostKeyData));

    BigInteger f = MpintCodec.readValue(in);
    // The signature is read straight from the stream, so its framing is left to signatureCodec.
    Signature signature = signatureCodec.read(in);

    SshMsgKexDhGexReply message = new SshMsgKexDhGexReply(hostKey, f, signature);
    message.hostKeyBlob = hostKeyData;

    return message;
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    SshMsgKexDhGexReply message = (SshMsgKexDhGexReply) value;

    // The key is encoded into a buffer first because its length must precede it on the wire.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    publicKeyCodec.write(message.hostKey, buffer);
    StringCodec.writeValue(buffer.buffer(), 0, buffer.position(), out);
    // Writing mutates the message: hostKeyBlob is replaced with the bytes just encoded.
    message.hostKeyBlob = buffer.toByteArray();

    MpintCodec.writeValue(message.f, out);
    signatureCodec.write(message.signature, out);
  }
}

/*
 * Converts the Diffie-Hellman reply, laid out as a string-wrapped host key, the mpint f and a
 * signature, using injected codecs for the key and the signature. The key bytes are stored in
 * hostKeyBlob on both read and write, so the caller keeps the exact encoding as it appeared on the
 * wire.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhReply;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PublicKey;

public class SshMsgKexDhReplyCodec implements DataCodec<Message> {

  private final DataCodec<PublicKey> publicKeyCodec;

  private final DataCodec<Signature> signatureCodec;

  /**
   * Both codecs are checked with Parameters.assertNotNull before they are stored.
   */
  public SshMsgKexDhReplyCodec(DataCodec<PublicKey> publicKeyCodec, DataCodec<Signature> signatureCodec) {
    Parameters.assertNotNull(publicKeyCodec);
    this.publicKeyCodec = publicKeyCodec;

    Parameters.assertNotNull(signatureCodec);
    this.signatureCodec = signatureCodec;
  }

  @Override
  public Message read(InputStream in) throws IOException {
    byte[] hostKeyData = StringCodec.readValue(in);
    // Decoding from a separate stream over hostKeyData confines publicKeyCodec to the string's
    // bytes.
    PublicKey hostKey = publicKeyCodec.read(new ByteArrayInputStream(hostKeyData));

    BigInteger f = MpintCodec.readValue(in);
    Signature signature = signatureCodec.read(in);

    SshMsgKexDhReply message = new SshMsgKexDhReply(hostKey, f, signature);
    message.hostKeyBlob = hostKeyData;

    return message;
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    SshMsgKexDhReply message = (SshMsgKexDhReply) value;

    // Buffering lets the string length be written before the key; only the first position() bytes
    // of the backing array are sent.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    publicKeyCodec.write(message.hostKey, buffer);
    StringCodec.writeValue(buffer.buffer(), 0, buffer.position(), out);
    // This overwrites any hostKeyBlob the message already held.
    message.hostKeyBlob = buffer.toByteArray();

    MpintCodec.writeValue(message.f, out);
    signatureCodec.write(message.signature, out);
  }
}

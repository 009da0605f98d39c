/*
 * Converts a disconnect message to and from its wire form: a uint32 reason code, a UTF-8
 * description and a US-ASCII language tag, always in that order.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgDisconnectCodec implements DataCodec<Message> {

  @Override
  public Message read(InputStream in) throws IOException {
    // Field order here must match write below; reading out of order would misalign every following
    // field.
    int reasonCode = Uint32Codec.readValue(in);
    String description = StringCodec.readUtf8Value(in);
    String languageTag = StringCodec.readUsAsciiValue(in);

    return new SshMsgDisconnect(reasonCode, description, languageTag);
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    // A value of any other Message type fails this cast with ClassCastException.
    SshMsgDisconnect message = (SshMsgDisconnect) value;
    
    Uint32Codec.writeValue(message.reasonCode, out);
    StringCodec.writeUtf8Value(message.description, out);
    StringCodec.writeUsAsciiValue(message.languageTag, out);
  }
}

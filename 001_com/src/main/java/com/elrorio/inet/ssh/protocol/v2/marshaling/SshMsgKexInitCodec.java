/*
 * Converts the key-exchange init message. Read drains the whole remaining stream into an array,
 * then parses from it the 16-byte cookie, ten name-lists in fixed order and the
 * first-kex-packet-follows flag. Write builds the same fields plus a zero reserved uint32 in a
 * buffer before sending them. Both directions set rawData to the payload with the message code
 * byte in front, so the exact bytes sent or received stay available.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.ByteArrayCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.IOTools;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.BooleanCodec;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SshMsgKexInitCodec implements DataCodec<Message> {

  /**
   * Matches the SSH_MSG_KEXINIT number. Read starts at the cookie, so the code byte is not in the
   * stream this codec sees and has to be put back in front for rawData.
   */
  private static final byte MESSAGE_CODE = 20;

  @Override
  public Message read(InputStream in) throws IOException {
    // Because everything is read first, the reserved field and any trailing bytes are never
    // parsed, yet they still end up in rawData.
    byte[] data = IOTools.readFully(in);
    ByteArrayInputStream buffer = new ByteArrayInputStream(data);

    // The cookie is a fixed 16 bytes with no length prefix.
    byte[] cookie = ByteArrayCodec.readValue(16, buffer);

    // The ten name-lists must keep this order, which write mirrors exactly.
    List<String> kexAlgorithms = NameListCodec.readUsAsciiValue(buffer);
    List<String> serverHostKeyAlgorithms = NameListCodec.readUsAsciiValue(buffer);
    List<String> encryptionAlgorithmsClientToServer = NameListCodec.readUsAsciiValue(buffer);
    List<String> encryptionAlgorithmsServerToClient = NameListCodec.readUsAsciiValue(buffer);
    List<String> macAlgorithmsClientToServer = NameListCodec.readUsAsciiValue(buffer);
    List<String> macAlgorithmsServerToClient = NameListCodec.readUsAsciiValue(buffer);
    List<String> compressionAlgorithmsClientToServer = NameListCodec.readUsAsciiValue(buffer);
    List<String> compressionAlgorithmsServerToClient = NameListCodec.readUsAsciiValue(buffer);
    List<String> languagesClientToServer = NameListCodec.readUsAsciiValue(buffer);
    List<String> languagesServerToClient = NameListCodec.readUsAsciiValue(buffer);

    boolean firstKexPacketFollows = BooleanCodec.readValue(buffer);

    SshMsgKexInit message = new SshMsgKexInit(cookie, kexAlgorithms, serverHostKeyAlgorithms, encryptionAlgorithmsClientToServer, encryptionAlgorithmsServerToClient, macAlgorithmsClientToServer, macAlgorithmsServerToClient, compressionAlgorithmsClientToServer, compressionAlgorithmsServerToClient, languagesClientToServer, languagesServerToClient, firstKexPacketFollows);
    message.rawData = messageRawData(data);

    return message;
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    SshMsgKexInit message = (SshMsgKexInit) value;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    ByteArrayCodec.writeValue(message.cookie, buffer);
    NameListCodec.writeUsAsciiValue(message.kexAlgorithms, buffer);
    NameListCodec.writeUsAsciiValue(message.serverHostKeyAlgorithms, buffer);
    NameListCodec.writeUsAsciiValue(message.encryptionAlgorithmsClientToServer, buffer);
    NameListCodec.writeUsAsciiValue(message.encryptionAlgorithmsServerToClient, buffer);
    NameListCodec.writeUsAsciiValue(message.macAlgorithmsClientToServer, buffer);
    NameListCodec.writeUsAsciiValue(message.macAlgorithmsServerToClient, buffer);
    NameListCodec.writeUsAsciiValue(message.compressionAlgorithmsClientToServer, buffer);
    NameListCodec.writeUsAsciiValue(message.compressionAlgorithmsServerToClient, buffer);
    NameListCodec.writeUsAsciiValue(message.languagesClientToServer, buffer);
    NameListCodec.writeUsAsciiValue(message.languagesServerToClient, buffer);

    BooleanCodec.writeValue(message.firstKexPacketFollows, buffer);
    // reserved field
    Uint32Codec.writeValue(0, buffer);

    // rawData is taken from the finished buffer before it is sent; for example, a 200-byte body
    // gives a 201-byte rawData starting with 20.
    message.rawData = messageRawData(buffer.toByteArray());
    buffer.writeTo(out);
  }

  /**
   * Prefixes data with the single code byte and returns a new array; data itself is left
   * unchanged.
   */
  private byte[] messageRawData(byte[] data) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    ByteCodec.writeValue(MESSAGE_CODE, buffer);
    buffer.write(data);

    return buffer.toByteArray();
  }
}

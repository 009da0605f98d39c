/*
 * Converts the init message: a uint32 version followed by extension name/data pairs of UTF-8
 * strings. The pairs carry no count and continue until the stream reports no bytes available.
 * Pairs are kept in a LinkedHashMap, so writing reproduces them in the order they were read.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpInit;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpInitCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    // The first field is a version, not a request id as in the other request codecs.
    int version = Uint32Codec.readValue(in);
    Map<String, String> extensionData = readExtensionData(in);
    return new SshFxpInit(version, extensionData);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpInit message = (SshFxpInit) value;
    Uint32Codec.writeValue(message.version, out);
    writeExtensionData(message.extensionData, out);
  }

  private Map<String, String> readExtensionData(InputStream in)
          throws IOException {
    Map<String, String> extensionData = new LinkedHashMap<String, String>();
    // End of input is detected with available(). The stream must therefore contain only this
    // message and report all of its unread bytes, or trailing pairs are missed.
    while (in.available() > 0) {
      String name = StringCodec.readUtf8Value(in);
      String data = StringCodec.readUtf8Value(in);
      // A repeated name keeps its first position but takes the later data. For example, a=1, b=2,
      // a=3 becomes {a=3, b=2}.
      extensionData.put(name, data);
    }
    return extensionData;
  }

  private void writeExtensionData(Map<String, String> extensionData, OutputStream out)
          throws IOException {
    for (Map.Entry<String, String> entry : extensionData.entrySet()) {
      StringCodec.writeUtf8Value(entry.getKey(), out);
      StringCodec.writeUtf8Value(entry.getValue(), out);
    }
  }
}

/*
 * Reads and writes a close message as a uint32 request id followed by the handle as a
 * length-prefixed byte string.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpClose;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpCloseCodec implements DataCodec<Message> {

	@Override
	public Message read(InputStream in) throws IOException {
		int id = Uint32Codec.readValue(in);
		byte[] handle = StringCodec.readValue(in);
		return new SshFxpClose(id, handle);
	}

	/**
	 * Casting fails with ClassCastException on any other message type; fields go out in the same
	 * order read takes them in.
	 */
	@Override
	public void write(Message value, OutputStream out) throws IOException {
		SshFxpClose message = (SshFxpClose) value;
		Uint32Codec.writeValue(message.id, out);
		StringCodec.writeValue(message.handle, out);
	}

}

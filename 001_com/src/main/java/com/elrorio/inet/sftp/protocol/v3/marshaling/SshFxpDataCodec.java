/*
 * Reads and writes a data message as a uint32 request id followed by the payload as a
 * length-prefixed byte string.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpData;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpDataCodec implements DataCodec<Message> {

	@Override
	public Message read(InputStream in) throws IOException {
		int id = Uint32Codec.readValue(in);
		byte[] data = StringCodec.readValue(in);
		return new SshFxpData(id, data);
	}

	/**
	 * Casting fails with ClassCastException for other messages; id then payload, mirroring read.
	 */
	@Override
	public void write(Message value, OutputStream out) throws IOException {
		SshFxpData message = (SshFxpData) value;
		Uint32Codec.writeValue(message.id, out);
		StringCodec.writeValue(message.data, out);
	}

}

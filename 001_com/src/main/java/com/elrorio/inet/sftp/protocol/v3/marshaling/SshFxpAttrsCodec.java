/*
 * Reads and writes an attributes message as a uint32 request id followed by an attribute block
 * handled by FileAttributesCodec.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpAttrs;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpAttrsCodec implements DataCodec<Message> {

	@Override
	public Message read(InputStream in) throws IOException {
		int id = Uint32Codec.readValue(in);
		FileAttributes attributes = FileAttributesCodec.readValue(in);
		return new SshFxpAttrs(id, attributes);
	}

	/**
	 * The cast expects an SshFxpAttrs and throws ClassCastException for any other message; the id
	 * is written before the attributes to match read.
	 */
	@Override
	public void write(Message value, OutputStream out) throws IOException {
		SshFxpAttrs message = (SshFxpAttrs) value;
		Uint32Codec.writeValue(message.id, out);
		FileAttributesCodec.writeValue(message.attributes, out);
	}

}

/*
 * Reads and writes the fields of a check-file-name extended request: a UTF-8 name, a US-ASCII
 * name-list of hash algorithms, two uint64 values and a uint32 block size.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SshFxpExtendedCheckFileNameCodec implements SshFxpExtendedCodec.TypeCodec {

	/**
	 * The id arrives as a parameter, not from the stream, and write emits no id; the stream here
	 * holds only the five fields, read in the order write emits them.
	 */
	@Override
	public SshFxpExtended read(InputStream in, int id) throws IOException {
		String name = StringCodec.readUtf8Value(in);
		List<String> hashAlgorithmList = NameListCodec.readUsAsciiValue(in);
		long startOffset = Uint64Codec.readValue(in);
		long length = Uint64Codec.readValue(in);
		int blockSize = Uint32Codec.readValue(in);
		return new SshFxpExtendedCheckFileName(id, name, hashAlgorithmList, startOffset, length, blockSize);
	}

	/**
	 * Casting fails with ClassCastException for any other extended message; changing this field
	 * order breaks round trips through read.
	 */
	@Override
	public void write(SshFxpExtended value, OutputStream out) throws IOException {
		SshFxpExtendedCheckFileName message = (SshFxpExtendedCheckFileName) value;
		StringCodec.writeUtf8Value(message.name, out);
		NameListCodec.writeUsAsciiValue(message.hashAlgorithmList, out);
		Uint64Codec.writeValue(message.startOffset, out);
		Uint64Codec.writeValue(message.length, out);
		Uint32Codec.writeValue(message.blockSize, out);
	}

}

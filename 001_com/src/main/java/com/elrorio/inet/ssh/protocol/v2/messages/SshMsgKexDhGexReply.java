/*
 * Carries a PublicKey, a BigInteger f and a Signature, and the constructor checks each for null.
 * accept passes the message to the nested Handler. toString prints every field and hex-formats the
 * blob.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.HexFormat;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.math.BigInteger;
import java.security.PublicKey;

public class SshMsgKexDhGexReply extends Message<SshMsgKexDhGexReply.Handler> {

	public final PublicKey hostKey;
	public final BigInteger f;
	public final Signature signature;
	/**
	 * Unlike the other fields, this one is not final and is not set by the constructor, so it
	 * stays null until other code assigns it. toString passes it to HexFormat.formatData whatever
	 * its state.
	 */
	public byte[] hostKeyBlob;

	public SshMsgKexDhGexReply(PublicKey hostKey, BigInteger f, Signature signature) {
		Parameters.assertNotNull(hostKey);
		this.hostKey = hostKey;
		Parameters.assertNotNull(f);
		this.f = f;
		Parameters.assertNotNull(signature);
		this.signature = signature;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class handlerClass() {
		return Handler.class;
	}

	@Override
	public void accept(Handler handler, MessageConnection<Message> connection) {
		handler.handle(this, connection);
	}

	@Override
	public String toString() {
		return "SshMsgKexDhGexReply {" + "hostKey=" + hostKey +
			", f=" + f +
			", signature=" + signature +
			", hostKeyBlob=" + HexFormat.formatData(hostKeyBlob) +
			'}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgKexDhGexReply message, MessageConnection<Message> connection);
	}
}

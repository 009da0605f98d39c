/*
 * Wraps one BigInteger e, checked for null. Its field matches SshMsgKexDhGexInit, but its own
 * nested Handler interface and handlerClass mean a handler for one type does not take the other.
 * accept calls handle with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.math.BigInteger;

public class SshMsgKexDhInit extends Message<SshMsgKexDhInit.Handler> {

	public final BigInteger e;

	public SshMsgKexDhInit(BigInteger e) {
		Parameters.assertNotNull(e);
		this.e = e;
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
		return "SshMsgKexDhInit {e=" + e + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgKexDhInit message, MessageConnection<Message> connection);
	}
}

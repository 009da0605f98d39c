/*
 * Wraps a single BigInteger e, checked for null and stored without further validation. accept
 * passes it to the nested Handler's handle method, and toString prints e in decimal. Its field
 * matches SshMsgKexDhInit, but it has its own Handler type.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.math.BigInteger;

public class SshMsgKexDhGexInit extends Message<SshMsgKexDhGexInit.Handler> {

	public final BigInteger e;

	public SshMsgKexDhGexInit(BigInteger e) {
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
		return "SshMsgKexDhGexInit {e=" + e + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgKexDhGexInit message, MessageConnection<Message> connection);
	}
}

/*
 * Holds two BigInteger fields, p and g, each checked for null and otherwise stored as given. No
 * arithmetic or range check is done on them here. accept passes the message to the nested Handler,
 * and toString prints both in decimal.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.math.BigInteger;

public class SshMsgKexDhGexGroup extends Message<SshMsgKexDhGexGroup.Handler> {

	public final BigInteger p;
	public final BigInteger g;

	public SshMsgKexDhGexGroup(BigInteger p, BigInteger g) {
		Parameters.assertNotNull(p);
		this.p = p;
		Parameters.assertNotNull(g);
		this.g = g;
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
		return "SshMsgKexDhGexGroup {p=" + p + ", g=" + g + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgKexDhGexGroup message, MessageConnection<Message> connection);
	}
}

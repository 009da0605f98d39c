/*
 * Holds a single int n, stored without checks, with a Handler type separate from
 * SshMsgKexDhGexRequest's. accept passes it to that Handler's handle method, and toString prints
 * n.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgKexDhGexRequestOld extends Message<SshMsgKexDhGexRequestOld.Handler> {

	public final int n;

	public SshMsgKexDhGexRequestOld(int n) {
		this.n = n;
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
		return "SshMsgKexDhGexRequestOld {n=" + n + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgKexDhGexRequestOld message, MessageConnection<Message> connection);
	}
}

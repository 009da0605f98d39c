/*
 * Holds three ints, min, n and max, stored without checks. Nothing here enforces an order between
 * them. accept passes the message to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgKexDhGexRequest extends Message<SshMsgKexDhGexRequest.Handler> {

	public final int min;
	public final int n;
	public final int max;

	/**
	 * The argument order is min, n, max. All three are ints, so swapping them still compiles.
	 */
	public SshMsgKexDhGexRequest(int min, int n, int max) {
		this.min = min;
		this.n = n;
		this.max = max;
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
		return "SshMsgKeyDhGexRequest {min=" + min + ", n=" + n + ", max=" + max + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgKexDhGexRequest message, MessageConnection<Message> connection);
	}
}

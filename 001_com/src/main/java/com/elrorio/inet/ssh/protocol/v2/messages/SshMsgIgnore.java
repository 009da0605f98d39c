/*
 * Wraps an arbitrary byte payload. The array must be non-null and may be empty. accept passes the
 * message to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgIgnore extends Message<SshMsgIgnore.Handler> {

	public final byte[] data;

	public SshMsgIgnore(byte[] data) {
		Parameters.assertNotNull(data);
		this.data = data;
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
		// Prints only the payload length, never the bytes, whereas the Unknown request messages
		// hex-format their data.
		return "SshMsgIgnore {data.length=" + data.length + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgIgnore message, MessageConnection<Message> connection);
	}
}

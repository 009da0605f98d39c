/*
 * Holds a shell request for a channel, carrying only the recipient channel and the wantReply flag
 * kept by SshMsgChannelRequest. accept passes it to the handle method of the nested Handler, and
 * handlerClass returns that Handler type.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestShell extends SshMsgChannelRequest<SshMsgChannelRequestShell.Handler> {

	public SshMsgChannelRequestShell(int recipientChannel, boolean wantReply) {
		super(recipientChannel, wantReply);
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
		return "SshMsgChannelRequestShell {" +
			"recipientChannel=" + recipientChannel +
			", wantReply=" + wantReply +
			'}';
	}

	/**
	 * The connection is given to handle alongside the message.
	 */
	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelRequestShell message, MessageConnection<Message> connection);
	}
}

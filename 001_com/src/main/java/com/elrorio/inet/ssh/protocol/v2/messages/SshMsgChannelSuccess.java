/*
 * Acknowledges success for one channel and carries only the recipient channel number. It extends
 * Message directly rather than the channel request classes, so it has no wantReply. accept passes
 * it and the connection to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelSuccess extends Message<SshMsgChannelSuccess.Handler> {

	/**
	 * Stored without checks, so any int, including a negative one, is accepted.
	 */
	public final int recipientChannel;

	public SshMsgChannelSuccess(int recipientChannel) {
		this.recipientChannel = recipientChannel;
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
		return "SshMsgChannelSuccess {recipientChannel=" + recipientChannel + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelSuccess message, MessageConnection<Message> connection);
	}
}

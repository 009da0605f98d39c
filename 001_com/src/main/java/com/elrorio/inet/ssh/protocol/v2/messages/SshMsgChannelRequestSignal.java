/*
 * Holds the name of a signal for a channel. The constructor always passes false as wantReply to
 * the superclass, so toString always prints wantReply=false. signalName is checked with
 * Parameters.assertNotNull, and accept passes the message to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestSignal extends SshMsgChannelRequest<SshMsgChannelRequestSignal.Handler> {

	public final String signalName;

	/**
	 * There is no wantReply parameter, so a caller cannot ask for a reply through this
	 * constructor.
	 */
	public SshMsgChannelRequestSignal(int recipientChannel, String signalName) {
		super(recipientChannel, false);
		Parameters.assertNotNull(signalName);
		this.signalName = signalName;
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
		return "SshMsgChannelRequestSignal {" +
			"recipientChannel=" + recipientChannel +
			", wantReply=" + wantReply +
			", signalName='" + signalName + '\'' +
			'}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelRequestSignal message, MessageConnection<Message> connection);
	}
}

/*
 * Asks for a named subsystem on a channel and passes the caller's wantReply flag through to
 * SshMsgChannelRequest. The name must not be null. accept gives the message and the connection to
 * the nested Handler's handle method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestSubsystem extends SshMsgChannelRequest<SshMsgChannelRequestSubsystem.Handler> {

	/**
	 * Stored exactly as given, with no trimming and no emptiness check.
	 */
	public final String subsystemName;

	public SshMsgChannelRequestSubsystem(int recipientChannel, boolean wantReply, String subsystemName) {
		super(recipientChannel, wantReply);
		Parameters.assertNotNull(subsystemName);
		this.subsystemName = subsystemName;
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
		return "SshMsgChannelRequestSubsystem {" +
			"recipientChannel=" + recipientChannel +
			", wantReply=" + wantReply +
			", subsystemName='" + subsystemName + '\'' +
			'}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelRequestSubsystem message, MessageConnection<Message> connection);
	}
}

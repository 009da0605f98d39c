/*
 * Adds a byte count to a channel's window. The count is a long, and the constructor requires it to
 * be at least zero. accept passes the message to the nested Handler's handle method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelWindowAdjust extends Message<SshMsgChannelWindowAdjust.Handler> {

	public final int recipientChannel;
	public final long bytesToAdd;

	public SshMsgChannelWindowAdjust(int recipientChannel, long bytesToAdd) {
		this.recipientChannel = recipientChannel;

		// Zero passes, and -1 fails with "Bad bytes to add value.". No upper limit is checked, so
		// a value above the int range is kept as given.
		Parameters.assertGreaterOrEqual(bytesToAdd, 0L, "Bad bytes to add value.");
		this.bytesToAdd = bytesToAdd;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class handlerClass() {
		return Handler.class;
	}

	@Override
	public void accept(SshMsgChannelWindowAdjust.Handler handler, MessageConnection<Message> connection) {
		handler.handle(this, connection);
	}

	@Override
	public String toString() {
		return "SshMsgChannelWindowAdjust {recipientChannel=" + recipientChannel + ", bytesToAdd=" + bytesToAdd + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelWindowAdjust message, MessageConnection<Message> connection);
	}
}

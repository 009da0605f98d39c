/*
 * Reports new terminal dimensions for a channel, in characters and rows and in pixels. The
 * constructor always sets wantReply to false in the superclass and stores the four sizes without
 * checks. accept passes the message to the nested Handler's handle method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestWindowChange extends SshMsgChannelRequest<SshMsgChannelRequestWindowChange.Handler> {

	/**
	 * These four fields match SshMsgChannelRequestPtyReq's size fields one for one, in the same
	 * order.
	 */
	public final int terminalCharactersWidth;
	public final int terminalRowsHeight;
	public final int terminalPixelsWidth;
	public final int terminalPixelsHeight;

	/**
	 * The arguments run width in characters, height in rows, width in pixels, height in pixels.
	 * Swapping two int arguments still compiles, so callers must keep this order.
	 */
	public SshMsgChannelRequestWindowChange(int recipientChannel, int terminalCharactersWidth, int terminalRowsHeight, int terminalPixelsWidth, int terminalPixelsHeight) {
		super(recipientChannel, false);
		this.terminalCharactersWidth = terminalCharactersWidth;
		this.terminalRowsHeight = terminalRowsHeight;
		this.terminalPixelsWidth = terminalPixelsWidth;
		this.terminalPixelsHeight = terminalPixelsHeight;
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
		return "SshMsgChannelRequestWindowChange {" +
			"recipientChannel=" + recipientChannel +
			", wantReply=" + wantReply +
			", terminalCharactersWidth=" + terminalCharactersWidth +
			", terminalRowsHeight=" + terminalRowsHeight +
			", terminalPixelsWidth=" + terminalPixelsWidth +
			", terminalPixelsHeight=" + terminalPixelsHeight +
			'}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelRequestWindowChange message, MessageConnection<Message> connection);
	}
}

/*
 * Holds one channel's pseudo-terminal request: a terminal type string, the terminal size in
 * characters and rows and in pixels, and a list of TerminalMode entries. The constructor checks
 * the string and the list with Parameters.assertNotNull and stores every other value as given.
 * handlerClass returns the nested Handler interface, and accept passes this message and the
 * connection to that handler's handle method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.List;

public class SshMsgChannelRequestPtyReq extends SshMsgChannelRequest<SshMsgChannelRequestPtyReq.Handler> {

	public final String terminalEnvironmentVariable;

	public final int terminalCharactersWidth;
	public final int terminalRowsHeight;
	public final int terminalPixelsWidth;
	public final int terminalPixelsHeight;

	/**
	 * The constructor stores the caller's list reference itself. An empty list passes the null
	 * check.
	 */
	public final List<TerminalMode> terminalModes;

	/**
	 * None of the four sizes is range-checked, so zero or negative values are stored unchanged.
	 */
	public SshMsgChannelRequestPtyReq(int recipientChannel, boolean wantReply, String terminalEnvironmentVariable, int terminalCharactersWidth, int terminalRowsHeight, int terminalPixelsWidth, int terminalPixelsHeight, List<TerminalMode> terminalModes) {
		super(recipientChannel, wantReply);
		Parameters.assertNotNull(terminalEnvironmentVariable);
		this.terminalEnvironmentVariable = terminalEnvironmentVariable;
		this.terminalCharactersWidth = terminalCharactersWidth;
		this.terminalRowsHeight = terminalRowsHeight;
		this.terminalPixelsWidth = terminalPixelsWidth;
		this.terminalPixelsHeight = terminalPixelsHeight;
		Parameters.assertNotNull(terminalModes);
		this.terminalModes = terminalModes;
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
		return "SshMsgChannelRequestPtyReq {" +
			"recipientChannel=" + recipientChannel +
			", wantReply=" + wantReply +
			", terminalEnvironmentVariable='" + terminalEnvironmentVariable + '\'' +
			", terminalCharactersWidth=" + terminalCharactersWidth +
			", terminalRowsHeight=" + terminalRowsHeight +
			", terminalPixelsWidth=" + terminalPixelsWidth +
			", terminalPixelsHeight=" + terminalPixelsHeight +
			", terminalModes=" + terminalModes +
			'}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelRequestPtyReq message, MessageConnection<Message> connection);
	}
}

/*
 * Carries debug text, a language tag and an alwaysDisplay flag. Both strings must be non-null,
 * while the flag can take either value. accept passes the message and the connection to the nested
 * Handler, and toString quotes both strings.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgDebug extends Message<SshMsgDebug.Handler> {

	public final boolean alwaysDisplay;
	public final String message;
	public final String languageTag;

	/**
	 * Only null is checked, so an empty string is accepted for either text.
	 */
	public SshMsgDebug(boolean alwaysDisplay, String message, String languageTag) {
		this.alwaysDisplay = alwaysDisplay;
		Parameters.assertNotNull(message);
		this.message = message;
		Parameters.assertNotNull(languageTag);
		this.languageTag = languageTag;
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
		return "SshMsgDebug {alwaysDisplay=" + alwaysDisplay + ", message='" + message + '\'' + ", languageTag='" + languageTag + '\'' + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgDebug message, MessageConnection<Message> connection);
	}
}

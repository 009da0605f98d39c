/*
 * Announces a disconnect with a numeric reason code, a description and a language tag. One
 * constructor takes the raw code; the other takes a DisconnectReason and forwards its code field,
 * so both store the same int. accept passes the message to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgDisconnect extends Message<SshMsgDisconnect.Handler> {

	/**
	 * Any int is accepted here, including codes that match no DisconnectReason.
	 */
	public final int reasonCode;
	public final String description;
	public final String languageTag;

	public SshMsgDisconnect(int reasonCode, String description, String languageTag) {
		this.reasonCode = reasonCode;
		Parameters.assertNotNull(description);
		this.description = description;
		Parameters.assertNotNull(languageTag);
		this.languageTag = languageTag;
	}

	/**
	 * reason.code is read before delegating, so a null reason throws NullPointerException before
	 * the non-null checks on the strings run.
	 */
	public SshMsgDisconnect(DisconnectReason reason, String description, String languageTag) {
		this(reason.code, description, languageTag);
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
		return "SshMsgDisconnect {reasonCode=" + reasonCode + ", description='" + description + '\'' + ", languageTag='" + languageTag + '\'' + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgDisconnect message, MessageConnection<Message> connection);
	}
}

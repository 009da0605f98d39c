/*
 * Carries a message as its raw type number, request id and undecoded payload bytes, and routes it
 * to an UnknownMessage.Handler through accept.
 */
package com.elrorio.inet.sftp.protocol.messages;

import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class UnknownMessage extends Message<UnknownMessage.Handler> {

	public final int messageType;
	public final int id;
	public final byte[] data;

	/**
	 * The data array is passed to Parameters.assertNotNull and then stored as given, not copied,
	 * so later changes by the caller show through this message.
	 */
	public UnknownMessage(int messageType, int id, byte[] data) {
		this.messageType = messageType;
		this.id = id;
		Parameters.assertNotNull(data);
		this.data = data;
	}

	/**
	 * Calls back the handler's overload for this class, so the handler needs no type check on the
	 * message.
	 */
	@Override
	public void accept(Handler handler, MessageConnection<Message> connection) {
		handler.handle(this, connection);
	}

	@Override
	public String toString() {
		return "UnknownMessage {" +
			"messageType=" + messageType +
			", id=" + id +
			", data=" + Arrays.toString(data) +
			'}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(UnknownMessage message, MessageConnection<Message> connection);

	}

}

/*
 * Catch-all for a channel request: its type string is kept as text and its payload stays as raw
 * bytes. Both must be non-null. toString renders the payload with HexFormat.formatData, and accept
 * passes the message to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.HexFormat;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestUnknown extends SshMsgChannelRequest<SshMsgChannelRequestUnknown.Handler> {

	public final String requestType;
	/**
	 * The constructor keeps the caller's array reference, so later writes to that array show up in
	 * this message and in its toString.
	 */
	public final byte[] data;

	/**
	 * The parameter order differs from the other request constructors here: requestType comes
	 * before wantReply.
	 */
	public SshMsgChannelRequestUnknown(int recipientChannel, String requestType, boolean wantReply, byte[] data) {
		super(recipientChannel, wantReply);
		Parameters.assertNotNull(requestType);
		this.requestType = requestType;
		Parameters.assertNotNull(data);
		this.data = data;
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
		return "SshMsgChannelRequestUnknown {" +
			"recipientChannel=" + recipientChannel +
			", requestType='" + requestType + '\'' +
			", wantReply=" + wantReply +
			", data=" + HexFormat.formatData(data) +
			'}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgChannelRequestUnknown message, MessageConnection<Message> connection);
	}
}

/*
 * Catch-all global request: its name is kept as text and its payload as raw bytes, with wantReply
 * held by SshMsgGlobalRequest. Name and data must be non-null. toString hex-formats the data
 * through HexFormat.formatData, and accept passes the message to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.HexFormat;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgGlobalRequestUnknown extends SshMsgGlobalRequest<SshMsgGlobalRequestUnknown.Handler> {

	public final String requestName;
	public final byte[] data;

	/**
	 * There is no channel number here, unlike SshMsgChannelRequestUnknown, because the superclass
	 * constructor takes only wantReply.
	 */
	public SshMsgGlobalRequestUnknown(String requestName, boolean wantReply, byte[] data) {
		super(wantReply);
		Parameters.assertNotNull(requestName);
		this.requestName = requestName;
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
		return "SshMsgGlobalRequestUnknown {requestName='" + requestName + '\'' + ", wantReply=" + wantReply + ", " + "data=" + HexFormat.formatData(data) + '}';
	}

	public interface Handler extends Message.HandlerBase {

		void handle(SshMsgGlobalRequestUnknown message, MessageConnection<Message> connection);
	}
}

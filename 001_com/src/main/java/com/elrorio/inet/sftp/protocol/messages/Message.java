/*
 * Base type for messages that hand themselves to a handler type chosen by each subclass.
 */
package com.elrorio.inet.sftp.protocol.messages;

import com.elrorio.util.net.connection.MessageConnection;

public abstract class Message<H extends Message.HandlerBase> {

	public abstract void accept(H handler, MessageConnection<Message> connection);

	public interface HandlerBase {
	}

}

/*
 * Server side of the transport layer: start receives the listener, message connection and both
 * identification strings, onMessage feeds it messages, and Listener.onClosed reports closing.
 */
package com.elrorio.inet.ssh.protocol.transport;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageCodecConnection;

public interface TransportServer {

    void start(Listener listener, MessageCodecConnection<Message> connection, IdentificationString serverVersion, IdentificationString clientVersion);

    void onMessage(Message message);

    void close();

    interface Listener {
        void onClosed(TransportServer server, MessageCodecConnection<Message> connection);
    }
}

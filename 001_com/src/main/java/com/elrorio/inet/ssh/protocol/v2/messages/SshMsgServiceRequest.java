/*
 * Carries the name of a requested service, passed to assertNotNull in the constructor. It can be
 * built from a plain string or from a ServiceType, whose name field supplies the string, and
 * accept hands it with the connection to the nested Handler that handlerClass names.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgServiceRequest extends Message<SshMsgServiceRequest.Handler> {

    public final String serviceName;

    public SshMsgServiceRequest(String serviceName) {
        assertNotNull(serviceName);
        this.serviceName = serviceName;
    }

    /**
     * Delegates to the String constructor; a null serviceType throws NullPointerException when its
     * name is read, before assertNotNull runs.
     */
    public SshMsgServiceRequest(ServiceType serviceType) {
        this(serviceType.name);
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshMsgServiceRequest {" +
                "serviceName='" + serviceName + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgServiceRequest msg, MessageConnection<Message> connection);

    }

}

/*
 * Carries the name of an accepted service, passed to assertNotNull in the constructor. It can be
 * built from a plain string or from a ServiceType, whose name field supplies the string, and
 * accept sends it with the connection to the nested Handler that handlerClass names.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgServiceAccept extends Message<SshMsgServiceAccept.Handler> {

    public final String serviceName;

    public SshMsgServiceAccept(String serviceName) {
        assertNotNull(serviceName);
        this.serviceName = serviceName;
    }

    /**
     * Delegates to the String constructor, so the null check applies to serviceType.name; a null
     * serviceType throws NullPointerException on the field read before that check runs.
     */
    public SshMsgServiceAccept(ServiceType serviceType) {
        this(serviceType.name);
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection connection) {
        handler.handle(this, connection);

    }

    @Override
    public String toString() {
        return "SshMsgServiceAccept {" +
                "serviceName='" + serviceName + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgServiceAccept msg, MessageConnection connection);

    }

}

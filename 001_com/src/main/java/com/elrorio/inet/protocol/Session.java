/*
 * An event context bound to a replaceable Connection that can be closed and that also handles
 * CloseSessionsEvent.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.event.EventContext;

public interface Session extends EventContext, CloseSessionsEvent.Handler {

    Connection getConnection();

    void setConnection(Connection connection);

    void close();

    boolean isClosed();
}

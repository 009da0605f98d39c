/*
 * Commands dispatch themselves to a handler of type H, passing along the connection they act on.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.net.connection.SyncRawConnection;

public abstract class Command<H extends Command.HandlerBase> {

    public abstract void accept(H handler, SyncRawConnection connection);

    protected interface HandlerBase {
    }

}

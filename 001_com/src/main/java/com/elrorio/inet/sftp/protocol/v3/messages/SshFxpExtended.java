/*
 * Abstract base for SFTP v3 extended messages; each subclass adds its extension's fields and
 * handler type.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

public abstract class SshFxpExtended<H extends Message.HandlerBase> extends Message<H> {

    /**
     * Request id, which the server repeats in its reply to match it.
     */
    public final int id;

    public SshFxpExtended(final int id) {
        this.id = id;
    }
}

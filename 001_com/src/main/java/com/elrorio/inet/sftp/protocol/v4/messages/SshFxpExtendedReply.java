package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * A common representation of extension-specific protocol messages.
 */
public abstract class SshFxpExtendedReply<H extends Message.HandlerBase> extends Message<H> {

    /**
     * The id of the extended request this reply answers. It is shared by every reply subclass.
     */
    public final int id;

    public SshFxpExtendedReply(int id) {
        this.id = id;
    }
}

/*
 * Base for channel-open messages, holding the sender's channel number, initial window size and
 * maximum packet size. The constructor validates the two sizes, so every subclass gets the same
 * checks before its own fields are set. Subclasses supply the handler type and dispatch.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;

public abstract class SshMsgChannelOpen<H extends Message.HandlerBase> extends Message<H> {

    public final int senderChannel;
    public final long initialWindowSize;
    public final int maxPacketSize;


    /**
     * A window of 0 passes but -1 throws; maxPacketSize must be at least 1, compared as a long.
     * The window is a long, so it can hold values above Integer.MAX_VALUE.
     */
    protected SshMsgChannelOpen(int senderChannel, long initialWindowSize, int maxPacketSize) {
        this.senderChannel = senderChannel;

        Parameters.assertGreaterOrEqual(initialWindowSize, 0L, "Bad initial window size.");
        this.initialWindowSize = initialWindowSize;

        Parameters.assertGreater(maxPacketSize, 0L, "Bad max packet size.");
        this.maxPacketSize = maxPacketSize;
    }

}

/*
 * Static codec tables for SOCKS4: one entry decodes command requests by command code, and the
 * other handles command responses; init installs both tables on a given MessageCodec.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v4.messages.BindRequest;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandRequest;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.ConnectRequest;

/**
 * Codec set of the SOCKS4 protocol.
 */
public class Messages {

    /**
     * Command codes of SOCKS4: 1 is CONNECT, 2 is BIND.
     */
    public static final CommandRequestCodec.Entry[] COMMAND_ENTRIES = {
            new CommandRequestCodec.Entry(1, ConnectRequest.class, new ConnectRequestCodec()),
            new CommandRequestCodec.Entry(2, BindRequest.class, new BindRequestCodec()),
    };

    /**
     * The CommandRequest entry delegates to a CommandRequestCodec built from COMMAND_ENTRIES, and
     * the trailing classes list the concrete request types it covers, ConnectRequest and
     * BindRequest.
     */
    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(CommandRequest.class, new CommandRequestCodec(COMMAND_ENTRIES), ConnectRequest.class, BindRequest.class),
            new MessageCodec.Entry(CommandResponse.class, new CommandResponseCodec(), CommandResponse.class),
    };

    /**
     * Registers these entries on codec and returns it.
     */
    public static MessageCodec init(MessageCodec codec) {
        return codec.set(ENTRIES);
    }

    /**
     * Only the static members are used, so instances are never made.
     */
    private Messages() {
    }
}

/*
 * Static codec tables for SOCKS5: method negotiation, RFC 1929 password sub-negotiation, and
 * command request and response. Command requests go through a CommandRequestCodec that picks a
 * sub-codec by command code from COMMAND_ENTRIES, and init installs all six entries on a given
 * MessageCodec.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.AssociateUdpRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.BindRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandType;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationResponse;

/**
 * Codec set of the SOCKS5 protocol (RFC 1928 and RFC 1929).
 */
public class Messages {

    /**
     * Codes are taken from CommandType rather than written as literals as in the SOCKS4 table;
     * each of CONNECT, BIND and UDP ASSOCIATE gets its own request class and codec.
     */
    public static final CommandRequestCodec.Entry[] COMMAND_ENTRIES = {
            new CommandRequestCodec.Entry(CommandType.CONNECT.code, ConnectRequest.class, new ConnectRequestCodec()),
            new CommandRequestCodec.Entry(CommandType.BIND.code, BindRequest.class, new BindRequestCodec()),
            new CommandRequestCodec.Entry(CommandType.UDP_ASSOCIATE.code, AssociateUdpRequest.class, new AssociateUdpRequestCodec()),
    };

    /**
     * Listed in the order of an exchange: method request and response, then the optional password
     * request and response, then the command request and response. The CommandRequest entry covers
     * the three concrete classes that COMMAND_ENTRIES maps.
     */
    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(AuthenticationMethodRequest.class, new AuthenticationMethodRequestCodec(), AuthenticationMethodRequest.class),
            new MessageCodec.Entry(AuthenticationMethodResponse.class, new AuthenticationMethodResponseCodec(), AuthenticationMethodResponse.class),
            new MessageCodec.Entry(PasswordAuthenticationRequest.class, new PasswordAuthenticationRequestCodec(), PasswordAuthenticationRequest.class),
            new MessageCodec.Entry(PasswordAuthenticationResponse.class, new PasswordAuthenticationResponseCodec(), PasswordAuthenticationResponse.class),
            new MessageCodec.Entry(CommandRequest.class, new CommandRequestCodec(COMMAND_ENTRIES), ConnectRequest.class, BindRequest.class, AssociateUdpRequest.class),
            new MessageCodec.Entry(CommandResponse.class, new CommandResponseCodec(), CommandResponse.class),
    };

    /**
     * Registers these entries on codec and returns it.
     */
    public static MessageCodec init(MessageCodec codec) {
        // The entries are the shared static array, so every codec initialised here uses the same
        // codec instances.
        return codec.set(ENTRIES);
    }

    /**
     * Only the static members are used, so instances are never made.
     */
    private Messages() {
    }
}

package com.elrorio.inet.proxy.http.protocol.marshaling;

/**
 * Codec set of the HTTP proxy protocol.
 */
public class Messages {

    /**
     * The client's side: writes CONNECT requests and reads the proxy's responses.
     */
    public static MessageCodec client() {
        return new MessageCodec(new ConnectResponseCodec(), new ConnectRequestCodec());
    }

    private Messages() {
    }
}

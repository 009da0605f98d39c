package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import java.util.List;

/**
 * Names the key exchange methods on offer, in order of preference, and gives the one negotiated.
 */
public interface ClientKeyExchangeFactory {

    List<String> keyExchanges();

    /**
     * An unknown name throws IllegalArgumentException.
     */
    ClientKeyExchange keyExchangeFor(String name);
}

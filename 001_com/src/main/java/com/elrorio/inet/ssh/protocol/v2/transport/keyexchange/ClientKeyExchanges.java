package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

/**
 * The key exchange methods the client supports: Diffie-Hellman group exchange with SHA-256 and
 * with SHA-1. The host key signature is always verified.
 */
public class ClientKeyExchanges {

    public static final String DH_GROUP_EXCHANGE_SHA256 = "diffie-hellman-group-exchange-sha256";
    public static final String DH_GROUP_EXCHANGE_SHA1 = "diffie-hellman-group-exchange-sha1";

    public static ComponentClientKeyExchangeFactory initAll(ComponentClientKeyExchangeFactory factory) {
        return factory.set(
            new ComponentClientKeyExchangeFactory.Entry(DH_GROUP_EXCHANGE_SHA256, DiffieHellmanGroupClientKeyExchange.defaultExchange("SHA256", true)),
            new ComponentClientKeyExchangeFactory.Entry(DH_GROUP_EXCHANGE_SHA1, DiffieHellmanGroupClientKeyExchange.defaultExchange("SHA1", true)));
    }

    public static ComponentClientKeyExchangeFactory initAllClient(ComponentClientKeyExchangeFactory factory) {
        return initAll(factory);
    }

    private ClientKeyExchanges() {
    }
}

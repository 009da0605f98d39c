package com.elrorio.inet.util;

/**
 * Tunnel through a SOCKS5 proxy.
 */
public class ProxySOCKS5 extends AbstractProxy {

    public ProxySOCKS5(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort, com.elrorio.inet.proxy.Proxy.DEFAULT_SOCKS5);
    }
}

package com.elrorio.inet.util;

/**
 * Tunnel through an HTTP proxy with the CONNECT method.
 */
public class ProxyHTTP extends AbstractProxy {

    public ProxyHTTP(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort, com.elrorio.inet.proxy.Proxy.DEFAULT_HTTP);
    }
}

/*
 * Holds one shared service per proxy kind, all logging to the same named logger. serviceFor maps a
 * type name, ignoring case, to one of them. Any other name, including null, yields
 * ProxyService.NULL.
 */
package com.elrorio.inet.proxy;

import java.util.logging.Logger;

public class Proxy {

    private Proxy() {}

    public static final ProxyService DEFAULT_HTTP   = new HttpProxyService(Logger.getLogger("com.elrorio.inet.proxy"));
    public static final ProxyService DEFAULT_SOCKS4 = new Socks4ProxyService(Logger.getLogger("com.elrorio.inet.proxy"));
    public static final ProxyService DEFAULT_SOCKS5 = new Socks5ProxyService(Logger.getLogger("com.elrorio.inet.proxy"));

    public static ProxyService serviceFor(String name) {
        if ("HTTP".equalsIgnoreCase(name))   return DEFAULT_HTTP;
        if ("SOCKS4".equalsIgnoreCase(name)) return DEFAULT_SOCKS4;
        if ("SOCKS5".equalsIgnoreCase(name)) return DEFAULT_SOCKS5;

        return ProxyService.NULL;
    }
}

/*
 * Empty common supertype of every SOCKS5 message class in this package.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

public abstract class Message {}

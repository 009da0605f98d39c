/*
 * Empty common supertype of the version 4 request and response classes.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.messages;

public abstract class Message {
}

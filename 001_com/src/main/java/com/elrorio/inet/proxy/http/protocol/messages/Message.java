package com.elrorio.inet.proxy.http.protocol.messages;

/**
 * Base class of HTTP proxy protocol messages.
 */
public abstract class Message {
}

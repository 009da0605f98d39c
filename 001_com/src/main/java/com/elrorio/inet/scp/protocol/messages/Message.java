/*
 * Empty abstract supertype of the directory, file, time and OK message classes.
 */
package com.elrorio.inet.scp.protocol.messages;

public abstract class Message {
}

package com.elrorio.inet.ssh.protocol.v2.messages;

/**
 * A host key or user key signature as carried in SSH messages; the subclass tells the key type.
 */
public abstract class Signature {
}

/*
 * Pairs each subsystem constant with its string name, here only SFTP as "sftp".
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

public enum SubsystemType {
    SFTP("sftp");

    public final String name;

    SubsystemType(String name) {
        this.name = name;
    }
}

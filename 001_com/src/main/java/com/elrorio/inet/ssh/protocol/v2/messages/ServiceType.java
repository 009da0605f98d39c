/*
 * Pairs each service constant with the string in its name field, such as "ssh-userauth".
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

public enum ServiceType {

    USERAUTH("ssh-userauth"),
    CONNECTION("ssh-connection");

    public final String name;

    ServiceType(String name) {
        this.name = name;
    }

}

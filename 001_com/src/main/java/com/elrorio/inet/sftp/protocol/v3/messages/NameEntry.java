/*
 * Pairs one file name with its long display form and its attributes, as one entry of an SshFxpName
 * reply.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.util.Parameters;

/**
 * The class encapsulates a single entry in reply to SSH_FXP_READDIR command.
 */
public class NameEntry {

    public final String         filename;
    public final String         longName;
    public final FileAttributes attributes;

    /**
     * All three arguments are asserted non-null before assignment; an empty string still passes.
     */
    public NameEntry(String filename, String longName, FileAttributes attributes) {
        Parameters.assertNotNull(filename);
        this.filename = filename;
        Parameters.assertNotNull(longName);
        this.longName = longName;
        Parameters.assertNotNull(attributes);
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "NameEntry {" +
                "filename='" + filename + '\'' +
                ", longName='" + longName + '\'' +
                ", attributes=" + attributes +
                '}';
    }
}

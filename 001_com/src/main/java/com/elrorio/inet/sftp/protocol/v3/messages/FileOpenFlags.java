/*
 * Holds the six open-mode booleans of an open request as immutable fields, filled by SshFxpOpen's
 * factories or by a caller. Nothing here checks the combination, so for example truncate together
 * with append is accepted as given.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

/**
 * The implementation represents the protocol specific open file flags.
 */
public class FileOpenFlags {

    public final boolean read;
    public final boolean write;
    public final boolean append;
    public final boolean create;
    public final boolean truncate;
    public final boolean exclusively;

    public FileOpenFlags(boolean read, boolean write, boolean append, boolean create, boolean truncate, boolean exclusively) {
        this.read = read;
        this.write = write;
        this.append = append;
        this.create = create;
        this.truncate = truncate;
        this.exclusively = exclusively;
    }

    @Override
    public String toString() {
        return "FileOpenFlags {" +
                "read=" + read +
                ", write=" + write +
                ", append=" + append +
                ", create=" + create +
                ", truncate=" + truncate +
                ", exclusively=" + exclusively +
                '}';
    }
}

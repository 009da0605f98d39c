/*
 * Immutable set of seven open-mode booleans, from read and write through text, passed around as
 * one value.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

public class FileOpenFlags {

    public final boolean read;
    public final boolean write;
    public final boolean append;
    public final boolean create;
    public final boolean truncate;
    public final boolean exclusively;
    public final boolean text;

    /**
     * The booleans are positional, so keep the argument order read, write, append, create,
     * truncate, exclusively, text; swapped arguments still compile.
     */
    public FileOpenFlags(
            boolean read,
            boolean write,
            boolean append,
            boolean create,
            boolean truncate,
            boolean exclusively,
            boolean text
    ) {
        this.read = read;
        this.write = write;
        this.append = append;
        this.create = create;
        this.truncate = truncate;
        this.exclusively = exclusively;
        this.text = text;
    }

    public String toString() {
        return "FileOpenFlags {read=" + read + ", write=" + write + ", append=" + append + ", create=" + create + ", truncate=" + truncate + ", exclusively=" + exclusively + ", text=" + text + '}';
    }
}

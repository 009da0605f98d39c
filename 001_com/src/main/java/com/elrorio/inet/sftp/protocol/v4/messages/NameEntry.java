/*
 * Pairs a file name with its attributes as one entry; both are required to be non-null.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.util.Parameters;

public class NameEntry {

    public final String filename;
    public final FileAttributes attributes;

    public NameEntry(String filename, FileAttributes attributes) {
        Parameters.assertNotNull(filename);
        this.filename = filename;
        Parameters.assertNotNull(attributes);
        this.attributes = attributes;
    }

    /**
     * Quotes the file name and nests the full FileAttributes text.
     */
    public String toString() {
        return new StringBuilder()
                .append("NameEntry {filename='").append(filename).append('\'')
                .append(", attributes=").append(attributes)
                .append('}')
                .toString();
    }
}

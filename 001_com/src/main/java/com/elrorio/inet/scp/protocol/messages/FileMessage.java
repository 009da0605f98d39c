/*
 * Immutable message holding a file name, a length and a mode string. The constructor rejects a
 * null name or mode and any length below zero. toString prints all three values.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Parameters;

public class FileMessage extends Message {

    public final String fileName;
    public final long fileLength;
    public final String fileMode;

    public FileMessage(String fileName, long fileLength, String fileMode) {
        Parameters.assertNotNull(fileName);
        this.fileName = fileName;
        // Zero passes this check, so an empty file is accepted; a length of -1 fails with the text
        // "Bad file length value."
        Parameters.assertGreaterOrEqual(fileLength, 0L, "Bad file length value.");
        this.fileLength = fileLength;
        Parameters.assertNotNull(fileMode);
        this.fileMode = fileMode;
    }

    @Override
    public String toString() {
        return "FileMessage {" +
                "fileName='" + fileName + '\'' +
                ", fileLength=" + fileLength +
                ", fileMode='" + fileMode + '\'' +
                '}';
    }
}

/*
 * Immutable message holding a directory name and a mode string. The constructor rejects a null for
 * either argument, and the mode is kept as the unparsed string it was given. toString prints both
 * values quoted inside braces.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Parameters;

public class DirectoryMessage extends Message {

    public final String directoryName;
    public final String directoryMode;

    public DirectoryMessage(String directoryName, String directoryMode) {
        Parameters.assertNotNull(directoryName);
        this.directoryName = directoryName;
        Parameters.assertNotNull(directoryMode);
        this.directoryMode = directoryMode;
    }

    @Override
    public String toString() {
        return "DirectoryMessage {" +
                "directoryName='" + directoryName + '\'' +
                ", directoryMode='" + directoryMode + '\'' +
                '}';
    }
}

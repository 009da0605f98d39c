/*
 * Holds the parts of an SSH identification exchange (optional banner, protocol version, software
 * version, comments) and checks at construction that each can be written without ambiguity. The
 * two factories fix the protocol version at 2.0, and only the server form carries a banner. The
 * accept method hands the instance to an IdentificationString.Handler.
 */
package com.elrorio.inet.ssh.protocol.messages;

import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class IdentificationString extends Message<IdentificationString.Handler> {

    public final String banner;
    public final String protocolVersion;
    public final String softwareVersion;
    public final String comments;

    public byte[] rawData;

    public static IdentificationString serverVersion20(String banner, String softwareVersion, String comments) {
        return new IdentificationString(banner, "2.0", softwareVersion, comments);
    }

    public static IdentificationString clientVersion20(String softwareVersion, String comments) {
        return new IdentificationString(null, "2.0", softwareVersion, comments);
    }
    
    public IdentificationString(String banner, String protocolVersion, String softwareVersion, String comments) {
        // A null banner is allowed; otherwise no banner line may begin with SSH-, either at the
        // start or after a CR or LF, since such a line would read as the identification itself.
        Parameters.assertTrue(
                banner == null || (!banner.startsWith("SSH-") && !banner.contains("\rSSH-") && !banner.contains("\nSSH-")),
                "Invalid banner."
        );
        this.banner = banner;
        // Hyphen and space separate the fields of the identification line, so the versions may not
        // contain them; comments are unchecked and may be null.
        Parameters.assertFalse(protocolVersion.contains(" ") || protocolVersion.contains("-"), "Invalid protocol version.");
        this.protocolVersion = protocolVersion;
        Parameters.assertFalse(softwareVersion.contains(" "), "Invalid software version.");
        this.softwareVersion = softwareVersion;
        this.comments = comments;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "IdentificationString {"
                + "banner='" + banner + '\'' +
                ", protocolVersion='" + protocolVersion + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", comments='" + comments + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {
        void handle(IdentificationString message, MessageConnection<Message> connection);
    }
}

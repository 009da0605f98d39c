/*
 * Builds the reply text of each FTP reply code once, in the constructor, and only reads the map
 * after that. getResponse looks up the code and puts the argument in place of each "{0}". It then
 * puts the code and a space in front. A code without a text still gets a reply, which is the
 * argument alone.
 */
package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply texts of the FTP server by reply code. "{0}" in a text is replaced by the argument.
 */
public class FtpStatus {

    private final Map<Integer, String> mMessages = new HashMap<Integer, String>();

    public FtpStatus() {
        put(125, "Data connection already open; transfer starting.");
        put(150, "Opening data connection for {0}.");
        put(200, "Command {0} okay.");
        put(202, "Command {0} not implemented, superfluous at this site.");
        // Codes 211 to 215 are just "{0}", so the caller supplies the whole text.
        put(211, "{0}");
        put(213, "{0}");
        put(214, "{0}");
        put(215, "{0}");
        put(220, "Service ready for new user.");
        put(221, "Goodbye.");
        put(225, "Data connection open; no transfer in progress.");
        put(226, "Closing data connection. Transfer complete.");
        put(227, "Entering Passive Mode ({0})");
        // For example, the argument "50000" gives "229 Entering Extended Passive Mode
        // (|||50000|)".
        put(229, "Entering Extended Passive Mode (|||{0}|)");
        put(230, "User logged in, proceed.");
        put(250, "Requested file action okay, completed.");
        put(257, "\"{0}\" created.");
        put(331, "User name okay, need password for {0}.");
        put(350, "Requested file action pending further information.");
        put(421, "Service not available, closing control connection.");
        put(425, "Can't open data connection.");
        put(426, "Connection closed; transfer aborted.");
        put(450, "Requested file action not taken: {0}.");
        put(451, "Requested action aborted: local error in processing.");
        put(500, "Syntax error, command {0} unrecognized.");
        put(501, "Syntax error in parameters or arguments.");
        put(502, "Command {0} not implemented.");
        put(503, "Bad sequence of commands.");
        put(504, "Command not implemented for that parameter.");
        put(530, "Not logged in.");
        put(550, "Requested action not taken: {0}.");
        put(552, "Requested file action aborted. Exceeded storage allocation.");
        put(553, "Requested action not taken. File name not allowed: {0}.");
    }

    private void put(int code, String msg) {
        // Putting the same code twice keeps only the later text.
        mMessages.put(Integer.valueOf(code), msg);
    }

    /**
     * One reply line "code text", without the line end.
     */
    public String getResponse(int code, String arg) {
        String msg = mMessages.get(Integer.valueOf(code));
        if (msg == null) {
            // For an unknown code the argument is the whole text: code 299 with "x" gives "299 x",
            // and with null gives "299 " with its trailing space.
            msg = arg == null ? "" : arg;
        } else {
            // Every "{0}" is replaced as plain text. A null argument leaves a gap: code 200 with
            // null gives "200 Command  okay.".
            msg = msg.replace("{0}", arg == null ? "" : arg);
        }
        return code + " " + msg;
    }

    public String getResponse(int code) {
        // Any "{0}" in the text becomes empty.
        return getResponse(code, null);
    }
}

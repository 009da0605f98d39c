/*
 * Holds an article body as one string, either given directly or read from a server reader up to
 * the lone "." terminator line, and renders it back with dot-stuffing and CRLF line ends for
 * posting.
 */
package com.elrorio.inet.nntp;

import java.io.BufferedReader;
import java.io.Serializable;

public class NntpArticleBody implements Serializable {

    private String body;

    public NntpArticleBody(String body) {
        this.body = body;
    }

    public NntpArticleBody(BufferedReader reader) throws NntpException {
        StringBuffer buf = new StringBuffer();

        try {
            // If the stream ends before the "." line, readLine returns null and equals throws; the
            // catch reports that as an NntpException. Received lines are stored as they arrive,
            // each with CRLF appended.
            for (String line = reader.readLine(); !line.equals("."); line = reader.readLine()) {
                buf.append(line + "\r\n");
            }
        }
        catch (Exception e) {
            throw new NntpException("Could not parse message : " + e.getMessage());
        }

        this.body = buf.toString();
    }

    public String getBody() {
        return this.body;
    }

    protected String toPostString() {
        // A null body gives null rather than an empty string.
        if (this.body == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        // Splits on CRLF, CR or LF. Blank lines are kept, so a line may be empty.
        String[] lines = this.body.split("\r\n|\r|\n");
        // String.split drops trailing empty strings, so trailing blank lines are lost: "a\r\n\r\n"
        // yields only "a\r\n".
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A line starting with "." gets one more dot so it can't read as the terminator;
            // ".sig" is sent as "..sig".
            if ( line.startsWith(".") ) {
                buf.append('.');
            }
            buf.append(line);
            buf.append("\r\n");
        }
        return buf.toString();
    }

}   // End of NntpArticleBody.java

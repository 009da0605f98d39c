package com.elrorio.inet.nntp;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.StringTokenizer;

public class NntpArticleBody implements Serializable {

    private String body;

    public NntpArticleBody(String body) {
        this.body = body;
    }

    /**
     * Reads lines until one is exactly "." and appends CRLF to each. If the stream ends first, the
     * error comes back as NntpException.
     */
    public NntpArticleBody(BufferedReader reader) throws NntpException {
        StringBuffer buf = new StringBuffer();

        try {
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
        // A null body gives null, not an empty string.
        if (this.body == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        // Splits on both CR and LF. Tokens are never empty, so charAt(0) always has a character.
        StringTokenizer tok = new StringTokenizer(this.body,"\r\n");
        while(tok.hasMoreElements()) {
            String line = tok.nextToken();
            // Doubles a leading dot so the line is not read as the end marker. ".sig" is sent as
            // "..sig".
            if ( line.charAt(0) == '.' ) {
                buf.append('.');
            }
            buf.append(line);
            buf.append("\r\n");
        }
        return buf.toString();
    }

}   // End of NntpArticleBody.java

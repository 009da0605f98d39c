package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.Assert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds one FTP reply: a three-digit code and its text. Codes fall into classes by hundreds,
 * matching the constants below.
 */
public final class Response {

    public static final int POSITIVE_PRELIMINARY = 100;
    public static final int POSITIVE_COMPLETION = 200;
    public static final int POSITIVE_INTERMEDIATE = 300;
    public static final int NEGATIVE_TRANSIENT = 400;
    public static final int NEGATIVE_PERMANENT = 500;

    private static final int CODE_LENGTH = 4;

    private final int code;
    private final String message;

    /**
     * Reads a response from a reader
     *
     * @return Response instance
     * @throws IOException  when a read error occurs
     * @throws FtpException when the response line is too short or has a bad code
     */
    public static Response readFrom(BufferedReader in) throws IOException, FtpException {
        String line = in.readLine();

        // A first line that is blank after trimming is skipped, and so is any run of empty lines
        // after it. A null line falls through to getResponseCode, which throws.
        if (line != null && line.trim().equals("")) {
            do {
                line = in.readLine();
            } while (line != null && line.equals(""));
        }

        int code = getResponseCode(line);
        StringBuffer buffer = new StringBuffer(getResponseText(line));
        // A dash in the fourth column, as in "230-Welcome", starts a multi-line reply.
        if (line != null && isMultiLineResponse(line)) {
            readMultiLineResponse(in, buffer, code);
        }

        return new Response(code, buffer.toString());
    }

    private static boolean isMultiLineResponse(String line) {
        return line.length() >= CODE_LENGTH && line.charAt(3) == '-';
    }

    private static void readMultiLineResponse(BufferedReader in, StringBuffer buffer, int code) throws IOException {
        // The reply ends at a line starting with the same code and a space, e.g. "230 " for code
        // 230. Lines are joined with CRLF and empty ones are dropped, so "230-Hi", "", "230 Done"
        // gives "Hi\r\nDone".
        String lastLineSign = code + " ";

        String line = in.readLine();
        while (line != null && !line.startsWith(lastLineSign)) {
            if (line.length() > 0) {
                // only append if line has some text in it...
                buffer.append("\r\n").append(line);
            }
            line = in.readLine();
        }
        // If the stream ends before the closing line, the text gathered so far is kept.
        if (line != null) {
            String lastLine = getResponseText(line);
            if (lastLine.length() > 0) {
                // only append if there is text in lastLine
                buffer.append("\r\n").append(lastLine);
            }
        }
    }

    private static String getResponseText(String line) {
        // Drops the code and separator, so "220 Ready" gives "Ready". A bare "220" gives an empty
        // string.
        return line.length() > CODE_LENGTH ? line.substring(CODE_LENGTH, line.length()) : "";
    }

    private static int getResponseCode(String line) throws FtpException {
        if (line == null || line.length() < 3) {
            throw new FtpException("bad line length");
        }
        try {
            return Integer.parseInt(line.substring(0, 3));
        } catch (Exception e) {
            throw new FtpException("bad response code");
        }
    }

    /**
     * Constructs a new ftp response from code and message
     *
     * @param code response code
     * @param text response message
     */
    public Response(int code, String text) {
        Assert.notNull(text);
        this.code = code;
        message = text;
    }

    /**
     * Returns the response code
     *
     * @return the response code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the response message
     *
     * @return the response message
     */
    public String getMessage() {
        return message;
    }

    public String toString() {
        return code + " " + message;
    }

    /**
     * Writes the response to an output stream
     *
     * @param out the output stream
     * @throws IOException when a write error occurs
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(toString().getBytes(StandardCharsets.UTF_8));
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Equality and hashCode use the code alone; the message is ignored.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Response)) {
            return false;
        }

        Response that = (Response) o;
        return code == that.code;
    }

    public int hashCode() {
        return code;
    }

    public boolean isNegative() {
        return code >= NEGATIVE_TRANSIENT;
    }

    public boolean isPreliminary() {
        // True for every code of 120 or less, not for the whole 1xx range.
        return code <= 120;
    }
}

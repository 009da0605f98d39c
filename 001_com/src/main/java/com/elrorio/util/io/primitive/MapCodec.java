/*
 * Writes a map of strings as text lines of key, separator and value, putting a backslash before
 * each backslash, CR and LF, and reads such text back into a HashMap. Reading runs a small state
 * machine per character. The regular state collects characters and drops unescaped CR. A backslash
 * moves to the escaped state, which keeps the next character literally, and LF moves to the
 * newline state, which ends the line. The states hold no data, so their shared instances are
 * reused.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class MapCodec implements DataCodec<Map<String, String>> {

    private final Charset charset;
    private final String separator;

    private final RegularState regularState;
    private final EscapedState escapedState;
    private final NewLineState newLineState;

    public MapCodec(Charset charset, String separator) {
        Parameters.assertNotNull(charset);
        this.charset = charset;
        Parameters.assertNotNull(separator);
        this.separator = separator;

        regularState = new RegularState();
        escapedState = new EscapedState();
        newLineState = new NewLineState();
    }

    public void write(Map<String, String> data, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, charset);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            writer.write(escape(entry.getKey()));
            writer.write(separator);
            // A null value is written as nothing after the separator and reads back as an empty
            // string.
            writer.write(entry.getValue() != null ? escape(entry.getValue()) : "");
            writer.write('\n');
        }
        // Flushed but not closed, so the caller's stream stays open after the map is written.
        writer.flush();
    }

    private String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch == '\\') || (ch == '\n') || (ch == '\r')) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    public Map<String, String> read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, charset);
        // Keys stay as written while values are trimmed: with separator "=", the line "key= value
        // " gives key "key" and value "value". A line without the separator becomes a key with an
        // empty value, and a later duplicate key replaces an earlier one.
        Map<String, String> ret = new HashMap<String, String>();
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = readLine(reader, buffer)) != null) {
            // Also skips lines made only of unescaped CR, since the reader drops those.
            if (line.length() == 0) {
                continue;
            }
            int pos = line.indexOf(separator);
            if (pos == -1) {
                ret.put(line, "");
                continue;
            }
            if (pos == 0) {
                ret.put("", line.substring(separator.length()).trim());
                continue;
            }
            ret.put(line.substring(0, pos), line.substring(pos + separator.length()).trim());
        }
        return ret;
    }

    private String readLine(Reader reader, StringBuffer buffer) throws IOException {
        ReadState state = new RegularState();
        int ch;
        while ((ch = reader.read()) != -1) {
            state = state.onChar((char) ch, buffer);
            if (!state.continueReading()) {
                break;
            }
        }
        // Reading stops once the newline state is entered; if the stream ends first, whatever was
        // collected is the last line, and null comes back only when nothing was.
        if ((ch == -1) && (buffer.length() == 0)) {
            return null;
        }
        String ret = buffer.toString();
        // The shared buffer is cleared so the next line starts empty.
        buffer.setLength(0);
        return ret;
    }

    public static interface ReadState {
        ReadState onChar(char ch, StringBuffer buffer);

        boolean continueReading();
    }

    public class RegularState implements ReadState {
        public ReadState onChar(char ch, StringBuffer buffer) {
            switch (ch) {
                case '\n':
                    return newLineState;
                case '\r':
                    return this;
                case '\\':
                    return escapedState;
            }
            buffer.append(ch);
            return this;
        }

        public boolean continueReading() {
            return true;
        }
    }

    public class EscapedState implements ReadState {
        /**
         * Appends any character, so an escaped LF becomes part of the key or value instead of
         * ending the line.
         */
        public ReadState onChar(char ch, StringBuffer buffer) {
            buffer.append(ch);
            return regularState;
        }

        public boolean continueReading() {
            return true;
        }
    }

    /**
     * Never leaves itself and reports that reading should stop, so readLine breaks right after the
     * LF.
     */
    public static class NewLineState implements ReadState {
        public ReadState onChar(char ch, StringBuffer buffer) {
            return this;
        }

        public boolean continueReading() {
            return false;
        }
    }
}

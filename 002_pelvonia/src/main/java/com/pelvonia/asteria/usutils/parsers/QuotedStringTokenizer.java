package com.pelvonia.asteria.usutils.parsers;

import java.util.NoSuchElementException;

/**
 * Splits a line into tokens at white space, like java.util.StringTokenizer, but a part in double
 * quotes is kept together, so <code>put "my file.txt" out.txt</code> gives the tokens
 * <code>put</code>, <code>my file.txt</code> and <code>out.txt</code>. The quotes themselves are
 * not part of the token, and quoted and unquoted parts next to each other form one token.
 * While escapes are allowed (the default) a backslash takes the next character literally, so
 * <code>\"</code> is a quote inside a token; with escapes off a backslash is an ordinary character.
 */
public class QuotedStringTokenizer {

    /** The default quote character. */
    private static final char QUOTE = '\"';

    /** The default escape character. */
    private static final char ESCAPE = '\\';

    /** The line being split. */
    private String str;

    /** Index of the next character to read. */
    private int pos = 0;

    /** true when a backslash escapes the next character. */
    private boolean allowEscapes = true;

    public QuotedStringTokenizer(String str) {
        this.str = (str == null) ? "" : str;
    }

    public void setAllowEscapes(boolean allowEscapes) {
        this.allowEscapes = allowEscapes;
    }

    public boolean hasMoreTokens() {
        skipWhitespace();
        return pos < str.length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        StringBuilder token = new StringBuilder();
        boolean inQuote = false;
        while (pos < str.length()) {
            char c = str.charAt(pos);
            if (!inQuote && Character.isWhitespace(c)) {
                break;
            }
            pos++;
            if (allowEscapes && c == ESCAPE && pos < str.length()) {
                token.append(str.charAt(pos++));
            } else if (c == QUOTE) {
                // An unclosed quote runs to the end of the line.
                inQuote = !inQuote;
            } else {
                token.append(c);
            }
        }
        return token.toString();
    }

    private void skipWhitespace() {
        while (pos < str.length() && Character.isWhitespace(str.charAt(pos))) {
            pos++;
        }
    }
}

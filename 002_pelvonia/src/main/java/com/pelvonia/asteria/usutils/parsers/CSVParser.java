package com.pelvonia.asteria.usutils.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * A very simple CSV parser.
 * Essentially a simple heuristic hack for handling strings with embedded commas.
 */
public class CSVParser {
	
    /** The BufferedReader used to read the input stream. */
    private BufferedReader reader;

    /** The characters used to escape characters in escaped strings. */
    private String escapes;

    /** The replacements for the escaped characters in escaped strings. */
    private String replacements;

    /** The String containing the comment indicators, or null for no comment indicators. */
    private String commentDelims;

    /** true when we should use the rules from Excel. */
    private boolean useExcelRules;

    /** The TokenInfo used to return multiple values from the field retrieval. */
    private TokenInfo tokenInfo;

    /** The LineInfo used to return multiple values from the line retrieval. */
    private LineInfo lineInfo;

    /** The character separating fields in a line. */
    private char fieldSeparator;

    /** The character used for quoting fields in a line. */
    private char quote;

    /** The character used for escaping quotes in a line. */
    private char escape;

    /** The string of white space characters. */
    private static final String WHITESPACE = " \t\uFEFF";

    /** The default field separator. */
    private static final char DEFAULT_FIELD_SEPARATOR = ',';

    /** The default quote character. */
    private static final char DEFAULT_QUOTE = '\"';

    /** The default escape character. */
    private static final char DEFAULT_ESCAPE = '\\';
    
    /** The number of lines to skip before parsing records */
    private int linesToSkip;

    /**
     * Create a new instance of the CSVParser. Dialect: Non-Excel, comma separated.
     *
     * @param inputStream The stream from which to read input.
     */
    public CSVParser(InputStream inputStream) {
        // Non-Excel rules: unquoted fields are trimmed and escapes work inside quotes.
        this(inputStream, false);
    }

    /**
     * Create a new instance of the CSVParser with reading rules used by Excel.
     * Dialect: Excel, comma separated.
     *
     * @param inputStream The stream from which to read input.
     * @param useExcelRules true for Excel-compatible reading mode.
     */
    public CSVParser(InputStream inputStream, boolean useExcelRules) {
        // InputStreamReader decodes with the platform default charset; pass a Reader to choose
        // another.
        this(new InputStreamReader(inputStream), useExcelRules);
    }

    /**
     * Create a new instance of the CSVParser. Dialect: Non-Excel, comma separated.
     *
     * @param reader The Reader from which to read input.
     */
    public CSVParser(Reader reader) {
        this(reader, false);
    }

    /**
     * Create a new instance of the CSVParser with reading rules used by Excel.
     * Dialect: Excel, comma separated.
     *
     * @param reader The Reader from which to read input.
     * @param useExcelRules true for Excel-compatible reading mode.
     */
    public CSVParser(Reader reader, boolean useExcelRules) {
        // Records are split with readLine, so line terminators never reach the tokenizer.
        this.reader = new BufferedReader(reader);
        this.commentDelims = null;
        this.escapes = null;
        this.useExcelRules = useExcelRules;
        tokenInfo = new TokenInfo();
        lineInfo = new LineInfo();
        fieldSeparator = DEFAULT_FIELD_SEPARATOR;
        quote = DEFAULT_QUOTE;
        escape = DEFAULT_ESCAPE;
        linesToSkip = 0;
    }

    /**
     * Set the separator between fields.
     *
     * @param fieldSeparator field separator
     */
    public void setFieldSeparator(char fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    /**
     * Set the quote character.
     *
     * @param quote quote character
     */
    public void setQuote(char quote) {
        this.quote = quote;
    }

    /**
     * Set the escape character.
     *
     * @param escape escape character
     */
    public void setEscape(char escape) {
        this.escape = escape;
    }

    /**
     * Set the comment character(s).
     *
     * @param commentDelims A string containing the characters used to denote
     * start-of-line comment delimiters, or null if comments are not supported.
     */
    public void setCommentStart(String commentDelims) {
        this.commentDelims = commentDelims;
    }

    /**
     * Set up the two escape sequences.
     *
     * @param escapes A string containing the characters that may follow the escape
     * character.
     * @param replacements A string containing the characters corresponding to the
     * escapes.
     */
    public void setEscapes(String escapes, String replacements) {
        // size the arrays to the length of the smaller of the two strings
        int minLength = Math.min(escapes.length(), replacements.length());
        // Escape and replacement characters pair by index. Example: three escapes with two
        // replacements keep only the first two, and the third escaped character is copied as is.
        // Neither argument may be null.
        this.escapes = escapes.substring(0, minLength);
        this.replacements = replacements.substring(0, minLength);
    }

    /**
     * Set the number of lines to be skipped before parsing records
     * @param linesToSkip Lines to be skipped
     */
    public void setLinesToSkip(int linesToSkip) {
    	// Used by the next getNextLine call; skipped lines are read raw, without blank or comment
    	// checks, and do not count toward line numbers.
    	this.linesToSkip = linesToSkip;
    }
    /**
     * a simple class for returning the parsed token and its starting line
     * number from getNextField().
     */
    private static class TokenInfo {
        /** the parsed token. */
        public String token;

        /** the first line of input used to build the token. */
        public int lineNumber;

        public TokenInfo(String token, int lineNumber) {
            this.token = token;
            this.lineNumber = lineNumber;
        }

        public TokenInfo() {
            // A null token tells getLine that no row is in progress.
            this(null, -1);
        }
    }

    /**
     * a simple class for returning the line of text from getNextLine().
     */
    private class LineInfo {
        /** the string. */
        public String line;

        /** the line number. */
        public int lineNumber;

        /** the index in the line. */
        public int curIndex;

        public LineInfo(String line, int lineNumber) {
            this.line = line;
            this.lineNumber = lineNumber;
            curIndex = 0;
        }

        public LineInfo() {
            this(null, -1);
            // curIndex -1 means the current line is used up; with lineNumber -1 and a null line it
            // marks start or end of input.
            curIndex = -1;
        }

        /**
         * Retrieves the character at the current index.
         *
         * @return the character at the current index.
         */
        public char curChar() {
            // Throws IndexOutOfBoundsException past the end; getNextField relies on that to find
            // the line end.
            return line.charAt(curIndex);
        }

        /**
         * Determines if there is another character in the line.
         *
         * @return true if there is another character.
         */
        public boolean hasNextChar() {
            return (curIndex+1 < line.length());
        }

        /**
         * Retrieves the next character from the line.
         *
         * @return the next character from the line.
         */
        public char nextChar() {
            // Also throws past the end, so an escape as the last character of a quoted line is
            // dropped and the field continues on the next line.
            return line.charAt(curIndex+1);
        }
    }

    /**
     * Skips white-space characters in the line starting at the specified index.
     * The type of white space characters are defined in the WHITESPACE
     * member. White space in this implementation does not include new line
     * characters, by definition, as they delimit records.
     *
     * @param line the line in which to skip white space.
     * @param ndx the index in the line to start skipping white space.
     *
     * @return the index of the first character in the line which is not white space,
     * or at the end of the line, which ever comes first.
     */
    private int skipWhitespace(String line, int ndx) {
        try {
            // The separator test keeps a blank separator such as a tab from being skipped as
            // leading space.
            while ((WHITESPACE.indexOf(line.charAt(ndx)) != -1)
                        && (line.charAt(ndx) != fieldSeparator)) ndx++;
        } catch (IndexOutOfBoundsException ignore) {
            // Running off the end returns line.length(), which getNextField treats as an empty
            // final field.
            ndx = line.length();
        }
        return ndx;
    }

    /**
     * Advances to the next line of the input stream that is neither blank nor
     * a comment. When the stream has been fully consumed, lineInfo is reset to
     * an invalid line.
     */
    private void getNextLine() {
        String curLine;
        int lines = 0;
        try {
            while (true) {
	        // If the stream ends while skipping, readLine keeps returning null until the count
	        // reaches zero.
	        if(this.linesToSkip != 0) {
	     	        reader.readLine();
	        		this.linesToSkip--;
	        		continue;
	        }
                curLine = reader.readLine();
                // Counts blank and comment lines too, so numbers follow the physical input.
                ++lines;
                if (curLine == null) { // null means end-of-stream
                    lineInfo = new LineInfo(); // default is an invalid line
                    return;
                }
                if (curLine.length() == 0) continue; // Ignore blank lines

                // if there are comment characters, and the current line starts
                // with a comment character, ignore the line and continue
                if (commentDelims != null) {
                    // Only the first character is tested, so a marker after leading blanks is not
                    // a comment.
                    if (commentDelims.indexOf(curLine.charAt(0)) != -1) continue;
                }

                // if the line contains only white space, ignore the line and continue
                String trimmedLine = curLine.trim();
                // trim() removes characters up to space but not U+FEFF, so a line holding only
                // that character is still parsed.
                if (trimmedLine.length() == 0) continue;
                if (lineInfo.lineNumber == -1)
                    lineInfo.lineNumber = 0;
                // Example: previous line 3, then one comment line and a data line gives 3 + 2 = 5.
                lineInfo = new LineInfo(curLine, lineInfo.lineNumber + lines);
                return;
            }
        } catch (IOException ignore) {}
        lineInfo = new LineInfo(); // default is an invalid line
    }


    /**
     * Retrieves the next field from the current CSV line. Whenever the delimiter
     * character is found while processing the line, the field is returned. Note
     * that on the line where end-of-stream is reached, there will not be any
     * CSV fields. This isn't a true condition, because the last line will have
     * fields on it; rather, it's an artificial limitation designed to avoid having
     * the record count off by one.
     *
     * @param stopAtEndOfRecord if true, and the current location is at the end of
     * a record, this method will stop at the end of the record, and return null.
     *
     * @return the next field from the current line, or null if there are no more.
     */
    private String getNextField(boolean stopAtEndOfRecord) {
        boolean tokenDone = false;
        boolean inQuote = false;
        // results are only trimmed when not using Excel rules
        boolean trimResult = !useExcelRules;
        // skip anything after a closing quote up to the next separator
        boolean skipTrailingJunk = true;
        // A used-up line with a known number means the row just ended; only getLine stops here,
        // while getNextField() reads on.
        if (lineInfo.curIndex == -1) { // don't strip out empty lines
            if (lineInfo.lineNumber != -1 && stopAtEndOfRecord) {
                return null;
            }
        }
        // -1 means the field starts on a line not yet read; it is set after the read, so a field
        // spanning lines reports its first line.
        int origLineNumber = (lineInfo.curIndex == -1) ? -1 : lineInfo.lineNumber;

        StringBuffer token = new StringBuffer(100);
        while (!tokenDone) {
            if (lineInfo.curIndex == -1) {
                getNextLine(); // token not done, get next line
                if (origLineNumber == -1) origLineNumber = lineInfo.lineNumber;
            }
            // A null field ends getLine and getAllFields.
            if (lineInfo.line == null) { // out of input
                tokenDone = true;
                token = null;
                continue;
            }
            if (token.length() == 0) { // if the token is empty, skip leading whitespace
                try {
                    // No leading whitespace in Excel mode
                    if (!useExcelRules) lineInfo.curIndex = skipWhitespace(lineInfo.line, lineInfo.curIndex);
                    // Only blanks left after a separator give an empty field, e.g. "a,b," gives a,
                    // b and an empty third field.
                    if (lineInfo.curIndex == lineInfo.line.length()) {
                        lineInfo.curIndex = -1;
                        tokenDone = true;
                        break;
                    }
                    // Only a quote as the first character (the first non-blank one outside Excel
                    // mode) opens a quoted field; later quotes elsewhere are literal.
                    if (lineInfo.curChar() == quote) {
                        inQuote = true;
                        trimResult = false; // don't trim out whitespace that is wanted
                        ++lineInfo.curIndex;
                    }
                } catch (IndexOutOfBoundsException e) {
                    lineInfo.curIndex = -1;
                    token = null;
                    tokenDone = true;
                    break;
                }
            }
            try {
                char curChar = lineInfo.curChar();
                if (curChar ==  fieldSeparator && !inQuote) {
                    tokenDone = true;
                    ++lineInfo.curIndex;
                    // we are done, do NOT scan for junk after delimeter
                    skipTrailingJunk = false;
                } else if (useExcelRules) {
                    // inside a quoted token a doubled quote stands for one quote;
                    // a single quote ends the token
                    if (curChar == quote) {
                        if (inQuote) {
                            // Example: "a""b" reads as a"b; the closing quote is left at curIndex
                            // for the skip below.
                            if (lineInfo.hasNextChar() && (lineInfo.nextChar() == quote))
                            {
                                token.append(quote);
                                lineInfo.curIndex += 2;
                            } else tokenDone = true;
                        } else {
                            token.append(quote);
                            ++lineInfo.curIndex;
                        }
                    } else {
                        token.append(curChar);
                        ++lineInfo.curIndex;
                    }
                } else {
                    // the character is either a quote, an escape, or a normal character;
                    // a quote only ends the token if the token started with a quote
                    if (curChar == quote) {
                        // The closing quote is not consumed; the skip below moves past it to the
                        // next separator.
                        if (inQuote) tokenDone = true;
                        else {
                            token.append(quote);
                            ++lineInfo.curIndex;
                        }
                    } else if (curChar == escape) {
                        // escapes are only interpreted inside quoted tokens
                        if (inQuote) {
                            int escapeIndex;
                            // if there is a valid escape table, then search it for
                            // the character, else escapeIndex == -1, and we use the
                            // next character as-is
                            if (escapes != null) escapeIndex = escapes.indexOf(lineInfo.nextChar());
                            else escapeIndex = -1;
                            // With no escape table, or a character not in it, the escaped
                            // character is copied as is, e.g. \x gives x.
                            char replacementChar = (escapeIndex != -1)?
                                        replacements.charAt(escapeIndex) : lineInfo.nextChar();
                            token.append(replacementChar);
                            lineInfo.curIndex += 2;
                        } else {
                            token.append(escape);
                            ++lineInfo.curIndex;
                        }
                    } else {
                        token.append(curChar);
                        ++lineInfo.curIndex;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // end of line: a quoted token continues on the next line
                if (inQuote) token.append("\n");
                else tokenDone = true;
                // An unquoted field ends at the line end, and the next getLine call for this row
                // then gets null.
                lineInfo.curIndex = -1;
            }
        }
        // move to the next delimiter, skip any junk
        if (skipTrailingJunk && lineInfo.curIndex != -1) {
            // Text after a closing quote up to the separator is dropped, e.g. "ab"cd,e gives ab
            // and e; with no separator left the line is used up.
            if (lineInfo.curChar() != fieldSeparator)
            {
                lineInfo.curIndex = lineInfo.line.indexOf(fieldSeparator, lineInfo.curIndex);
                if (lineInfo.curIndex != -1) ++lineInfo.curIndex;
            }
        }
        tokenInfo = new TokenInfo((token != null) ? token.toString() : null, origLineNumber);
        if (tokenInfo.token != null) {
            // Only unquoted non-Excel fields are trimmed, so blanks inside quotes survive.
            if (trimResult) tokenInfo.token = tokenInfo.token.trim();
        }
        return tokenInfo.token;
    }

    /**
     * Retrieves the next field from the current CSV line. Whenever the delimiter
     * character is found while processing the line, the field is returned. Note
     * that on the line where end-of-stream is reached, there will not be any
     * CSV fields. This isn't a true condition, because the last line will have
     * fields on it; rather, it's an artificial limitation designed to avoid having
     * the record count off by one.
     *
     * @return the next field from the current line, or null if there are no more.
     */
    public String getNextField() {
        return getNextField(false);
    }

    /**
     * Retrieves the last line number of the field last fetched by getNextField().
     * This method is generally called to assist in reporting where a token parse
     * error occurs in the stream.
     *
     * @return the last line number used to build the last token returned from
     * getNextField().
     */
    public int getLastLineNumber() {
        return tokenInfo.lineNumber;
    }

    /**
     * Retrieves the fields of the next CSV line.
     *
     * @return A line of tokens, or null if there are no more.
     */
    public String[] getLine() {
        Vector vec = new Vector();
        // With no pending token, the line of the first field read is accepted as this row's line.
        int lineNo = (tokenInfo.token == null) ? -1 : lineInfo.lineNumber;
        // Ends on end of row or end of input; the line check keeps fields of another line out of
        // this row.
        while ((getNextField(true) != null) && (lineNo == -1 || lineNo == tokenInfo.lineNumber)) {
            vec.add(tokenInfo.token);
            lineNo = lineInfo.lineNumber;
        }
        // A non-blank line always yields a field, so null here means end of input.
        if (vec.size() == 0) return null;
        // Without this, the used-up line with its number set would make the next getLine stop at
        // once and return null.
        getNextLine(); // done with the current line, advance to the next line
        String[] rettab = new String[vec.size()];
        return (String[])vec.toArray(rettab);
    }

    /**
     * Retrieves the rest of the CSV lines from the current CSV stream. When there
     * are no more valid CSV lines left in the stream, this method returns null.
     *
     * Note: a line is considered valid if it contains one or more CSV fields.
     * The accompanying record information (the delimiter characters found in a
     * valid line) is discarded.
     *
     * @return the remainder of the CSV lines from the stream.
     */
    public String[][] getAllFields() {
        Vector vec = new Vector();
        String[] line;
        while ((line = getLine()) != null) vec.add(line);
        // Null, not an empty array, when the input holds no data rows.
        if (vec.size() == 0) return null;
        String[][] rettab = new String[vec.size()][];
        return (String[][])vec.toArray(rettab);
    }
}

package com.pelvonia.asteria.usutils.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Returns one record per call. Empty, whitespace-only and comment lines are skipped, a quoted
 * field may span several lines, and unquoted fields are trimmed unless Excel rules are on.
 */
public class CSVParserEx implements com.pelvonia.asteria.util.csv.CSVParser {

    /** A token and the line number on which it started */
    static private class TokenInfo {
        public String token;
        public int lineNumber;

        public TokenInfo(String token, int lineNumber) {
            this.token = token;
            this.lineNumber = lineNumber;
        }

        /**
         * A null token with line -1 means nothing has been read yet.
         */
        public TokenInfo() { this(null, -1); }
    }

    /** A line of CSV text, and an index to where we're at */
    private class LineInfo {
        public String line;
        public int lineNumber;
        public int curIndex;

        public LineInfo(String line, int lineNumber) {
            this.line = line;
            this.lineNumber = lineNumber;
            curIndex = 0;
        }

        /**
         * Null line with index -1 is the start or end-of-input state. An index of -1 on a real
         * line means that line is used up.
         */
        public LineInfo() {
            this(null, -1);
            curIndex = -1;
        }

        public char curChar() {
            return line.charAt(curIndex);
        }

        public boolean hasNextChar() {
            return curIndex + 1 < line.length();
        }

        public char nextChar() {
            return line.charAt(curIndex + 1);
        }
    }

    private BufferedReader reader;                       // our reader

    private boolean useExcelRules;                       // flag indicating Excel CSV rules

    private TokenInfo tokenInfo;                         // our place in the input stream
    private LineInfo lineInfo;

    private char fieldSeparator;                         // the field separator, the delimiter
    private char quote;                                  // quote delimiter
    private char escape;                                 // escape character

    private int linesToSkip;

    private static final String WHITESPACE = " \t\ufeff"; // whitspace chars to strip off
    private static final char DEFAULT_FIELD_SEPARATOR = ',';
    private static final char DEFAULT_QUOTE = '\"';
    private static final char DEFAULT_ESCAPE = '\\';

    /** lines starting with one of these chars are skipped */
    private String commentDelims;

    /**
     * Normal constructor.
     *
     * @param   in  input stream
     */
    public CSVParserEx(InputStream in) {
        this(in, false);
    }

    /**
     * Normal constructor.
     *
     * @param   in  input stream
     * @param   useExcelRules   set to true for Excel CSV rules
     */
    public CSVParserEx (InputStream in, boolean useExcelRules) {
        this(new InputStreamReader(in), useExcelRules);
    }

    /**
     * Normal constructor.
     *
     * @param   reader  input reader
     */
    public CSVParserEx(Reader reader) {
        this(reader, false);
    }

    /**
     * Normal constructor.
     *
     * @param   reader  input reader
     * @param   useExcelRules set to true for Excel CSV rules
     */
    public CSVParserEx (Reader reader, boolean useExcelRules) {
        this.reader = new BufferedReader(reader);
        this.commentDelims = null;
        this.escapes = null;
        this.useExcelRules = useExcelRules;
        this.tokenInfo = new TokenInfo();
        this.lineInfo = new LineInfo();
        this.fieldSeparator = DEFAULT_FIELD_SEPARATOR;
        this.quote = DEFAULT_QUOTE;
        this.escape = DEFAULT_ESCAPE;
        this.linesToSkip = 0;
    }

    @Override
    public void setFieldSeparator(char fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    @Override
    public char getFieldSeparator() {
        return this.fieldSeparator;
    }

    @Override
    public void setQuote(char quote) {
        this.quote = quote;
    }

    @Override
    public char getQuote() {
        return quote;
    }

    public void setEscape(char escape) {
        this.escape = escape;
    }

    @Override
    public void setCommentStart(String commentDelims) {
        this.commentDelims = commentDelims;
    }

    @Override
    public String getCommentStart() {
        return this.commentDelims;
    }

    /** Characters to escape */
    private String escapes;
    /** char to replace the escapes with.  Must be same number of chars as escapes member variable */
    private String replacements;

    /**
     * Sets the characters to escape and their replacements.
     *
     * @param    escapes               Characters to escape.
     * @param    replacements          Replacement characters.  Must be same number of chars as escapes.
     */
    @Override
    public void setEscapes(String escapes, String replacements) {
        // Extra characters of the longer string are dropped so positions pair up, e.g. escapes
        // "ntr" with two replacements keeps only "nt".
        int minLength = Math.min(escapes.length(), replacements.length());
        this.escapes = escapes.substring(0, minLength);
        this.replacements = replacements.substring(0, minLength);
    }

    /**
     * Flag indicating whether to follow Excel rules when parsing the CSV string.
     *
     * @param   useExcelRules  true to use Excel rules
     */
    public void setUseExcelRules(boolean useExcelRules) {
        this.useExcelRules = useExcelRules;
    }

    /**
     * Set the number of lines to skip before handing data over to the requester.
     *
     * Helpful when file contains one or more headers that will not be processed.
     * In example when a text file headers is different from actual data to be processed
     *
     * @param linesToSkip number of lines to omit from processing.  A value <= 0 indicates no line is omitted.
     * */
    @Override
    public void setLinesToSkip(int linesToSkip) {
        this.linesToSkip = linesToSkip;
    }

    /**
     * Returns the line skip count.
     *
     * @see #setLinesToSkip for reasons on why it is needed
     * @return the number of lines discarded from processing
     */
    @Override
    public int getLinesToSkip() {
        return linesToSkip;
    }

    @Override
    public boolean isTrim() {
        return true;
    }

    /**
     * No effect; trimming follows the Excel rules flag and quoting.
     */
    @Override
    public void setTrim(boolean trim) {}

    @Override
    public String getLinefeed() {
        return "\n";
    }

    @Override
    public void setLinefeed(String linefeed) {}

    /**
     * Fixed value; setEscapeMode has no effect.
     */
    @Override
    public int getEscapeMode() {
        return 2;
    }

    @Override
    public void setEscapeMode(int escapeMode) {}

    @Override
    public String[] readNext() throws IOException {
        // Returns null once the input is exhausted.
        return getLine();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * skip over whitespace
     * If we're not using Excel whitespace rules, we'll skip
     * past Excel whitespace, but we won't do any more. This
     * ensures that we're at the next field if we have accidentally
     * skipped any leading whitespace.
     */
    private int skipWhitespace(String line, int ndx) {
        // Stops at the field separator even when it is whitespace, so tab-separated empty fields
        // survive. Running off the end returns the line length.
        try {
            while (WHITESPACE.indexOf(line.charAt(ndx)) != -1 &&
                    line.charAt(ndx) != fieldSeparator) {
                ndx++;
            }
        } catch (IndexOutOfBoundsException e) {
            ndx = line.length();
        }

        return ndx;
    }

    /** gets the next valid line from the reader */
    private void getNextLine() {
        // Counts physical lines read since the previous record, blank and comment lines included.
        // Header lines dropped through linesToSkip are read before counting and are not numbered,
        // and the skip is consumed only once.
        int lines = 0;
        try {
            String curLine;
            boolean found = false;
            while (!found) {
                // 처음 돌때, 그리고 지정된 줄 만큼 건너뜁니다.
                if (linesToSkip > 0) {
                    reader.readLine();
                    linesToSkip--;
                } else {
                    curLine = reader.readLine();
                    lines++; // 각 행을 읽으므로 줄 수를 1씩 증가시킵니다.( 빈줄 주석도 포함)
                    if (curLine == null) {
                        lineInfo = new LineInfo();
                        found = true;
                    } else if (curLine.length() == 0) {
                        continue;
                    } else if (commentDelims != null &&
                               commentDelims.indexOf(curLine.charAt(0)) != -1) {
                        // A comment is recognized only by the very first character; leading
                        // whitespace makes the line data.
                        continue;
                    } else {
                        // 공백만 있는 줄은 건너뛴다.
                        String trimmedLine = curLine.trim();
                        if (trimmedLine.length() != 0) {
                            // -1 from construction or end of input is taken as 0, so numbering
                            // continues from 1.
                            if (lineInfo.lineNumber == -1) {
                                lineInfo.lineNumber = 0;
                            }
                            lineInfo = new LineInfo(curLine, lineInfo.lineNumber + lines);
                            found = true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read error is treated like end of input.
            lineInfo = new LineInfo();
        }
    }

    /**
     * get the next field from the current line
     *
     * @param    stopAtEndOfRecord     stop parsing if we reach end-of-line (used to return an entire record)
     *
     * @return   the next token
     */
    private String getNextField(boolean stopAtEndOfRecord) {
        // Used by getLine: once the current line is used up, stop at the record end rather than
        // reading the next line.
        if (lineInfo.curIndex == -1 && lineInfo.lineNumber != -1 &&
                stopAtEndOfRecord) {
            return null;
        }

        boolean tokenDone = false;
        boolean inQuote = false;
        // Quoted fields are never trimmed.
        boolean trimResult = !useExcelRules;
        // After a closing quote, anything up to the next separator is discarded, e.g. "ab"cd,e
        // yields ab then e.
        boolean skipTrailingJunk = true;

        // If a new line must be read first, the number is taken after reading it, so a field
        // reports the line it starts on.
        int origLineNumber = lineInfo.curIndex == -1 ? -1 : lineInfo.lineNumber;
        StringBuilder token = new StringBuilder(100);

        while (!tokenDone) {

            if (lineInfo.curIndex == -1) {
                getNextLine ();
                if (origLineNumber == -1)
                    origLineNumber = lineInfo.lineNumber;
            }

            if (lineInfo.line == null) {
                tokenDone = true;
                token = null;
                continue;
            }

            if (token.length() == 0) {
                try {
                    if (!useExcelRules)
                        lineInfo.curIndex = skipWhitespace(lineInfo.line, lineInfo.curIndex);
                    // The line ended right after a separator, so the field is empty: "a," yields
                    // "a" and "".
                    if (lineInfo.curIndex == lineInfo.line.length()) {
                        lineInfo.curIndex = -1;
                        tokenDone = true;
                        break;
                    }
                    if (lineInfo.curChar() == quote) {
                        inQuote = true;
                        trimResult = false;
                        lineInfo.curIndex++;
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
                if (curChar == fieldSeparator && !inQuote) {
                    tokenDone = true;
                    lineInfo.curIndex++;
                    skipTrailingJunk = false;
                } else if (useExcelRules) {

                    if (curChar == quote) {
                        if (inQuote) {
                            // A doubled quote inside quotes stands for one quote: "a""b" yields
                            // a"b.
                            if (lineInfo.hasNextChar() && lineInfo.nextChar() == quote) {

                                token.append(quote);
                                lineInfo.curIndex += 2;
                            } else {
                                // The index stays on the closing quote; the trailing-junk step
                                // below moves past it.
                                tokenDone = true;
                            }
                        } else {
                            // In Excel mode a quote that does not open a field is kept literally.
                            token.append(quote);
                            lineInfo.curIndex++;
                        }
                    } else {
                        token.append(curChar);
                        lineInfo.curIndex++;
                    }

                } else {
                    //같은 따옴표가 반복되지 않을 경우 백슬래시 처리
                    if (curChar == quote) {
                        if (inQuote) {
                            tokenDone = true;
                        } else {
                            token.append(quote);
                            lineInfo.curIndex++;
                        }
                    } else if (curChar == escape) {
                        if (inQuote) {
                            int escapeIndex;
                            if (escapes != null) {
                                // Inside quotes, the character after the escape is mapped through
                                // escapes/replacements if listed, else taken literally. Outside
                                // quotes the escape itself is kept.
                                escapeIndex = escapes.indexOf(lineInfo.nextChar());
                            } else {
                                escapeIndex = -1;
                            }
                            char replacement;
                            if (escapeIndex != -1) {
                                replacement = replacements.charAt(escapeIndex);
                            } else {
                                replacement = lineInfo.nextChar();
                            }
                            token.append(replacement);
                            lineInfo.curIndex += 2;
                        } else {
                            token.append(escape);
                            lineInfo.curIndex++;
                        }
                    } else {
                        token.append(curChar);
                        lineInfo.curIndex++;
                    }
                } //end else
            } catch (IndexOutOfBoundsException e) {
                // A quoted field reaching the end of the line continues on the next line, joined
                // with "\n". If input ends first, the field becomes null.
                if (inQuote) {
                    token.append ("\n");
                } else {
                    tokenDone = true;
                }
                lineInfo.curIndex = -1;
            }
        }

        if (skipTrailingJunk && lineInfo.curIndex != -1 &&
                lineInfo.curChar() != fieldSeparator) {
            // With no separator left, curIndex becomes -1 and the record ends.
            lineInfo.curIndex = lineInfo.line.indexOf(fieldSeparator, lineInfo.curIndex);
            if (lineInfo.curIndex != -1)
                lineInfo.curIndex++;
        }

        tokenInfo = new TokenInfo((token != null) ? token.toString() : null, origLineNumber);
        if (tokenInfo.token != null && trimResult) {
            tokenInfo.token = tokenInfo.token.trim();
        }

        return tokenInfo.token;
    }

    /**
     * Get the next token.
     *
     * This calls getNextField(false) so that it gets one line at
     * a time, NOT an entire record at once.
     *
     * @return the next token
     */
    public String getNextField() {
        return getNextField(false);
    }

    /**
     * Returns the line number on which the most recently
     * read field started.
     */
    public int getLastLineNumber() {
        return tokenInfo.lineNumber;
    }

    /**
     * Get all the tokens on this line.
     *
     * @deprecated Use readNext instead.
     * @return the tokens on this line
     */
    @Deprecated
    @Override
    public String[] getLine() {
        // Collects fields as long as they report the same start line as the first one.
        Vector<String> vec = new Vector<>();
        int lineNo;

        // -1 means we don't have a token
        if (tokenInfo.token == null) {
            lineNo = -1;
        } else {
            // otherwise, we're in the middle of processing
            // a line, and need to know the line number.
            lineNo = lineInfo.lineNumber;
        }


        // only return when we hit a new line
        while (getNextField(true) != null &&
                (lineNo == -1 || lineNo == tokenInfo.lineNumber)) {
            vec.add(tokenInfo.token);
            lineNo = lineInfo.lineNumber;

        }
        // Null means no more records.
        if (vec.size() == 0) {
            return null;
        } else {
            // read the next line because we just finished the current one.
            getNextLine();
            String[] ret = new String[vec.size()];
            return vec.toArray(ret);
        }

    }

    /**
     * Gets all the fields (from current position to end).
     * Returns null if there are no more records.
     *
     * @return all of the records
     */
    public String[][] getAllFields() {
        Vector<String[]> vec = new Vector<>();
        String[] line;

        while ((line = getLine()) != null) {
            vec.add(line);
        }

        // Null rather than an empty array when no records remain.
        if (vec.size() == 0) {
            return null;
        } else {
            String[][] ret = new String[vec.size()][];
            return vec.toArray(ret);
        }
    }
}

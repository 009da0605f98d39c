package com.pelvonia.asteria.usutils.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads delimited text one field or one record at a time. Each field remembers only the line it
 * starts on, so a quoted field spanning lines counts once.
 */
public class CSVParser {
	private BufferedReader reader;

	private String  escapes;
	private String  replacements;
	private String  commentDelims;
	private boolean useExcelRules;
	private TokenInfo tokenInfo;
	private LineInfo lineInfo;

	// mutable parameters
	private char    fieldSeparator;
	private char    quote;
	private char    escape;
	private int     linesToSkip;

	public CSVParser(InputStream in) {
		this(in, false);
	}
	
	/**
	 * InputStreamReader without a charset decodes with the platform default charset.
	 */
	public CSVParser(InputStream in, boolean useExcelRules) {
		this(new InputStreamReader(in), useExcelRules);
	}

	public CSVParser(Reader reader) {
		this(reader, false);
	}

	public CSVParser(Reader reader, boolean useExcelRules) {
		this.reader          = new BufferedReader(reader);
		
		this.commentDelims   = null;
		this.escapes         = null;
		this.useExcelRules   = useExcelRules;

		this.tokenInfo       = new TokenInfo();
		this.lineInfo        = new LineInfo();
		
		this.fieldSeparator  = DEFAULT_FIELD_SEPARATOR;
		this.quote           = DEFAULT_QUOTE;
		this.escape          = DEFAULT_ESCAPE;
		this.linesToSkip     = 0;
	}

	public void setFieldSeparator(char fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}
	public void setQuote(char quote) {
		this.quote = quote;
	}
	public void setEscape(char escape) {
		this.escape = escape;
	}
	/**
	 * Any character of commentDelims in column 0 marks a comment line. Leading whitespace before
	 * it stops the line being treated as a comment.
	 */
	public void setCommentStart(String commentDelims) {
		this.commentDelims = commentDelims;
	}
	/**
	 * Both strings are cut to the shorter length, so escapes.charAt(i) maps to
	 * replacements.charAt(i). For example, "ntx" with "\n\t" drops x. A null argument throws
	 * NullPointerException.
	 */
	public void setEscapes(String escapes, String replacements) {
		int minLength = Math.min(escapes.length(), replacements.length());
		this.escapes       = escapes.substring(0, minLength);
		this.replacements  = replacements.substring(0, minLength);
	}
	/**
	 * Skipped lines are read before any other filtering and are not counted in line numbers.
	 */
	public void setLinesToSkip(int linesToSkip) {
		this.linesToSkip = linesToSkip;
	}


	// last field read and the line it started on
	private static class TokenInfo {
		public String          token;
		public int             lineNumber;

		public TokenInfo(String token, int lineNumber) {
			this.token      = token;
			this.lineNumber = lineNumber;
		}
		
		public TokenInfo() {
			this(null, -1);
		}
		
	}
	
	private class LineInfo {
		// current line and read position; curIndex -1 means a new line is needed
		public String          line;
		public int             lineNumber;
		public int             curIndex;

		public LineInfo(String line, int lineNumber) {
			this.line          = line;
			this.lineNumber    = lineNumber;
			this.curIndex      = 0;
		}
		
		public LineInfo() {
			this(null, -1);
			curIndex = -1;
		}

		public char curChar() {
			return line.charAt(curIndex);
		}

		public boolean hasNextChar() {
			return (curIndex + 1) < line.length();
		}

		public char nextChar() {
			return line.charAt(curIndex + 1);
		}

	}
	
	private static final String  WHITESPACE                = " \t\uFEFF";
	private static final char    DEFAULT_FIELD_SEPARATOR   = ',';
	private static final char    DEFAULT_QUOTE             = '\"';
	private static final char    DEFAULT_ESCAPE            = '\\';

	private int skipWhitespace(String line, int ndx) {
		try {
			while (true) {
				// The separator is never skipped even when it is whitespace, so empty
				// tab-separated fields survive.
				if (WHITESPACE.indexOf(line.charAt(ndx)) == -1 || line.charAt(ndx) ==
				    fieldSeparator)
					break;
				ndx++;
			}
		}
		catch (IndexOutOfBoundsException e) {
			// Running off the end returns line.length(), which callers treat as end of line.
			ndx = line.length();
		}

		return ndx;
	}

	private void getNextLine() {
		int lines = 0;

		try {
			while (true) {
				if (linesToSkip != 0) {
					reader.readLine();
					linesToSkip --;
				}
				else {
					String curLine = reader.readLine();
					lines ++;
					if (curLine == null) {
						// End of input resets to an empty LineInfo: line null, number -1, curIndex
						// -1.
						lineInfo = new LineInfo();
						return;
					} 
					else {
						// Empty, comment and blank lines are skipped but still counted. With one
						// skipped header, lines "a", "", "b" get numbers 1 and 3.
						if (curLine.length() == 0)
							continue;

						if (commentDelims != null) {
							if (commentDelims.indexOf(curLine.charAt(0)) != -1)
								continue;
						}

						String trimmedLine = curLine.trim();
						if (trimmedLine.length() == 0)
							continue;

						if (lineInfo.lineNumber == -1)
							lineInfo.lineNumber = 0;

						lineInfo = new LineInfo(curLine, lineInfo.lineNumber + lines);
						return;
					}
				}
			}
		}
		catch (IOException e) {
			lineInfo = new LineInfo();
			return;
		}
	}


	private String getNextField(boolean stopAtEndOfRecord) {
		
		// In record mode, a consumed line ends the record. Line number -1 means nothing has been
		// read yet, so reading goes on.
		if ((lineInfo.curIndex == -1) && (lineInfo.lineNumber != -1) && stopAtEndOfRecord)
			return null;
		
        boolean tokenDone         = false;
        boolean inQuote           = false;
        // Outside Excel mode unquoted fields are trimmed; a quoted field never is.
        boolean trimResult        = !useExcelRules;
        boolean skipTrailingJunk  = true;
		
		// The starting line is kept even when a quoted field runs across lines.
		int origLineNumber        = (lineInfo.curIndex == -1) ? -1 : lineInfo.lineNumber;
		StringBuffer token        = new StringBuffer(100);
		
		
		while (!tokenDone) {
			if (lineInfo.curIndex == -1) {
				getNextLine();
				if (origLineNumber == -1)
					origLineNumber = lineInfo.lineNumber;
			}

			if (lineInfo.line == null) {
				tokenDone = true;
				token     = null;
				break;
			}
			
			if (token.length() == 0) {
				try {
					if (!useExcelRules)
						lineInfo.curIndex = skipWhitespace(lineInfo.line, lineInfo.curIndex);

					// An empty rest of line yields "", so "a," gives fields "a" and "".
					if (lineInfo.curIndex == lineInfo.line.length()) {
						lineInfo.curIndex = -1;
						tokenDone   = true;
						break;
					}
					
					if (lineInfo.curChar() == quote) {
						inQuote = true;
						trimResult = false;
						lineInfo.curIndex ++;
					}
				}
				catch (IndexOutOfBoundsException e) {
					lineInfo.curIndex = -1;
					token = null;
					tokenDone = true;
					break;
				}
			}
			
			try {
				char curChar = lineInfo.curChar();
				if (curChar == fieldSeparator && !inQuote) {
					tokenDone     = true;
					lineInfo.curIndex ++;
					skipTrailingJunk = false;
				}
				else if (useExcelRules) {
					// In Excel mode, "" inside quotes is one quote, a lone quote closes the field,
					// and escapes are not interpreted.
					if (curChar == quote) {
						if (inQuote) {
							if (!lineInfo.hasNextChar()) {
								tokenDone = true;
							}
							else if (lineInfo.nextChar() == quote) {
								token.append(quote);
								lineInfo.curIndex += 2;
							}
							else {
								tokenDone = true;
							}
						}
						else {
							token.append(quote);
							lineInfo.curIndex ++;
						}
					}
					else {
						token.append(curChar);
						lineInfo.curIndex ++;
					}
				}
				else {
					if (curChar == quote) {
						if (inQuote) {
							// The closing quote is left unconsumed; the trailing-junk step below
							// moves past it.
							tokenDone = true;
						}
						else {
							token.append(quote);
							lineInfo.curIndex ++;
						}
					}
					else if (curChar == escape) {
						// Inside quotes, the next char is looked up in escapes and replaced, or
						// else copied as is. An escape as a line's last char throws below and
						// becomes a line break.
						if (inQuote) {
							char replacement;
							int  escapeIndex;

							if (escapes != null)
								escapeIndex = escapes.indexOf(lineInfo.nextChar());
							else
								escapeIndex = -1;

							if (escapeIndex != -1)
								replacement = replacements.charAt(escapeIndex);
							else
								replacement = lineInfo.nextChar();

							token.append(replacement);
							lineInfo.curIndex += 2;
						}
						else {
							token.append(escape);
							lineInfo.curIndex ++;
						}
					}
					else {
						token.append(curChar);
						lineInfo.curIndex ++;
					}
				}
			}
			catch (IndexOutOfBoundsException e) {
				// Inside quotes, a line end adds "\n" and the field continues on the next line.
				// Otherwise the line end closes the field.
				if (inQuote) {
					token.append("\n");
				}
				else {
					tokenDone = true;
				}
				lineInfo.curIndex = -1;
			}
		}	
		
		// After a closing quote, text up to and including the next separator is dropped, so "ab"
		// x,c gives "ab" then "c". With no separator the record ends.
		if (skipTrailingJunk)
			if ((lineInfo.curIndex != -1) && (lineInfo.curChar() != fieldSeparator)) {
				lineInfo.curIndex = lineInfo.line.indexOf(fieldSeparator, lineInfo.curIndex);
				if (lineInfo.curIndex != -1)
					lineInfo.curIndex ++;
			}
				
		tokenInfo = new TokenInfo((token != null) ? token.toString() : null, origLineNumber);
		
		if ((tokenInfo.token != null) && trimResult)
			tokenInfo.token = tokenInfo.token.trim();
		return tokenInfo.token;
	}

	public String getNextField() {
		return getNextField(false);
	}	
	
	public int getLastLineNumber() {
		return tokenInfo.lineNumber;
	}
	
	 public String[] getLine() {
        Vector<String> vec   = new Vector<String>();
        String         token;
 
        int lineNo;
        // Before the first field is read, any line number is accepted.
        if (tokenInfo.token == null) {
            lineNo = -1;
        }
        else {
        	lineNo = lineInfo.lineNumber;
        }
        
        while (true) {
            token = getNextField(true);
            if (token == null)
                break;
            // A record is the fields that start on the same line.
            if (lineNo == -1 || lineNo == tokenInfo.lineNumber)
                vec.add(token);
            else
                break;
            lineNo = lineInfo.lineNumber;
        }
 
        // Returns null, not an empty array, at end of input.
        if (vec.size() == 0)
            return null;
 
        // Loads the next line now; otherwise the next getNextField(true) would see curIndex -1 and
        // return null at once.
        getNextLine();
 
        String[] ret = new String[vec.size()];
        return vec.toArray(ret);
    }
	
	public String[][] getAllFields() {
		Vector<String[]>  vec = new Vector<String[]>();
		String[]          line;
		
		while ((line = getLine()) != null) {
			vec.add(line);
		}
		
		if (vec.size() == 0) {
			return null;
		}
		
		String[][] ret = new String[vec.size()][];
		return vec.toArray(ret);
	}	

}

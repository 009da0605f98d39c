/*
 * Reads a properties-style text stream into a Properties table, where only '=' separates key from
 * value, so colons and inner spaces stay part of the key. The load method walks each line: it
 * skips comment and blank lines, joins continued lines, and splits at the first unescaped '='. It
 * then passes key and value through loadConvert to undo escapes before storing them with put.
 * continueLine decides when a line carries on into the next.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

class PropertiesEx extends Properties
{
 	/**
 	 * Both separator constants are '=', so the key scan and the later separator check look for the
 	 * same character; ':' never acts as a separator here, unlike in standard Properties.
 	 */
 	private static final char	keyValueSeparators		= '=';
 	private static final char	strictKeyValueSeparators= '=';
 	private static final String	specialSaveChars		= "=: \t\r\n\f#!";
	/**
	 * Includes the byte order mark U+FEFF, so a mark at the start of a line is skipped like
	 * leading whitespace before the key.
	 */
	private static final String	whiteSpaceChars         = " \t\r\n\f"+'\ufeff';

	public PropertiesEx() {
		super();
	}
	 /**
     * Creates an empty property list with the specified defaults.
     *
     * @param   defaults   the defaults.
     */
    public PropertiesEx(Properties defaults) {
    	super(defaults);
    }
    
    /**
     * Reads until readLine returns null, adding to any entries already present; a repeated key
     * replaces the earlier value because put overwrites. The reader is wrapped but not closed
     * here, so the caller still owns it.
     */
    public synchronized void load(Reader reader) throws IOException
    {
    	BufferedReader	in = new BufferedReader(reader);

        char			currentChar;

		String			line, nextLine;
		int				startIndex,curIndex,endIndex;
        
        while (true) {
            line = in.readLine();
            if (line == null)
                return;

            if (line.length() > 0) {
                // Continue lines that end in slashes if they are not comments
                char firstChar = line.charAt(0);
                // Only a '#' or '!' in the first column marks a comment; such lines are neither
                // continued nor stored.
                if ((firstChar != '#') && (firstChar != '!')) {
                    // Each pass drops one trailing backslash and appends the next line with its
                    // leading whitespace removed, e.g. 'a=1\' followed by '   2' becomes 'a=12'.
                    // At end of input the next line counts as empty.
                    while (continueLine(line)) {
                        nextLine = in.readLine();
                        if (nextLine == null)
                            nextLine = new String("");
                        String loppedLine = line.substring(0, line.length()-1);
                        // Advance beyond whitespace on new line
                        startIndex = 0;
                        for (; startIndex < nextLine.length(); startIndex++)
                            if (whiteSpaceChars.indexOf(nextLine.charAt(startIndex)) == -1)
                                break;
                        nextLine = nextLine.substring(startIndex,nextLine.length());
                        line = loppedLine+nextLine;
                    }

                    // Find start of key
                    int length = line.length();
                    for (startIndex = 0; startIndex < length; startIndex++)
                        if (whiteSpaceChars.indexOf(line.charAt(startIndex)) == -1)
                            break;

                    // Blank lines are ignored
                    if (startIndex == length)
                        continue;

                    // Find end of key, skipping escaped characters
                    for (curIndex = startIndex; curIndex < length; curIndex++) {
                        currentChar = line.charAt(curIndex);
                        // A backslash skips the following character, so an escaped '=' stays
                        // inside the key instead of ending it.
                        if (currentChar == '\\')
                            curIndex++;
                        else if (keyValueSeparators == currentChar)
                            break;
                    }

         
                    // Skip over whitespace after key
                    for (endIndex = curIndex; endIndex < length; endIndex++)
                        if (whiteSpaceChars.indexOf(line.charAt(endIndex)) == -1)
                            break;

                    // Check for key/value separators
                    if  ((endIndex < length) &&
                            (strictKeyValueSeparators ==line.charAt(endIndex))) {
                        endIndex++;
                    }

                    // Skip over whitespace after other separators
                    for (; endIndex < length; endIndex++)
                        if (whiteSpaceChars.indexOf(line.charAt(endIndex)) == -1)
                            break;

                    // The key keeps any whitespace just before '=', e.g. 'a b = c' gives key 'a b
                    // ' and value 'c'; a line with no '=' leaves curIndex at length, so the whole
                    // rest becomes the key with an empty value.
                    String key = line.substring(startIndex, curIndex);
                    String value = (curIndex < length) ?
                                   line.substring(endIndex, length) : "";
                    
                    put(loadConvert(key), loadConvert(value));
                }
            }
        }
    }

    /*
     * Checks whether the line ends with an odd number of escape characters
     */
    private boolean continueLine(String line)
    {
        int slashCount = 0;
        int index = line.length() - 1;
        // Counts backslashes backwards from the end; an even count means they escape each other,
        // so two trailing slashes do not continue the line while three do.
        while((index >= 0) && line.charAt(index--) == '\\')
            slashCount++;
        return (slashCount % 2 == 1);
    }
    
    /*
	 * Converts escaped &#92;uxxxx sequences and the escapes
     * \t, \r, \n and \f back to characters; any other escaped
     * character is kept without its preceding slash
     */
    private String loadConvert (String theString) {
    	char aChar;
		int len = theString.length();
		StringBuilder outBuffer = new StringBuilder(len);
	
		for(int x=0; x<len; ) {
		    aChar = theString.charAt(x++);
		    if (aChar == '\\') {
				aChar = theString.charAt(x++);
				if(aChar == 'u') {
				    // Read the xxxx
				    int value=0;
				    for (int i=0; i<4; i++) {
						aChar = theString.charAt(x++);
						switch (aChar) {
						  case '0': case '1': case '2': case '3': case '4':
						  case '5': case '6': case '7': case '8': case '9':
						     // Builds the character four bits per hex digit, e.g. digits 0, 0, 4,
						     // 1 give 0, 0, 4, then 65, and 'A' is appended; any non-hex digit
						     // throws IllegalArgumentException.
						     value = (value << 4) + aChar - '0';
						     break;
						  case 'a': case 'b': case 'c':
						  case 'd': case 'e': case 'f':
						     value = (value << 4) + 10 + aChar - 'a';
						     break;
						  case 'A': case 'B': case 'C':
						  case 'D': case 'E': case 'F':
						     value = (value << 4) + 10 + aChar - 'A';
						     break;
						  default:
			                  throw new IllegalArgumentException(
			               "Malformed \\uxxxx encoding.");
						}

				    }
				    outBuffer.append((char)value);
				} else {
				    // Only t, r, n and f map to control characters; any other escaped character,
				    // such as '=' or a second backslash, is appended as itself without the slash.
				    if (aChar == 't') aChar = '\t';
				    else if (aChar == 'r') aChar = '\r';
				    else if (aChar == 'n') aChar = '\n';
				    else if (aChar == 'f') aChar = '\f';
				    outBuffer.append(aChar);
				}
		    } else {
				outBuffer.append(aChar);
			}
		}

		// Return result
		return outBuffer.toString();
    }
}

package com.pelvonia.asteria.util.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;

/**
 * The parser which based on MessageFormat.
 * <p>
 * You can define {@link MessageFormat#MessageFormat(String) java.text.MessageFormat}
 * pattern as description for CSV like format file
 * and parse with this.
 * <p>
 * Each line of the data file matches regarding {@link MessageFormat}
 * and separated its variable fields.
 * If failed to match, an exception will be thrown.
 * <pre>
 *  
 *  MessageFormatParser parser =
 *    new MessageFormatParser("hello {0}.{1} goodbye.", reader);
 *    
 *  String[] result = parser.parseNextLine();
 * 
 * </pre>
 * If you give the a text line, for example "hello World.Bye goodbye."
 * then #parseNextLine() gives String array which has 2 element,
 * result[0] = "World" and result[1] = "Bye".
 * And #parseNextLine() gives null when the stream ended, 
 * then you could stop recording and end data loading. 
 *  
 */
public class MessageFormatParser implements TextParser {

    private MessageFormat _pattern;
    
    private BufferedReader _reader;

    /**
     * @param pattern description as MessageFormat pattern
     * @param reader data input reader
     */
    public MessageFormatParser(
            String pattern, Reader reader) {
        // The pattern uses MessageFormat syntax, so a literal apostrophe must be written as two,
        // and an invalid pattern throws IllegalArgumentException.
        _pattern = new MessageFormat(pattern);
        _reader = new BufferedReader(reader);
    }
    
    public void dispose() throws ParseException {
        if (_reader != null) {
            try {
                _reader.close();
            } catch (IOException e) {
                throw new ParseException(
                        e, getClass().getCanonicalName(), "Failed to close Reader.");
            }
            _reader = null;
        }
    }

    /**
     * Returns null at end of input; a line that does not match the pattern throws ParseException
     * with the line in its message.
     */
    public String[] parseNextLine() throws ParseException {
        // get line
        String line = readNextLine();
        if (line == null) {
            return null;
        }
        // do matching
        Object[] results = null;
        try {
            results = _pattern.parse(line);
        } catch (java.text.ParseException e) {
            throw new ParseException(
                    new IllegalStateException(),
                    getClass().getCanonicalName(), "Failed to match.[" + line + "]");
        }
        // create record, set attributes
        int count = results.length;
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            // Plain {n} arguments come back as Strings, so toString keeps the matched text.
            items[i] = results[i].toString();
        }
        return items;
    }

    private String readNextLine() throws ParseException {
        String recod = null;
        try {
            // Line terminators are stripped; null means end of input.
            recod = _reader.readLine();
        } catch (IOException e) {
            throw new ParseException(e, getClass().getCanonicalName(), "Failed to read.");
        }
        return recod;
    }

}

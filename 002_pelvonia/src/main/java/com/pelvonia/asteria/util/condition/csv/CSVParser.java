/*
 * Reads a whole CSV stream into memory as a vector of records, each a vector of field strings,
 * handing the tokenizing to a general CSV parser configured here; CSVFilter places the returned
 * table at index 0 of the vector it evaluates.
 */
package com.pelvonia.asteria.util.condition.csv;

import com.pelvonia.asteria.util.condition.InputFormatException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 *
 * Helper parser for CSV data.
 *
 */
class CSVParser
{
    static Vector<Vector<String>> parse (InputStream is,
        String charset, int lines, boolean excel,
        char separator, char quote)
      throws InputFormatException
    {
        Vector<Vector<String>> records = new Vector<Vector<String>>();
        try
        {
            com.pelvonia.asteria.usutils.parsers.CSVParser parser = new com.pelvonia.asteria.usutils.parsers.CSVParser (
                new InputStreamReader (is, charset), excel);
            parser.setCommentStart ("#;!");
            // Escape letters n, r, t and f are paired by position with newline, carriage return,
            // tab and form feed.
            parser.setEscapes ("nrtf", "\n\r\t\f");
            parser.setLinesToSkip (lines);

            // Zero means unset, so the library's own separator and quote defaults stay in effect.
            if (separator != 0) parser.setFieldSeparator (separator);
            if (quote != 0) parser.setQuote (quote);

            String fields[];
            while ( (fields = parser.getLine()) != null)
            {
                Vector<String> fieldVec = new Vector<String>();
                for (int i = 0; i < fields.length; i++)
                {
                    fieldVec.add (i, fields[i]);
                }
                records.add (fieldVec);
            }
            return records;
        }
        catch (Exception e)
        {
            // Any failure, including an unknown charset name, is reported as an
            // InputFormatException without its cause.
            throw new InputFormatException();
        }
    }

}

package com.pelvonia.asteria.util.condition.fixedfield;

import com.pelvonia.asteria.util.condition.InputFormatException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Helper parser for fixed-field records.
 */
class FixedFieldParser
{
    static Vector<Vector<String>> parse (InputStream is, String charset, int[] fieldspecs,
        int lines, FixedFieldFilter.RecordDelimiter delimeter, int recordLength)
        throws InputFormatException
    {

        try
        {
            BufferedReader in = new BufferedReader
                (new InputStreamReader (is, charset));

            Vector<Vector<String>> records = new Vector<Vector<String>>();
            String line;
            char[] cbuf;
            int bytesRead;

            // 0 means the length comes from the last field end, e.g. {0,4,5,9} gives 10.
            if (recordLength == 0)
            {
                recordLength = fieldspecs [fieldspecs.length - 1] + 1;
            }
            // Allocated in both modes, although only fixed-width reading uses it.
            cbuf = new char [recordLength];

            while (true)
            {
                if (delimeter == FixedFieldFilter.RD_NEWLINE)
                {
                    // readLine drops the line terminator, so fields never include it.
                    line = in.readLine ();
                }
                else
                {
                    bytesRead = in.read (cbuf);

                    // A short read or end of input stops parsing; a trailing partial record is
                    // discarded.
                    if (bytesRead == cbuf.length)
                    {
                        line = new String (cbuf);
                    }
                    else
                    {
                        line = null;
                    }
                }

                if (line == null) break;

                // The first lines records are read and dropped; in fixed-width mode each one
                // consumes a full record length.
                if (lines == 0)
                {
                    Vector<String> fields = new Vector<String>();
                    for (int i = 0; i < fieldspecs.length; i += 2)
                    {
                        int start = fieldspecs [i];
                        // Field ends are inclusive, so 1 is added for substring's exclusive end.
                        int end = fieldspecs [i + 1] + 1;

                        // A short line is clipped, so the last field holds what is there; a start
                        // past the line end throws and becomes InputFormatException.
                        if (end > line.length())
                        {
                            end = line.length();
                        }

                        String field = line.substring (start, end);
                        field = field.trim ();
                        fields.add (field);
                    }

                    records.add (fields);
                }
                else
                {
                    lines--;
                }
            }
            return records;
        }
        catch (Exception e)
        {
            // Every failure, including an empty fieldspecs or bad charset, becomes one
            // InputFormatException without the cause.
            throw new InputFormatException();
        }
    }
}

package com.pelvonia.asteria.util.condition.csv;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputStreamQueryBasedConditionFilter;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.field.FQLParser;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.io.InputStream;
import java.util.Vector;

/**
 * Filters CSV data using conditions expressed as FQL statements.
 *
 * <p>{@link #evaluate} reads the whole CSV input into memory, evaluates the
 * condition(s) against it and returns a {@link CSVFilterResult} telling
 * whether or not the input data matches.</p>
 *
 * <p>One {@code CSVFilter} can be used to evaluate the data given in any
 * number of input streams.</p>
 */
public class CSVFilter extends InputStreamQueryBasedConditionFilter
{
    /**
     * Left null, this is passed as the charset name to InputStreamReader, which throws; the
     * failure surfaces as InputFormatException.
     */
    private String encoding;
    private int linesToSkip;
    private boolean isExcelCSV;
    /**
     * 0 for this and quote means the parser's own default is kept; any other char overrides it.
     */
    private char fieldSeparator;
    private char quote;

    /**
     * Creates a {@code CSVFilter} object using the CSVQL statement from
     * which the search conditions are to be extracted.
     *
     * <p>This is functionally equivalent to {@link CSVFilter#CSVFilter(String,
     * String, NamedImmutableValueList)} setting the {@code NamedImmutableValueList}
     * parameter to {@code null}.</p>
     *
     * @param 	csvql		A valid FQL string.
     * @param enc			The encoding of the CSV data input.
     *
     * @throws 	ConditionFilterException		The input {@code csvql} argument
     * could not be parsed.
     */
    public CSVFilter (String csvql, String enc)
      throws ConditionFilterException
    {
       // Null means the condition gets no substitution values.
       this (csvql, enc, null);
    }

    /**
     * Creates a {@code CSVFilter} object using the CSVQL statement from
     * which the search conditions are to be extracted. A
     * {@code NamedImmutableValueList} object can also be specified to provide
     * the constants to be used in the query statement.
     *
     * @param 	csvql		A valid FQL string.
     * @param	enc			The encoding of the CSV data input.
     * @param	variables	Substitution values
     *
     * @throws 	ConditionFilterException		The input {@code csvql} argument
     * could not be parsed.
     */
    public CSVFilter (String csvql, String enc,
        NamedImmutableValueList variables)
      throws ConditionFilterException
    {
       super (csvql, variables);
       encoding = enc;
       fieldSeparator = 0;
       quote = 0;
       linesToSkip = 0;
       isExcelCSV = false;

       // Parsing happens here, so a bad query fails at construction rather than at evaluate.
       FQLParser fp = new FQLParser();
       setCondition (fp.parse (csvql));
    }

    /**
     * Overrides the default field separator character used by the CSV
     * parser. A value of {@code 0} keeps the parser's default.
     *
     * @param   fs  The character to use as field separator.
     */
    public void setFieldSeparator (char fs)
    {
        fieldSeparator = fs;
    }

    /**
     * Overrides the default quote character used by the CSV parser.
     * A value of {@code 0} keeps the parser's default.
     *
     * @param   q  The character to use as quote.
     */

    public void setQuoteCharacter (char q)
    {
        quote = q;
    }

    /**
     * Sets whether or not the CSV data input will be parsed using Excel
     * rules.
     *
     * @param on {@code true} if CSVs are to be parsed using Excel rules,
     * {@code false} otherwise
     */
    public void setIsExcelCSV (boolean on)
    {
        isExcelCSV = on;
    }

    /**
     * Sets the number of lines to not parse at the beginning of a CSV data
     *  input.
     *
     * <p>Some CSVs have a descriptive header before the actual data begins.
     * This function makes the parser disregard a given number of lines
     * before the data.</p>
     *
     * @param   lines   The number of lines to disregard
     */
    public void setLinesToSkip (int lines)
    {
        // Not range-checked here; the count goes to the CSV parser as given.
        linesToSkip = lines;
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.util.condition.InputStreamQueryBasedConditionFilter#evaluate(java.io.InputStream)
     */
    @Override
    public QueryBasedConditionFilterResult evaluate (InputStream is)
      throws ConditionFilterException
    {
        // Order matters: the condition reads the parsed records from index 0, and the variables
        // follow at index 1.
        Vector<Object> v = new Vector<Object> ();
            v.add (CSVParser.parse (is, encoding, linesToSkip,
                isExcelCSV, fieldSeparator, quote));
            v.add (getVariables());
            return new CSVFilterResult (getCondition().evaluate (v));
    }
}

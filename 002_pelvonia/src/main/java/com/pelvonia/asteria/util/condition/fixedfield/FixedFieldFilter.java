package com.pelvonia.asteria.util.condition.fixedfield;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputStreamQueryBasedConditionFilter;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.field.FQLParser;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.io.InputStream;
import java.util.Vector;

/**
 * Filters a fixed-length field record file using conditions expressed as FQL statements.
 *
 * <p>{@link #evaluate} reads the whole input into memory, evaluates the
 * condition(s) against it and returns a {@link FixedFieldFilterResult}
 * telling whether or not the input data matches.</p>
 *
 * <p>The field specifications are pairs of zero-based start and end
 * character indexes (both inclusive); field values are trimmed.</p>
 *
 * <p>One {@code FixedFieldFilter} can be used to evaluate the data
 * given in any number of input streams.</p>
 */
public class FixedFieldFilter extends InputStreamQueryBasedConditionFilter
{

    /**
     * How records are separated: {@link #RD_NEWLINE} reads one record per
     * line, {@link #RD_FIELDWIDTH} reads records of the record length.
     */
    public static class RecordDelimiter
    {
        /**
         * The private constructor keeps instances to the two constants below, which the parser
         * compares by identity.
         */
        private RecordDelimiter() {};
    }

    /**
     * Any delimiter other than RD_NEWLINE, null included, makes the parser read fixed-width
     * blocks.
     */
    public static RecordDelimiter RD_NEWLINE;
    public static RecordDelimiter RD_FIELDWIDTH;

    static {
        RD_NEWLINE = new RecordDelimiter();
        RD_FIELDWIDTH = new RecordDelimiter();
    }
    private String encoding;
    /**
     * Flat pairs of inclusive indexes; e.g. {0,4,5,9} gives two fields of five characters each.
     * The last element also sets the default record length.
     */
    private int[] fieldspecs;
    private int linesToSkip;
    private RecordDelimiter recordDelimiter;
    /**
     * Defaults to 0, which lets the parser derive the length from the last field end.
     */
    private int recordLength;

    /**
     * Creates a {@code FixedFieldFilter} object using the FFQL statement from
     * which the search conditions are to be extracted.
     *
     * <p>This is functionally equivalent to {@link FixedFieldFilter#FixedFieldFilter(String,
     * String, int[], NamedImmutableValueList)} setting the {@code NamedImmutableValueList}
     * parameter to {@code null}.</p>
     *
     * @param ffql A valid FFQL string.
     * @param enc The encoding of the data input.
     * @param fieldspecs Pairs of start and end character indexes of the fields
     *
     * @throws ConditionFilterException The input {@code ffql} argument
     * could not be parsed.
     */
   public FixedFieldFilter (String ffql, String enc, int [] fieldspecs)
      throws ConditionFilterException
   {
      this (ffql, enc, fieldspecs, null);
   }

    /**
     * Creates a {@code FixedFieldFilter} object using the FFQL statement from
     * which the search conditions are to be extracted. A
     * {@code NamedImmutableValueList} object can also be specified to provide
     * the constants to be used in the query statement.
     *
     * @param 	ffql		A valid FFQL string.
     * @param	enc			The encoding of the data input.
     * @param   fieldspecs  Pairs of start and end character indexes of the fields
     * @param	variables	Substitution values
     *
     * @throws 	ConditionFilterException		The input {@code ffql} argument
     * could not be parsed.
     */
   public FixedFieldFilter (String ffql, String enc, int [] fieldspecs,
        NamedImmutableValueList variables)
      throws ConditionFilterException
   {
      super (ffql, variables);
      encoding = enc;
      // The array is stored by reference, so later changes by the caller affect parsing.
      this.fieldspecs = fieldspecs;
      linesToSkip = 0;
      // Newline-delimited reading is the default until setRecordDelimiter is called.
      recordDelimiter = RD_NEWLINE;

      FQLParser fp = new FQLParser();
      setCondition (fp.parse (ffql));
   }

   /**
    * Sets the number of records to not parse at the beginning of a fixed-field
    *  format data input.
    *
    * <p>Some inputs have a descriptive header before the actual data begins.
    * This function makes the parser disregard a given number of records
    * before the data.</p>
    *
    * @param   lines   The number of records to disregard
    */
   public void setLinesToSkip (int lines)
   {
       linesToSkip = lines;
   }

   /**
    * @return The record delimiter in use
    */
   public RecordDelimiter getRecordDelimiter()
   {
       return recordDelimiter;
   }

   /**
    * @param recordDelimiter The record delimiter to use
    */
   public void setRecordDelimiter (RecordDelimiter recordDelimiter)
   {
       this.recordDelimiter = recordDelimiter;
   }

   /**
    * @return The record length, or {@code 0} if it is derived from the
    * field specifications
    */
   public int getRecordLength()
   {
       return recordLength;
   }

   /**
    * @param recordLength The record length, or {@code 0} to derive it from
    * the field specifications
    * @throws InvalidRecordLengthException The length is shorter than the
    * field specifications require
    */
   public void setRecordLength (int recordLength)
      throws InvalidRecordLengthException
   {
       // Record length is needed if reading by specified field width
       // is to be done.

       if (recordLength != 0)
       {
           // The record must reach the last field end; e.g. with a last index of 9 the length must
           // be at least 10. An empty fieldspecs throws ArrayIndexOutOfBoundsException here.
           if (recordLength < fieldspecs [fieldspecs.length - 1] + 1)
           {
               throw new InvalidRecordLengthException (
                   "Specified recordLength is less than that indicated " +
                   "by the field specifications");
           }
       }
       // 0 is stored without checks and means "derive from fieldspecs".
       this.recordLength = recordLength;
   }

    @Override
    public QueryBasedConditionFilterResult evaluate (InputStream is)
      throws ConditionFilterException
    {
        // Same layout as the CSV filter: records at index 0, variables at index 1.
        Vector<Object> v = new Vector<Object> ();
            v.add (FixedFieldParser.parse (is, encoding, fieldspecs,
                linesToSkip, recordDelimiter, recordLength));
            v.add (getVariables());
            return new FixedFieldFilterResult (getCondition().evaluate (v));
    }
}

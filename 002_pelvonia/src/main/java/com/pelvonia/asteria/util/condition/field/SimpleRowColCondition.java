/*
 * Applies one field comparison to cells of a parsed record table chosen by row and column, where
 * -1 means every row or every column. evaluate picks the row range and passes each row to
 * evaluateRecord, which picks the column range and runs the inherited evaluateField on each cell.
 * Only matching results are folded into a running ConditionResult that starts as a false result.
 */
package com.pelvonia.asteria.util.condition.field;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputFormatException;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;
import com.pelvonia.asteria.util.condition.shared.SimpleFieldCondition;

import java.util.Vector;

/**
 * SimpleRowColCondition is a SimpleFieldCondition applied to the fields
 * selected by a row and a column index. An index of {@code -1} selects
 * all rows or all columns.
 */
public class SimpleRowColCondition extends SimpleFieldCondition
{

   private int row;
   private int col;

   SimpleRowColCondition (
      String ql,
      int row,
      int col,
      SimpleCondition.Operator oper,
      String value,
      SimpleCondition.ValueType valueType)
   {
      super (ql, oper, value, valueType);
      this.row = row;
      this.col = col;
   }

   /**
    * @see SimpleFieldCondition#evaluate
    */
   @Override
   @SuppressWarnings("unchecked")
   public ConditionResult evaluate (Vector<Object> v) throws ConditionFilterException
   {
      // Index 0 holds the record table built by the filter's parser; the variables at index 1 are
      // not read here.
      Vector<Vector<Object>> records = (Vector<Vector<Object>>) v.get (0);
      int fromRow, toRow;
      ConditionResult result = new ConditionResult (false);

      try
      {
         // With 4 records, row -1 scans rows 0 to 3 and row 2 scans only row 2; an empty table
         // gives toRow -1, so the false result is returned.
         if (row == -1)
         {
            fromRow = 0;
            toRow = records.size() - 1;
         }
         else
         {
            fromRow = row;
            toRow = row;
         }

         for (int i = fromRow; i <= toRow; i++)
         {
            ConditionResult thisRes = evaluateRecord (records.get (i));

            if (thisRes.getResult())
            {
               result = new ConditionResult (result, thisRes);
            }
         }
         return result;
      }
      catch (ConditionFilterException fe)
      {
         throw fe;
      }
      catch (Exception e)
      {
         // Other failures, such as a row index past the table end, make Vector.get throw, and they
         // are reported as InputFormatException.
         throw new InputFormatException();
      }
   }

   /**
    * Evaluates a single row for field conditions.
    *
    * @param ffields Field vector of Strings
    * @return A ConditionResult object
    * @throws ConditionFilterException FQL specification problem
    */
   private ConditionResult evaluateRecord (Vector<Object> ffields) throws ConditionFilterException
   {
      int fromCol, toCol;

      // With a fixed col, a row shorter than col + 1 fields makes get throw, which the catch below
      // turns into InputFormatException.
      if (col == -1)
      {
         fromCol = 0;
         toCol = ffields.size() - 1;
      }
      else
      {
         fromCol = col;
         toCol = col;
      }

      ConditionResult result = new ConditionResult (false);
      try
      {
         for (int j = fromCol; j <= toCol; j++)
         {
            String thisField = (String) ffields.get (j);
            ConditionResult thisRes = evaluateField (thisField, thisField);

            if (thisRes.getResult())
            {
               result = new ConditionResult (result, thisRes);
            }

         }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         // Insufficient fields.
         throw new InputFormatException();
      }
      return result;
   }
}

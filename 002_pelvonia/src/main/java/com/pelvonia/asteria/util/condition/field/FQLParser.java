/*
 * Parses one FQL condition made of a field block, an operator and a value into a
 * SimpleRowColCondition that holds a row and a column index. parseCond is the override through
 * which the inherited parser hands over each condition at a given offset; it returns the offset
 * after the clause and adds the built condition through the worker.
 */
package com.pelvonia.asteria.util.condition.field;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.IllegalQLException;
import com.pelvonia.asteria.util.condition.shared.ParseWorker;
import com.pelvonia.asteria.util.condition.shared.Parser;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;

import java.util.Vector;

/**
 * FQLParser is a FQL parser.
 */
public class FQLParser extends Parser
{

   private static final String FIELD_TOKEN = "field";

   @Override
   public int parseCond (String fql, int offset, ParseWorker worker)
     throws ConditionFilterException
   {
      int offset0 = offset;

      // The returned vector holds the end offset, then the row and the column read from the field
      // token's index array.
      Vector<Object> v = parseFieldblock (fql, offset);

      offset = ( (Integer) v.get (0)).intValue();
      int row = ( (Integer) v.get (1)).intValue();
      int col = ( (Integer) v.get (2)).intValue();
      offset = skipWhitespace (fql, offset);

      v = parseClause (fql, offset);
      offset = ( (Integer) v.get (0)).intValue();

      // Index 2 of the clause result is a flag; when it is set, the clause is rejected as illegal
      // FQL.
      if ( ( (Boolean) v.get (2)).booleanValue())
         throw new IllegalQLException (fql);

      SimpleCondition.Operator oper =
        (SimpleCondition.Operator) v.get (1);

      SimpleCondition.ValueType valueType =
        (SimpleCondition.ValueType) v.get (4);

      String value;

      // Numeric values do not arrive as Strings, so they are turned into text; values of other
      // types are already Strings.
      if (valueType == SimpleCondition.ValueType.NUMBER)
      {
         value = v.get (3).toString();
      }
      else
      {
         value = (String) v.get (3);
      }
      // The condition keeps the exact source text of its clause: with offset0 5 and offset 20,
      // characters 5 to 19.
      worker.addCondition (
         new SimpleRowColCondition (fql.substring (offset0, offset),
            row, col, oper, value, valueType));
      return offset;
   }

   private Vector<Object> parseFieldblock (String fql, int offset)
      throws ConditionFilterException
   {
      Vector<Object> v = parseArray (
         fql, offset, FIELD_TOKEN, true, true, false);

      // A field block must yield exactly an offset, a row and a column; any other count is
      // illegal.
      if (v.size() != 3) throw new IllegalQLException (fql);
      return v;
   }
}

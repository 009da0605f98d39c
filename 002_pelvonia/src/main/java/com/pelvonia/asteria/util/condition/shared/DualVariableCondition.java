package com.pelvonia.asteria.util.condition.shared;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.value.ImmutableValue;

import java.util.Vector;

/**
 * Used with a general-purpose condition parser (e.g. {@link Parser}) to evaluate conditions where one variable is
 * compared against a second variable.
 *
 * <p>When evaluated, the value of the second variable is looked up and used as the comparison value (with its value
 * type inferred from the variable), and the comparison is then done by {@link SimpleVariableCondition}. If the second
 * variable is not found, the result is false.
 */
public class DualVariableCondition extends SimpleVariableCondition
{
   private String category2;
   private String name2;

   public DualVariableCondition(
         String ql,
         String category1,
         String name1,
         Operator op,
         String category2,
         String name2)
   {
      // The value and value type are placeholders, replaced from the second variable on every
      // evaluate.
      super(ql, category1, name1, op, null, ValueType.STRING /*dummy*/);
      this.category2 = category2;
      this.name2 = name2;
      
      return;
   }

   public ConditionResult evaluate(Vector<Object> obj) throws ConditionFilterException
   {
      // get the actual values and then call super

      ConditionResult result = new ConditionResult(false);

      // If the second variable is missing, the result is false without any comparison.
      ImmutableValue variable = getVariable(obj, category2, name2);
      if (variable != null)
      {
         // actual value = the 2nd variable

         String field = variable.toString();
         // Value and type are stored on this instance, so each evaluation overwrites those of the
         // previous one.
         setValue(field);

         // value type can be inferred from the 2nd variable
         ImmutableValue.ImmutableValueType t = variable.getImmutableValueType();
         // Any other value type keeps whatever type was set before: STRING from construction, or
         // the type from the last evaluation.
         if (t == ImmutableValue.ImmutableValueType.TYPE_STRING)
         {
            setValueType(ValueType.STRING);
         }
         else if (  t == ImmutableValue.ImmutableValueType.TYPE_DECIMAL
                 || t == ImmutableValue.ImmutableValueType.TYPE_DOUBLE
                 || t == ImmutableValue.ImmutableValueType.TYPE_INTEGER  )
         {
            setValueType(ValueType.NUMBER);
         }

         // Compares the first variable against the value just set.
         result = super.evaluate(obj);
      }

      return result;
   }
}

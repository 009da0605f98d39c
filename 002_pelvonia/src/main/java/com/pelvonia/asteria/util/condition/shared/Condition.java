package com.pelvonia.asteria.util.condition.shared;

import com.pelvonia.asteria.util.condition.ConditionFilterException;

import java.util.Vector;

/**
 * General condition interface.  Typically used with a general-purpose condition parser (e.g. {@link Parser}).
 * <p>To determine the result of a Condition, the {@link #evaluate(Vector) evaluate} method is called on the Condition,
 * passing in 'obj' as a vector holding the object under test followed by the lists of values the condition may
 * refer to.
 * 
 * @see CompositeCondition
 * @see SimpleCondition
 * @see SimpleVariableCondition
 * @see DualVariableCondition
 */
public abstract class Condition
{
   /**
    * Element 0 of obj is the object under test, which may be null; the value lists the condition
    * refers to follow it.
    */
   public abstract ConditionResult evaluate(Vector<Object> obj)
      throws ConditionFilterException;
}

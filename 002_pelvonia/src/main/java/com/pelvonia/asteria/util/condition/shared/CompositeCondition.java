package com.pelvonia.asteria.util.condition.shared;

import com.pelvonia.asteria.util.condition.ConditionFilterException;

import java.util.Vector;

/**
 * Used with a general-purpose condition parser (e.g. {@link Parser}) to incorporate the logical and (&&)
 * or logical or (||) operators. A single CompositeCondition combines a series of conditions all with the same
 * logical operator. CompositeConditions may be nested by adding one as a subcondition to another via the
 * {@link #addCondition(Condition) addCondition} method.
 *
 * <p>To determine the result of a CompositeCondition, the {@link #evaluate(Vector) evaluate} method is called on each
 * of the constituent {@link Condition}s. The results are then combined according to the {@link Operator} specified
 * when creating the CompositeCondition, stopping as soon as the result is decided.
 */
public class CompositeCondition extends Condition
{
   private Vector<Condition> conditions = new Vector<Condition>();
   private Operator op;
   
   /**
    * Only AND and OR exist because the constructor is private, so operators are compared by
    * identity.
    */
   public static class Operator
   {
      public static final Operator AND = new Operator();
      public static final Operator OR = new Operator();

      private Operator() {}
   };

   public CompositeCondition(Operator op)
   {
      this.op = op;
   }
   
   public void addCondition(Condition condition)
   {
      conditions.add(condition);
   }

   public Operator getOperator()
   {
      return op;
   }
   
   public ConditionResult evaluate(Vector<Object> obj) throws ConditionFilterException
   {
      ConditionResult subRes, res;
      
      // Start from the identity value of the operator, so a composite with no subconditions yields
      // true for AND and false for OR.
      if(op == Operator.AND)
         res = new ConditionResult(true);
      else
         res = new ConditionResult(false);
      
      for(int i = 0; i < conditions.size(); i++)
      {
         Condition condition = conditions.get(i);
         // The same vector is passed unchanged to every subcondition, however deeply nested.
         subRes = condition.evaluate(obj);
         
         // Combining mutates res in place and also collects the query text and matching objects of
         // each subresult.
         if(op == Operator.AND)
            res.and(subRes);
         else if(op == Operator.OR)
            res.or(subRes);
         
         //check if we can short-circuit the evaluate
         if( (op == Operator.AND && !res.getResult()) || (op == Operator.OR && res.getResult()) )
            break; //we can, so do it
      }

      return res;
   }
}

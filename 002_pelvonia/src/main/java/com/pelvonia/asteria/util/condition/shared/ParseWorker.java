package com.pelvonia.asteria.util.condition.shared;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.IllegalQLException;

import java.util.EmptyStackException;
import java.util.Stack;

/** Builds up condition objects based on information passed through the
 *  startParse, endParse, etc. methods while a parser walks the query.
 *  Parsers obtain a new instance through their createParseWorker() method.
 */
public class ParseWorker
{
   /**
    * The bottom entry is the top-level condition, and each open group adds one entry. A null entry
    * is a placeholder for a level that has no condition yet.
    */
   private Stack<Condition> conditions;

   /**
    * Must be called before anything else: every other method assumes the stack exists and holds
    * the bottom placeholder.
    */
   public void startParse()
   {
      conditions = new Stack<Condition>();
      //push a placeholder, which is replaced when the first condition is parsed
      conditions.push(null);
   }

   public void endParse() throws IllegalQLException
   {
      // Exactly one entry remains only when every group was closed; "($a.b == 1" leaves two
      // entries and is rejected.
      if(conditions.size() != 1)
      {
         throw new IllegalQLException();
      }
   }

   /** Record the start of a grouped condition. */
   public void startGroup() throws IllegalQLException
   {
      //Note: add last, once you've parsed the contents of the group.
      conditions.push(null);
   }

   /** Record the end of a group condition */
   public void endGroup() throws IllegalQLException
   {
      try
      {
         // cond0 is the finished condition of the group, cond1 the level that encloses it.
         Condition cond0 = conditions.pop();
         
         Condition cond1 = conditions.pop();
         // A simple condition at the enclosing level means two conditions stand with no operator
         // between them.
         if(cond1 != null)
         {
            if(cond1 instanceof CompositeCondition)
            {
               CompositeCondition composite = (CompositeCondition)cond1;
               composite.addCondition(cond0);
               conditions.push(composite);
            }
            else
            {
               throw new IllegalQLException();
            }
         }
         else
         {
            //then it was a placeholder entry, so the group's condition
            //takes its place
            conditions.push(cond0);
         }
      }
      catch(EmptyStackException e)
      {
         // Reached when there are more closing than opening parentheses.
         throw new IllegalQLException();
      }
   }

   /** Manage the push/pops to start a new condition off from the last condition.
       However, if operator equals the same operator used to define the last condition,
       it retains the old condition and just puts the new conditions in it */
   public void logicalOperator(CompositeCondition.Operator op)
      throws IllegalQLException
   {
      // A null top means the operator has no left operand, e.g. "&& $a.b == 1" or "( || $a.b ==
      // 1)".
      Condition topLevel = conditions.peek();
      if(topLevel == null)
         throw new IllegalQLException(); //special case: no condition before the operator

      // There is no precedence, only left-to-right grouping. "a || b && c" becomes AND(OR(a, b),
      // c), and "a && b && c" stays one flat AND.
      if(topLevel instanceof CompositeCondition)
      {
         //if we're already inside a complex condition...
         if( ((CompositeCondition)topLevel).getOperator() != op )
         {
            //if it's a different operator, replace by nesting
            CompositeCondition superComposite = new CompositeCondition(op);
            superComposite.addCondition(topLevel);
            //finally, replace the old top level with the new one
            replaceTopLevel(superComposite);
         }
         //otherwise, just leave the latest condition there and wait for a new
         //  condition
      }
      else
      {
         //otherwise, we're starting off a new condition
         //pop off the simple condition and push in a new complex condition
         CompositeCondition composite = new CompositeCondition(op);
         composite.addCondition(topLevel);
         replaceTopLevel(composite);
      }
   }

   public Condition getTopLevel()
   {
      return conditions.peek();
   }

   /**
    * Requires a non-empty stack; the entry on top is discarded.
    */
   public void replaceTopLevel(Condition topLevel)
   {
      conditions.pop();
      conditions.push(topLevel);
   }

   public void addCondition(Condition condition)
      throws ConditionFilterException
   {
      // A placeholder is replaced by the condition. A composite takes it as its next operand. A
      // simple condition on top means an operator is missing, so the query is rejected.
      Condition topLevel = getTopLevel();
      if(topLevel == null)
      {
         replaceTopLevel(condition);
      }
      else if(topLevel instanceof CompositeCondition)
      {
         ((CompositeCondition)topLevel).addCondition(condition);
      }
      else
      {
         throw new IllegalQLException();
      }
   }

   /** Called by the parser, not external users */
   void addCondition(String ql, String category, String name,
         SimpleCondition.Operator op, String value,
         SimpleCondition.ValueType valueType)
      throws ConditionFilterException
   {
      addCondition(new SimpleVariableCondition(ql, category, name, op, value, valueType));
   }

   /** Called by the parser, not external users */
   void addCondition(String ql, String category1, String name1,
         SimpleCondition.Operator op, String category2, String name2)
      throws ConditionFilterException
   {
      addCondition(new DualVariableCondition(ql, category1, name1, op, category2, name2));
   }
}

/*
 * Base for operator comparisons: keeps the query-language text of one condition and defines the
 * shared operator, value-type and wildcard constants that Parser writes into conditions, leaving
 * evaluation to subclasses.
 */
package com.pelvonia.asteria.util.condition.shared;

/** A Condition based on operator comparison.
 * @see SimpleVariableCondition
 */
public abstract class SimpleCondition extends Condition
{
   /** query-language text of this condition */
   private String ql;

   /**
    * The private constructor limits instances to these constants, so operators can be compared by
    * reference.
    */
   public static class Operator
   {
      public static Operator EQUAL = new Operator();
      public static Operator NOT_EQUAL = new Operator();
      public static Operator CONTAINS = new Operator();
      public static Operator NOT_CONTAINS = new Operator();
      public static Operator LESS_THAN = new Operator();
      public static Operator LESS_THAN_OR_EQUAL_TO = new Operator();
      public static Operator GREATER_THAN = new Operator();
      public static Operator GREATER_THAN_OR_EQUAL_TO = new Operator();
      private Operator() {}
   }

   public static class ValueType
   {
      public static ValueType STRING = new ValueType();
      public static ValueType NUMBER = new ValueType();
      private ValueType() {}
   }

   public static final String WILDCARD_STRING = "*";
   /**
    * Parser.parseIndexLikeToken stores these in place of a parsed number when a bracket holds "*"
    * or "$" and indexes are numeric.
    */
   public static final int WILDCARD_INDEX = -1;
   public static final int ONE_BASED_WILDCARD_INDEX = -2;
   
   public SimpleCondition(String ql)
   {
      this.ql = ql;
   }

   protected String getQL()
   {
      return ql;
   }
}

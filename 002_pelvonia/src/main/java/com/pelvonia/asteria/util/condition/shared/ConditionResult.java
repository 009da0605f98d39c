package com.pelvonia.asteria.util.condition.shared;

import java.util.Vector;

public class ConditionResult
{
   private boolean result;
   private String ql;
   private Vector<Object> matchingObjects;
   
   /**
    * The vector is stored as given, not copied. A result built from another result therefore
    * shares its vector, and clearing or adding here changes both.
    */
   private ConditionResult(boolean result,
         String ql,
         Vector<Object> matchingObjects,
         Object additionalMatchingObject)
   {
      this.result = result;
      this.ql = ql;
      this.matchingObjects = matchingObjects;
      
      // A false result never carries matching objects: its vector is always emptied, even if it
      // was passed in with content.
      if(result)
      {
         if(additionalMatchingObject != null)
            this.matchingObjects.add(additionalMatchingObject);
      }
      else
      {
         this.matchingObjects.clear();
      }

      return;
   }
   
   public ConditionResult(boolean result, Object matchingObject)
   {
      this(result, null, new Vector<Object>(), matchingObject);
      return;
   }

   public ConditionResult(boolean result)
   {
      this(result, null);
      return;
   }

   /** Creates a successful result that keeps the query language of 'existing' (or, if that is undefined, of
    *  'additional') and the matching objects of 'existing', to which the first matching object of 'additional'
    *  is added
    */
   public ConditionResult(ConditionResult existing, ConditionResult additional)
   {
      // Always true whatever the two inputs hold, and it adds to the vector of 'existing' itself.
      this(true,
            (existing.ql != null ? existing.ql : additional.ql),
            existing.matchingObjects,
            (additional.matchingObjects.size() > 0
               ? additional.matchingObjects.elementAt(0) : null ) );
      return;
   }

   /** Creates a result with the outcome of 'additionalConditionResult' and the given query language; on success its
    *  matching objects are kept and 'matchingObject' is added to them, otherwise there are no matching objects
    */
   public ConditionResult(String additionalQueryLanguage,
         Object matchingObject, ConditionResult additionalConditionResult)
   {
      // On failure a fresh vector is cleared instead of the one in 'additionalConditionResult', so
      // that result keeps its matches.
      this(additionalConditionResult.result, additionalQueryLanguage,
            (additionalConditionResult.result
               ? additionalConditionResult.matchingObjects : new Vector()),
            (additionalConditionResult.result
               ? matchingObject : null) );

      return;
   }

   public ConditionResult(String additionalQueryLanguage, ConditionResult additionalConditionResult)
   {
      this(additionalQueryLanguage, null, additionalConditionResult);
      return;
   }

   public boolean getResult()
   {
      return result;
   }

   public String getQL()
   {
      return ql;
   }

   public Vector<Object> getMatchingObjects()
   {
      return matchingObjects;
   }

   /**
    * Query texts are joined in order, e.g. "$p.x < 5" and "$p.y == \"a\"" give "$p.x < 5 && $p.y
    * == \"a\"". Once false, the result stays false, with no text and no matches.
    */
   public void and(ConditionResult res)
   {
      result &= res.result;
      if(result)
      {
         //AND the query strings to build the result
         if(ql != null && res.ql != null)
            ql += " && ";
         else if(res.ql != null)
            ql = "";
         if(res.ql != null)
            ql += res.ql;
         
         //copy over any subcond vector matching objects
         matchingObjects.addAll(res.matchingObjects);
      }
      else
      {
         ql = null;
         matchingObjects.clear();
      }
      return;
   }

   /**
    * Once true, the result stays true. It can only be false here when both sides are false, and
    * then the text and matches are dropped.
    */
   public void or(ConditionResult res)
   {
      result |= res.result;
      if(result)
      {
         //OR the query strings to build the result
         if(ql != null && res.ql != null)
            ql += " || ";
         else if(res.ql != null)
            ql = "";
         if(res.ql != null)
            ql += res.ql;
         
         //copy over any subcond vector matching objects
         matchingObjects.addAll(res.matchingObjects);
      }
      else
      {
         ql = null;
         matchingObjects.clear();
      }
      return;
   }
}

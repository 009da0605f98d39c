package com.pelvonia.asteria.util.condition.shared;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.IllegalQLException;

import java.math.BigDecimal;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A general-purpose parser of simple condition expressions (of the format &lt;key&gt; &lt;operation&gt; &lt;value&gt;, e.g.
 *     "$category.name == &lt;value&gt;")
 */
public class Parser
{
   //basic language elements of the query language
   private static final String AND_TOKEN="&&"; //token parsed by the Parser as an AND
   /**
    * Matched only exactly at the current index; "&" or "|" on its own is not an operator.
    */
   private static final String OR_TOKEN="||"; //token parsed by the Parser as an OR
   private static final String WILDCARD_TOKEN = "*";
   private static final String ONE_BASED_WILDCARD_TOKEN = "$";
   protected static final char OPEN_GROUP = '(';
   protected static final char CLOSE_GROUP = ')';
   protected static final char OPEN_BRACKET = '[';
   protected static final char CLOSE_BRACKET = ']';
   protected static final char OPEN_QUOTE = '"';
   protected static final char CLOSE_QUOTE = '"';
   protected static final char FIELD_CHAR = '.';
   protected static final String OPERATOR_CHARS="=!~<>";

   /**
    * Starts a variable reference such as "$category.name". Inside brackets the same character is
    * the one-based wildcard instead.
    */
   private static final char VARIABLE_INTRO_CHAR = '$';

   /**
    * Called once per parse, so each parse gets a fresh stack; subclasses may return their own
    * worker.
    */
   public ParseWorker createParseWorker()
   {
      return new ParseWorker();
   }

   /**
    * Handles conditions that do not start with '$'. Here they are always rejected; an override
    * must return the index just past the condition it parsed.
    */
   public int parseCond(String ql, int index, ParseWorker worker)
      throws ConditionFilterException
   {
      throw new IllegalQLException(ql);
   }

   /**
    * Reads condition, operator, condition and so on to the end of the string, then returns the
    * single top-level condition.
    */
   public Condition parse(String ql) throws ConditionFilterException
   {
      //createParseWorker() creates a new worker for each parse
      ParseWorker worker = createParseWorker();

      int index = 0;
      worker.startParse();
      do
      {
         index = skipWhitespace(ql, index);
         index = parseCondition(ql, index, worker);
         index = skipWhitespace(ql, index);

         if(index < ql.length())
         {
            // True only if the token starts exactly at index.
            if(ql.indexOf(AND_TOKEN, index) == index)
            {
               index += AND_TOKEN.length();

               worker.logicalOperator(CompositeCondition.Operator.AND);
            }
            else if(ql.indexOf(OR_TOKEN, index) == index)
            {
               index += OR_TOKEN.length();

               worker.logicalOperator(CompositeCondition.Operator.OR);
            }
            else
            {
               // Anything else between two conditions is an error, e.g. "$a.b == 1 $c.d == 2".
               throw new IllegalQLException(ql);
            }
         }
      } while(index < ql.length());
      worker.endParse();

      return worker.getTopLevel();
   }

   /**
    * Only space, tab, CR and LF are skipped. At the end of the string this returns ql.length(),
    * because the exception just ends the loop.
    */
   protected int skipWhitespace(String ql, int index)
   {
      try
      {
         while(ql.charAt(index)==' ' || ql.charAt(index)=='\t' ||
               ql.charAt(index)=='\r' || ql.charAt(index)=='\n')
         {
            index++;
         }
      }
      catch (IndexOutOfBoundsException e) {}

      return index;
   }

   private int parseCondition(String ql, int index, ParseWorker worker)
      throws ConditionFilterException
   {
      // Each '(' opens one group level, so "((" pushes two placeholders.
      while(ql.charAt(index) == OPEN_GROUP)
      {
         index++;
         index = skipWhitespace(ql, index);
         worker.startGroup();
      }
      if (ql.charAt(index) == VARIABLE_INTRO_CHAR)
      {
         index = parseVariableCond(ql, index, worker);
      }
      else
      {
         index = parseCond(ql, index, worker);
      }

      if(index < ql.length())
         index = skipWhitespace(ql, index);

      // Each ')' closes one level, and the finished group joins the level around it.
      while(index < ql.length() && ql.charAt(index) == CLOSE_GROUP)
      {
         worker.endGroup();

         index++;
         if(index < ql.length())
            index = skipWhitespace(ql, index);
      }

      return index;
   }

   /**
    * @param indexesAreNumbers   is the index of the element or the name of the element (if the latter, then the
    *    strings within the brackets are used)
    * @param allowMultipleIndexes true if multiple indexes may be specified in the path (e.g. if "field" string [2] [6]
    *    is legal)
    * @param allowOneBasedWildcard true if "$" Parser.ONE_BASED_WILDCARD_TOKEN is a legal array index
    * @return vector of {Integer, String} representing index after parseable data, and then either the index of the
    *    array or the fieldname name of the data being queried
    */
   protected Vector<Object> parseArrayOrFieldname(String ql, int index,
         String prefix, boolean indexesAreNumbers, boolean allowMultipleIndexes,
         boolean allowOneBasedWildcard)
      throws ConditionFilterException
   {
      //the first element is a placeholder for the end index, set later
      Vector<Object> ret = new Vector<Object>();
      // If the character at index is neither '[' nor '.', only this null placeholder is returned.
      ret.add(0, null);

      if(prefix != null)
      {
         if(ql.indexOf(prefix, index) == index)
            index += prefix.length();
         else throw new IllegalQLException(ql);
      }

      if(ql.charAt(index) == Parser.OPEN_BRACKET)
      {
         ret =
            parseArray(ql, index, null, indexesAreNumbers, allowMultipleIndexes,
                  allowOneBasedWildcard);
      }
      else if(ql.charAt(index) == Parser.FIELD_CHAR)
      {
         // The field runs up to the next operator character, or up to a " &&" or " ||" if that
         // comes first. Trailing spaces are trimmed, and index advances only by the trimmed
         // length.
         index++;

         //start out using all operator chars as delimiters
         String delim = Parser.OPERATOR_CHARS;
         String field = extractVarblockOrField(ql, index, delim);

         index += field.length();

         ret.set(0, index);
         ret.add(1, field);
      }

      return ret;
   }

   /**
    * @param indexesAreNumbers   is the index of the element or the name of the element (if the latter, then the
    *    strings within the brackets are used)
    * @param allowMultipleIndices true if multiple indices are legal (e.g. if [2] [6] is legal)
    * @param allowOneBasedWildcard true if the $ (ONE_BASED_WILDCARD_INDEX) array index is allowable
    * @return vector of {Integer, [Integer | String]+} representing index after parseable data
    *                            and indices down the array to parse
    */
   protected Vector<Object> parseArray(String ql, int index, String prefix,
         boolean indexesAreNumbers, boolean allowMultipleIndices,
         boolean allowOneBasedWildcard)
      throws ConditionFilterException
   {
      //this method returns a vector of the following format:
      //{Integer (index into array), {Integer | String}+ (indices down the array)}
      //the first element is a placeholder, set later
      Vector<Object> ret = new Vector<Object>();
      ret.add(0, null);
      
      if(prefix != null)
      {
         if(ql.indexOf(prefix, index) == index)
            index += prefix.length();
         else throw new IllegalQLException(ql);
      }

      // Square brackets here, e.g. "[2][*]" gives {end index, 2, WILDCARD_INDEX} when indexes are
      // numbers.
      Vector<Object> subVec = parseIndexLikeToken(
            ql, index,
            Parser.OPEN_BRACKET, Parser.CLOSE_BRACKET,
            indexesAreNumbers, allowMultipleIndices, allowOneBasedWildcard);

      ret.set(0, subVec.get(0));
      for(int i = 1; i < subVec.size(); i++)
         ret.add(i, subVec.get(i));

      return ret;
   }

   /** @return vector of {Integer (index AFTER parseable data), CompOp}
    */
   protected Vector<Object> parseOperator(String ql, int index)
      throws ConditionFilterException
   {
      if(index >= ql.length())
         throw new IllegalQLException(ql);

      //the first element is a placeholder for the end index, set later
      Vector<Object> vec = new Vector<Object>();
      vec.add(0, null);

      // Two-character operators are checked one character beyond the first, e.g. "<=" advances
      // index by 2 and "<" by 1.
      switch(ql.charAt(index))
      {
         case '=':
            vec.add(SimpleCondition.Operator.EQUAL);
            index++;
            if(index < ql.length() && ql.charAt(index) == '=')
               index++;
            break;
         case '<':
            index++;
            if(ql.charAt(index) == '=')
            {
               index++;
               vec.add(SimpleCondition.Operator.LESS_THAN_OR_EQUAL_TO);
            }
            else vec.add(SimpleCondition.Operator.LESS_THAN);
            break;
         case '>':
            index++;
            if(ql.charAt(index) == '=')
            {
               index++;
               vec.add(SimpleCondition.Operator.GREATER_THAN_OR_EQUAL_TO);
            }
            else vec.add(SimpleCondition.Operator.GREATER_THAN);
            break;
         case '~':
            index++;
            if(ql.charAt(index) == '=')
            {
               index++;
               vec.add(SimpleCondition.Operator.CONTAINS);
            }
            break;
         case '!':
            index++;
            if(ql.charAt(index) == '=')
            {
               index++;
               vec.add(SimpleCondition.Operator.NOT_EQUAL);
            }
            else if(ql.charAt(index) == '~')
            {
               index++;
               vec.add(SimpleCondition.Operator.NOT_CONTAINS);
            }
            break;
      }

      // A lone '~', or a '!' followed by anything but '=' or '~', adds no operator and is rejected
      // here.
      if(vec.size() < 2) //if operator was defined (if case arrived at above)
         throw new IllegalQLException(ql); //there will be two elements (index, op) in vec

      vec.set(0, index);
      return vec;
   }

   /** Obtain from the string with current location at 'index' either: wildcard
    *  token, quoted-string value, variable reference, or number/boolean value.
    *
    * @return vector of {Integer (index AFTER parseable data), Boolean
    *    (TRUE if variable value and must be obtained at runtime; FALSE
    *    if hard value), ...}. For a variable the remaining elements are the
    *    category and name Strings; otherwise they are the value and its
    *    SimpleCondition.ValueType
    */
   protected Vector<Object> parseValue(String ql, int index)
      throws ConditionFilterException
   {
      if(index >= ql.length())
         throw new IllegalQLException(ql);

      //the first element is a placeholder for the end index, set later
      Vector<Object> vec = new Vector<Object>();
      vec.add(0, null);

      // A bare '*' becomes the wildcard string value, not a number.
      if(ql.indexOf(WILDCARD_TOKEN, index) == index)
      {
         vec.add(Boolean.FALSE);
         vec.add(WILDCARD_TOKEN);
         vec.add(SimpleCondition.ValueType.STRING);
         index += WILDCARD_TOKEN.length();
      }
      else if(ql.charAt(index) == OPEN_QUOTE)
      {
         // The quote character both opens and closes the value, and there is no escape, so the
         // value ends at the next '"' and cannot contain one. A second quoted part directly after
         // it is rejected.
         Vector<Object> subVec = parseIndexLikeToken(
               ql, index,
               OPEN_QUOTE, CLOSE_QUOTE, false, false, false);

         index = (Integer)subVec.get(0);

         vec.add(Boolean.FALSE);
         vec.add(subVec.get(1)); //the quoted string
         vec.add(SimpleCondition.ValueType.STRING);
      }
      else if(ql.charAt(index) == VARIABLE_INTRO_CHAR)
      {
         Vector<Object> subVec = parseVarblock(ql, index, true /*bRight*/);
         index = (Integer)subVec.get(0);
         
         vec.add(Boolean.TRUE);
         vec.add(subVec.get(1)); //the category
         vec.add(subVec.get(2)); //the name
      }
      else
      {
         try
         {
            //try boolean or numeric conversion
            StringTokenizer tokenizer =
               new StringTokenizer(ql.substring(index), " )");
            // If only spaces or ')' remain, nextToken throws, which the catch turns into
            // IllegalQLException.
            String token = tokenizer.nextToken();
            index += token.length();

            vec.add(Boolean.FALSE);
            if("true".equalsIgnoreCase(token))
               vec.add(Boolean.TRUE.toString());
            else if("false".equalsIgnoreCase(token))
               vec.add(Boolean.FALSE.toString());
            else
               vec.add(new BigDecimal(token));
            vec.add(SimpleCondition.ValueType.NUMBER);
         }
         catch(Exception e)
         {
            throw new IllegalQLException(ql);
         }
      }

      vec.set(0, index);
      return vec;
   }

   /**
    * @param indexesAreNumbers   is the index of the element or the name of the element (if the latter, then the
    *    strings within the brackets are used)
    * @param allowMultipleIndices true if multiple indices are legal (e.g. if [2] [6] is legal)
    * @param allowOneBasedWildcard true if the $ (ONE_BASED_WILDCARD_INDEX) array index is allowable
    * @return vector of {Integer (index AFTER parseable data),
    *                    SUB-Integer (array index down the tree; first
    *                            element is array root)} or
    *                   {Integer (index AFTER parseable data),
    *                    SUB-String (associative name index down the tree;
    *                            first element is array root)} or
    * throws IllegalQLException if string not of legal array form
    */
   protected Vector<Object> parseIndexLikeToken(String ql, int index,
         char openIndexChar, char closeIndexChar,
         boolean indexesAreNumbers, boolean allowMultipleIndices,
         boolean allowOneBasedWildcard)
      throws ConditionFilterException
   {
      //the first element is a placeholder for the end index, set later
      Vector<Object> ret = new Vector<Object>();
      ret.add(0, null);

      while(index < ql.length() && ql.charAt(index) == openIndexChar)
      {
         // One bracket has already been read; a second is rejected unless multiple indices are
         // allowed.
         if(ret.size() > 1 && !allowMultipleIndices)
            throw new IllegalQLException(ql);

         int thisIndexNum = 0;
         String thisIndexStr;

         index++;
         int endIndex = ql.indexOf(closeIndexChar, index);
         if(endIndex != -1) //if index terminator is present
         {
            thisIndexStr = ql.substring(index, endIndex);
            // "*" becomes WILDCARD_INDEX (-1) for numeric indexes and the string "*" for names.
            // "$" becomes ONE_BASED_WILDCARD_INDEX (-2) for numeric indexes and stays "$" for
            // names.
            if(thisIndexStr.equals(Parser.WILDCARD_TOKEN)) //wildcard set --
            {                 //if index, NOT associative name index
               if(indexesAreNumbers)
                  thisIndexNum = SimpleCondition.WILDCARD_INDEX;
               else thisIndexStr = Parser.WILDCARD_TOKEN;
            }
            else if(thisIndexStr.equals(Parser.ONE_BASED_WILDCARD_TOKEN)) //$ allowed --
            {                 //if index, NOT associative name index
               if(!allowOneBasedWildcard)
                  throw new IllegalQLException(ql);
               else if(indexesAreNumbers)
                  thisIndexNum = SimpleCondition.ONE_BASED_WILDCARD_INDEX;
            }
            else
            {
               if(indexesAreNumbers)
                  thisIndexNum = Integer.parseInt(thisIndexStr);
            }
         }
         else
         {
            throw new IllegalQLException(ql);
         }

         // Moves index onto the closing character that was found at endIndex.
         index += thisIndexStr.length();
         if(ql.charAt(index) == closeIndexChar)
            index++;
         else throw new IllegalQLException(ql);

         if(indexesAreNumbers)
            ret.add(thisIndexNum);
         else ret.add(thisIndexStr);
      }

      // At least one opening character must be present at index, otherwise the token is illegal.
      if(ret.size() < 2)
         throw new IllegalQLException(ql);

      ret.set(0, index);
      return ret;
   }

   private int parseVariableCond(String ql, int index, ParseWorker worker)
      throws ConditionFilterException
   {
      Vector<Object> vec;
      int startIndex = index;
      
      // The left side is delimited only by operator characters, not by ')'.
      vec = parseVarblock(ql, index, false /*!bRight*/);
      index = (Integer)vec.get(0);
      
      String category = (String)vec.get(1);
      String name = (String)vec.get(2);

      index = skipWhitespace(ql, index);
      
      //the operator
      vec = parseOperator(ql, index);
      index = (Integer)vec.get(0);
      
      SimpleCondition.Operator op = (SimpleCondition.Operator)vec.get(1);
      
      index = skipWhitespace(ql, index);
      
      vec = parseValue(ql, index);
      index = (Integer)vec.get(0);
      
      // A variable on the right-hand side yields a DualVariableCondition, which compares two
      // variables at evaluation time.
      if((Boolean)vec.get(1))
      {
         String category2 = (String)vec.get(2);
         String name2 = (String)vec.get(3);
         // The stored query text runs from the '$' to the end of the value, e.g. "$p.x >= 10".
         worker.addCondition(ql.substring(startIndex, index),
            category, name, op, category2, name2);
      }
      else
      {
         SimpleCondition.ValueType valueType = (SimpleCondition.ValueType)vec.get(3);

         String value;
         if(valueType == SimpleCondition.ValueType.NUMBER)
            value = vec.get(2).toString();
         else value = (String)vec.get(2);
         worker.addCondition(ql.substring(startIndex, index),
            category, name, op, value, valueType);
      }
      
      return index;
   }

   /** @return vector of {Integer (index AFTER parseable data), String (category),
    *    String (name)}
    */
   private Vector<Object> parseVarblock(String ql, int index, boolean bRight)
      throws ConditionFilterException
   {
      if(ql.charAt(index) != VARIABLE_INTRO_CHAR)
         throw new IllegalQLException(ql);

      //the first element is a placeholder for the end index, set later
      Vector<Object> vec = new Vector<Object>();
      vec.add(0);  //see above comment
      
      ++index;
      try
      {
         //start out using all operator chars as delimiters

         String delim = Parser.OPERATOR_CHARS;
         // A right-hand variable may end at ')', as in "($a.b == $c.d)".
         if(bRight) //expression is a value
            //a value may be followed by the close of a group
            delim = delim + Parser.CLOSE_GROUP;

         String varblock = extractVarblockOrField(ql, index, delim);
         // The split is at the first dot, so "$a.b.c" gives category "a" and name "b.c". Without a
         // dot the query is rejected.
         int pos = varblock.indexOf("."); //category and name are separated by a dot
         if(-1 == pos)
            throw new IllegalQLException(ql);
         String category = varblock.substring(0, pos);
         String name = varblock.substring(pos + 1);
         index += varblock.length();

         vec.add(category);
         vec.add(name);
      }
      catch(Exception e)
      {
         // Any failure in tokenizing or splitting is reported as an illegal query.
         throw new IllegalQLException(ql);
      }

      vec.set(0, index);
      return vec;
   }

   private String extractVarblockOrField(String ql, int index, String delim)
   {
      // '&' and '|' are not delimiters, so the token can run past the variable. "c.d && $e.f " is
      // cut at " &&" to "c.d".
      StringTokenizer tokenizer =
         new StringTokenizer(ql.substring(index), delim);
      String token = tokenizer.nextToken();

      int indexLogicalOp = -1;
      // A logical operator is recognized inside the token only when a space precedes it; "c.d&&"
      // is not cut.
      int indexAnd = token.indexOf(" " + Parser.AND_TOKEN);
      int indexOr  = token.indexOf(" " + Parser.OR_TOKEN );
      if(indexAnd !=-1 || indexOr !=-1)
      {
         if(indexAnd ==-1)
            indexLogicalOp = indexOr;
         else if(indexOr ==-1)
            indexLogicalOp = indexAnd;
         else indexLogicalOp = Math.min(indexOr, indexAnd);
      }
      if(indexLogicalOp != -1)
         token = token.substring(0, indexLogicalOp);
      // Only trailing spaces are trimmed, and callers advance their index by the trimmed length.
      return StringUtil.trimTrailingSpaces(token);
   }

   /**
    * @return vector of {Integer (index AFTER parseable data), CompOp,
    *                    followed by the elements returned by parseValue after its index}
    */
   protected Vector<Object> parseClause(String ql, int index)
      throws ConditionFilterException
   {
      //the first element is a placeholder for the end index, set later
      Vector<Object> vec = new Vector<Object>();
      // Result layout: end index, operator, then the elements parseValue returns after its own
      // index.
      vec.add(0); //see above comment

      //the operator
      Vector<Object> subVec = parseOperator(ql, index);
      index = (Integer)subVec.get(0);
      vec.add(subVec.get(1));

      index = skipWhitespace(ql, index);

      subVec = parseValue(ql, index);
      vec.set(0, subVec.get(0));
      for(int i = 1; i < subVec.size(); i++)
         vec.add(subVec.get(i));

      return vec;
   }
}

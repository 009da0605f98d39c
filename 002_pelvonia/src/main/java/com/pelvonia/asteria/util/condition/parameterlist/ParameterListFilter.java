/*
 * Parses the condition string once, at construction, into a Condition tree and reuses that tree on
 * every evaluate call. Evaluation hands the tree a three-slot vector (no object under test, the
 * parameter list, then the variable list) and wraps the outcome in a ParameterListFilterResult.
 * The InputStream argument is not read.
 */
package com.pelvonia.asteria.util.condition.parameterlist;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputStreamQueryBasedConditionFilter;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.Parser;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.io.InputStream;
import java.util.Vector;

/**
 * A filter that evaluates a query expression, parsed with {@link Parser}, against a list of parameters and an
 * optional list of variables.
 */
public class ParameterListFilter extends InputStreamQueryBasedConditionFilter
{
   private NamedImmutableValueList parameters;
   
   public ParameterListFilter(String condition, NamedImmutableValueList parameters, NamedImmutableValueList variables)
      throws ConditionFilterException
   {
      super(condition, variables);
      
      this.parameters = parameters;

      // Parsing here makes a malformed condition fail when the filter is built rather than when it
      // is evaluated.
      setCondition(new Parser().parse(condition));
   }
   
   public ParameterListFilter(String condition, NamedImmutableValueList parameters)
      throws ConditionFilterException
   {
      this(condition, parameters, null);
   }
   
   @Override
   public QueryBasedConditionFilterResult evaluate(InputStream input)
      throws ConditionFilterException
   {
      // Slot order follows the Condition contract of object under test first, then the value
      // lists; nothing is tested here, so slot 0 stays null.
      Vector<Object> vec = new Vector<Object>();
      vec.add(null);
      vec.add(parameters);
      vec.add(getVariables());
      return new ParameterListFilterResult(getCondition().evaluate(vec));
   }
}

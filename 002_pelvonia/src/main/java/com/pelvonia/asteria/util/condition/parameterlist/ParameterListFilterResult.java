/*
 * Carries a ConditionResult as the QueryBasedConditionFilterResult that
 * ParameterListFilter.evaluate returns.
 */
package com.pelvonia.asteria.util.condition.parameterlist;

import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;

public class ParameterListFilterResult extends QueryBasedConditionFilterResult
{
   /**
    * Package-private, so only this package creates instances.
    */
   ParameterListFilterResult(ConditionResult conditionResult)
   {
      super(conditionResult);
   }
}

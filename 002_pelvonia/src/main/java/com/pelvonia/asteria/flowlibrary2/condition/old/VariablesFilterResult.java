/*
 * Wraps a ConditionResult as a query-based filter result whose string form also shows the
 * inherited query.
 */
package com.pelvonia.asteria.flowlibrary2.condition.old;

import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;

public class VariablesFilterResult extends QueryBasedConditionFilterResult
{
	/**
	 * Package-private, so only this package can create instances.
	 */
	VariablesFilterResult(ConditionResult conditionResult)
	{
		super(conditionResult);
	}

	public String toString()
	{
		// The query text is appended after the superclass text.
		return super.toString() + ", pql=" + getQuery();
	}
}

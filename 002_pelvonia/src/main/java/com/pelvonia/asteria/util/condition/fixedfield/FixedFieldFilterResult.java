/*
 * Wraps the ConditionResult produced when FixedFieldFilter evaluates parsed fixed-field records;
 * only this package can construct it.
 */
package com.pelvonia.asteria.util.condition.fixedfield;

import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;

public class FixedFieldFilterResult extends QueryBasedConditionFilterResult
{
    FixedFieldFilterResult (ConditionResult res)
    {
        super (res);
    }
}

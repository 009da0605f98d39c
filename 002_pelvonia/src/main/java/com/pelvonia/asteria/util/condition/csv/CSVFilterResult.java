/*
 * Wraps the ConditionResult produced when CSVFilter evaluates parsed CSV input; its
 * package-private constructor keeps creation within this package.
 */
package com.pelvonia.asteria.util.condition.csv;

import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;

/**
 * The result object returned by {@link CSVFilter#evaluate}.
 */
public class CSVFilterResult extends QueryBasedConditionFilterResult
{
    CSVFilterResult (ConditionResult crn)
    {
        super (crn);
    }
}

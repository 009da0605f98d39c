/*
 * Record-specific filter result type that adds no behaviour and passes the given condition result
 * straight to QueryBasedConditionFilterResult.
 */
package com.pelvonia.asteria.flowlibrary2.condition.record;

import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;

public class RecordFilterResult extends QueryBasedConditionFilterResult {

    public RecordFilterResult(final ConditionResult expressions) {
        super(expressions);
    }

}

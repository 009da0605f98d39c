/*
 * Wraps the condition's result as the XMLFilter result; only this package can construct it.
 */
package com.pelvonia.asteria.util.condition.xml;

import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;

public class XMLFilterResult extends QueryBasedConditionFilterResult {
    // 結果を構築します。
    XMLFilterResult(ConditionResult res) {
        super(res);
    }
}

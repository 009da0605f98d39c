/*
 * Carries the ConditionResult of a parsed MIME query, which MIMEFilter.evaluate returns as the
 * filter's result.
 */
package com.pelvonia.asteria.util.condition.mime;

import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;

public class MIMEFilterResult extends QueryBasedConditionFilterResult {
  /**
   * Package-private, so only classes in this package can create these results.
   */
  MIMEFilterResult(ConditionResult res) {
    super(res);
  }
}

/*
 * Keeps the largest value seen. With no values the result is undefined.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;

import java.math.BigDecimal;

public class MaxCalculator extends AbstractAggregationCalculator {

	private BigDecimal _max = null;

	public MaxCalculator(AggregationCalcInfo calcInfo) {
		super(calcInfo);
	}

	public void doAddValue(BigDecimal decimalValue) {
		if (_max == null) {
			_max = decimalValue ;
		} else {
			// BigDecimal.max compares by numeric value. For ties such as 2.0 and 2.00 it keeps the
			// earlier value and that value's scale.
			_max = _max.max(decimalValue);
		}
	}

	protected BigDecimal getCalcValue() {
		return _max;
	}
}

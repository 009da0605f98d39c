/*
 * Keeps the smallest value seen. With no values the result is undefined.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;

import java.math.BigDecimal;

public class MinCalculator extends AbstractAggregationCalculator {

	private BigDecimal _min = null;

	public MinCalculator(AggregationCalcInfo calcInfo) {
		super(calcInfo);
	}

	public void doAddValue(BigDecimal decimalValue) {
		if (_min == null) {
			_min = decimalValue;
		} else {
			// BigDecimal.min compares by numeric value. For ties such as 2.0 and 2.00 it keeps the
			// earlier value and that value's scale.
			_min = _min.min(decimalValue);
		}
	}

	protected BigDecimal getCalcValue() {
		return _min;
	}
}

/*
 * Counts how many times addValue is called, whatever the values are.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

public class CountCalculator extends AbstractAggregationCalculator {
	
	private int _count = 0;

	public CountCalculator(AggregationCalcInfo calcInfo) {
		super(calcInfo);
	}

	/**
	 * Skipping the conversion means every call counts, null or unconvertible values included, and
	 * no failure mode is applied.
	 */
	public void addValue(Value value) {
		doAddValue(null);
	}

	public void doAddValue(BigDecimal decimalValue) {
		_count++;
	}

	/**
	 * With no values the result is 0 rather than undefined.
	 */
	protected BigDecimal getCalcValue() {
		return BigDecimal.valueOf(_count);
	}
}

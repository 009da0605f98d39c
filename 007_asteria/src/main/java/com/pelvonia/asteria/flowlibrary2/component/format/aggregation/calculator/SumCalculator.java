/*
 * Adds up every converted value exactly. With no values the result is undefined, not zero.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;

import java.math.BigDecimal;

public class SumCalculator extends AbstractAggregationCalculator {
	
	private BigDecimal _sum = BigDecimal.ZERO;
	
	/**
	 * This flag separates "no values added" from a real sum of 0. For example, an empty input
	 * gives undefined, while the inputs 2 and -2 give 0.
	 */
	private boolean _isCalculated = false;

	public SumCalculator(AggregationCalcInfo calcInfo) {
		super(calcInfo);
	}

	public void doAddValue(BigDecimal decimalValue) {
		_sum = _sum.add(decimalValue);
		_isCalculated = true;
	}

	protected BigDecimal getCalcValue() {
		if (!_isCalculated) {
			return null;
		}

		return _sum;
	}
}

package com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;

import java.math.BigDecimal;
import java.math.MathContext;

public class AverageCalculator extends AbstractAggregationCalculator {

	private final SumCalculator _sumCalculator;
	private final CountCalculator _countCalculator;
	
	/**
	 * Holds its own sum and count, so both see exactly the values that passed conversion. Ignored
	 * values change neither.
	 */
	public AverageCalculator(AggregationCalcInfo calcInfo) {
		super(calcInfo);
		_countCalculator = new CountCalculator(calcInfo);
		_sumCalculator = new SumCalculator(calcInfo);
	}

	public void doAddValue(BigDecimal decimalValue) {
		_sumCalculator.doAddValue(decimalValue);
		_countCalculator.doAddValue(decimalValue);
	}

	protected BigDecimal getCalcValue() {
		BigDecimal sum = _sumCalculator.getCalcValue();
		BigDecimal count = _countCalculator.getCalcValue();
		
		if(count.compareTo(BigDecimal.ZERO) == 0) {
			// 分母がゼロの場合
			return null;
		}
		
		// Divides at the configured scale. For example, sum 10 and count 3 at scale 2 with HALF_UP
		// give 3.33. A negative scale (no rounding) keeps 34 significant digits, so 7 and 2 give 3.5.
		if(getCalcInfo().getScale() < 0) {
			return sum.divide(count, new MathContext(34, getCalcInfo().getRoundingMode()));
		}
		return sum.divide(count, getCalcInfo().getScale(), getCalcInfo().getRoundingMode());
	}
}

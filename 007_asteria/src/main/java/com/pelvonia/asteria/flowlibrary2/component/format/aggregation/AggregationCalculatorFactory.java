/*
 * Picks the calculator class for an aggregation type and shares one settings object with it. Each
 * call returns a new instance with its own running state, so a calculator is never shared between
 * two aggregations.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator.AverageCalculator;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator.CountCalculator;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator.DistinctCountCalculator;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator.MaxCalculator;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator.MinCalculator;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator.SumCalculator;

public class AggregationCalculatorFactory {

	/**
	 * The private constructor keeps callers on the static getInstance method.
	 */
	private AggregationCalculatorFactory() {
	}
	
	/**
	 * SUM, AVG, MAX, MIN and COUNT each map to their own class. DCOUNT, and also a null type, fall
	 * through to DistinctCountCalculator, because null compares unequal to every constant.
	 */
	public static AggregationCalculator getInstance(AggregationItem.AggregationType type, AggregationCalcInfo calcInfo) {
		if(type == AggregationItem.AggregationType.SUM) {
			return new SumCalculator(calcInfo);
		} else if (type == AggregationItem.AggregationType.AVG) {
			return new AverageCalculator(calcInfo);
		} else if (type == AggregationItem.AggregationType.MAX) {
			return new MaxCalculator(calcInfo);
		} else if (type == AggregationItem.AggregationType.MIN) {
			return new MinCalculator(calcInfo);
		} else if (type == AggregationItem.AggregationType.COUNT) {
			return new CountCalculator(calcInfo);
		} else {
			return new DistinctCountCalculator(calcInfo);
		}
	}
}

/*
 * Contract for one running aggregate: feed each value to addValue, then read the result with calc.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation;

import com.pelvonia.asteria.value.Value;

public interface AggregationCalculator {
	public void addValue(Value value) throws ValueConvertException;
	public Value calc();
}

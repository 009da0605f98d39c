/*
 * Counts distinct values by their string form. All null values together count once.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;
import com.pelvonia.asteria.value.Value;

import java.util.Set;
import java.util.TreeSet;

public class DistinctCountCalculator extends CountCalculator {
	private Set<Object> _keys = new TreeSet<>();
	private boolean _alreadyAddNull = false;

	public DistinctCountCalculator(AggregationCalcInfo calcInfo) {
		super(calcInfo);
	}

	@Override
	public void addValue(Value value) {
		// Keys are compared as strings, so the number 1 and the text "1" count as one value.
		Object key = (value != null && !value.isNull()) ? value.strValue() : null;
		if(key == null) {
			if(_alreadyAddNull) {
				return;
			}
			_alreadyAddNull = true;
			super.addValue(value);
		} else {
			// Set.add returns false for a key already seen, so only the first occurrence of each
			// key reaches the counter.
			if(_keys.add(key)) {
				super.addValue(value);
			}
		}
	}
}

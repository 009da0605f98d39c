/*
 * Holds the settings that every calculator reads: the result scale and rounding mode, and the mode
 * used when a value cannot become a decimal. AbstractAggregationCalculator reads the scale,
 * rounding mode and failure mode.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation;

import java.math.RoundingMode;

public class AggregationCalcInfo {
	
	private final int _scale;
	private final RoundingMode _roundingMode;
	private final boolean _ignoreNull;
	private final boolean _ignoreEmptyString;
	/**
	 * Expected values are "zero", "ignore" or "error". Any other value makes the calculator throw
	 * IllegalArgumentException on the first failed conversion.
	 */
	private final String _convertFailedMode;

	public AggregationCalcInfo(int scale, String roundingMode,
			boolean ignoreNull, boolean ignoreEmptyString,
			String convertFailedMode) {
		_scale = scale;
		// valueOf needs an exact enum constant name such as "HALF_UP", and throws
		// IllegalArgumentException for any other text.
		_roundingMode = RoundingMode.valueOf(roundingMode);
		_ignoreNull = ignoreNull;
		_ignoreEmptyString = ignoreEmptyString;
		_convertFailedMode = convertFailedMode;
	}

	public int getScale() {
		return _scale;
	}

	public RoundingMode getRoundingMode() {
		return _roundingMode;
	}

	public boolean isIgnoreNull() {
		return _ignoreNull;
	}

	public boolean isIgnoreEmptyString() {
		return _ignoreEmptyString;
	}
	
	public String getConvertFailedMode() {
		return _convertFailedMode;
	}
}

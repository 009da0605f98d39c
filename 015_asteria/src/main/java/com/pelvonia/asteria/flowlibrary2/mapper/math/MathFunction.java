/*
 * Shared base for the math mapper functions: a rule for picking double or decimal arithmetic, a
 * check that rejects non-finite doubles, and the HALF_UP mode used for both division and
 * rescaling.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class MathFunction extends Function {

	protected static final int CALCTYPE_DECIMAL = 0;
	protected static final int CALCTYPE_DOUBLE = 1;

	protected static final RoundingMode DECIMAL_DIVIDE_MODE = RoundingMode.HALF_UP;

	protected static final BigDecimal DECIMAL_ZERO = new BigDecimal("0");

	/**
	 * Any input with a non-null, non-double value forces decimal; an empty array or all-null
	 * values give double.
	 */
	public static int arbiterCalcType(Value[] in) {
		for (int i = 0; i < in.length; i++) {
			if (in[i].getValue() != null
					&& in[i].getType() != Value.TYPE_DOUBLE) {
				return CALCTYPE_DECIMAL;
			}
		}
		return CALCTYPE_DOUBLE;
	}

	public static void checkDouble(double v) throws MapperException {
		if (Double.isNaN(v)) {
			throw new MapperException(2301, "NaN");
		}
		if (Double.isInfinite(v)) {
			throw new MapperException(2301, "Infinity");
		}
	}

}

/*
 * Rounds the single input to Position decimal places, using the rounding mode named by Mode, and
 * writes the BigDecimal result.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ROUND extends MathFunction {
	private static final String FUNCTION_NAME = "ROUND";
	private static final String PROPERTY_POSITION = "Position";
	private static final String PROPERTY_MODE = "Mode";
	private static final String MODE_UP = "UP";
	private static final String MODE_DOWN = "DOWN";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	protected void internalInit() {
		registProperty(PROPERTY_POSITION, Value.TYPE_INTEGER, true);
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
	}

	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		int pos = (int) getPropertyInteger(PROPERTY_POSITION);
		// Mode is matched case-insensitively; anything other than UP or DOWN falls back to
		// HALF_UP.
		String mode = getPropertyString(PROPERTY_MODE).toUpperCase();
		BigDecimal v = in[0].decimalValue();

		RoundingMode roundingMode = RoundingMode.HALF_UP;

		if (MODE_UP.equals(mode)) {
			roundingMode = RoundingMode.UP;
		} else if (MODE_DOWN.equals(mode)) {
			roundingMode = RoundingMode.DOWN;
		}

		out.setValue(round(v, pos, roundingMode));
	}

	private static BigDecimal round(BigDecimal v, int s,
			RoundingMode roundingMode) {
		// Shifting the point makes the target digit the units digit so that setScale(0) can round
		// it. For example, 12.345 at position 2 with UP becomes 1234.5, then 1235, then 12.35. A
		// negative position rounds left of the point, so 123.4 at -1 becomes 120.
		return v.movePointRight(s).setScale(0, roundingMode).movePointLeft(s);
	}

}

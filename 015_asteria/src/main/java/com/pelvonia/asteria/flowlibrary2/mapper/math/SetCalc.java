/*
 * Reduces any number of inputs to their sum, minimum, maximum or average, chosen by the
 * Calculation property. postCompile maps Calculation and Scale into fields, then execute
 * dispatches to one helper per mode. Each helper asks arbiterCalcType whether every non-null input
 * is a double. If so, it works in double; otherwise it works in BigDecimal, where a non-negative
 * Scale fixes the result's digits with HALF_UP.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

public class SetCalc extends MathFunction {

	private static final String FUNCTION_NAME = "SetCalc";
	private static final String PROPERTY_CALCULATION = "Calculation";
	private static final String PROPERTY_SCALE = "Scale";

	private static final int CALC_SUM = 1;
	private static final int CALC_MIN = 2;
	private static final int CALC_MAX = 3;
	private static final int CALC_AVERAGE = 4;

	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * Stays at Sum until postCompile recognises another Calculation name; matching ignores case,
	 * and an unknown name keeps the current mode.
	 */
	private int _calcMode = CALC_SUM;

	/**
	 * -1 means no rescaling; empty, non-numeric or negative Scale text leaves decimal results at
	 * their natural scale.
	 */
	private int _scale = -1;

	protected void internalInit() {
		registProperty(PROPERTY_CALCULATION, Value.TYPE_STRING, true);
		registProperty(PROPERTY_SCALE, Value.TYPE_STRING, false);
	}

	public int getMinInputCount() {
		return 1;
	}

	public int getMaxInputCount() {
		return -1;
	}

	protected void postCompile() throws MapperException {
		String calcProp = getPropertyString(PROPERTY_CALCULATION);
		if (calcProp.equalsIgnoreCase("Sum")) {
			_calcMode = CALC_SUM;
		} else if (calcProp.equalsIgnoreCase("Min")) {
			_calcMode = CALC_MIN;
		} else if (calcProp.equalsIgnoreCase("Max")) {
			_calcMode = CALC_MAX;
		} else if (calcProp.equalsIgnoreCase("Average")) {
			_calcMode = CALC_AVERAGE;
		}

		String scale = getPropertyString(PROPERTY_SCALE);
		if (scale != null && scale.length() > 0) {
			try {
				_scale = Integer.parseInt(scale);
			} catch (NumberFormatException e) {
			}
		}
	}

	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {

		// 計算結果はOutputにセットされる

		switch (_calcMode) {
		case CALC_SUM:
			sum(context, in, out);
			break;
		case CALC_MIN:
			min(context, in, out);
			break;
		case CALC_MAX:
			max(context, in, out);
			break;
		case CALC_AVERAGE:
			average(context, in, out);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	private void min(ExecuteContext context, Value[] in, Value out)
			throws MapperException {

		switch (arbiterCalcType(in)) {
		case CALCTYPE_DOUBLE:
			// Starting at the largest finite double means any finite input replaces it; a NaN
			// input fails the < test and is skipped.
			double ret = Double.MAX_VALUE;
			for (int i = 0; i < in.length; i++) {
				double vv = in[i].doubleValue();
				if (vv < ret) {
					ret = vv;
				}
			}
			out.setValue(ret);
			break;

		case CALCTYPE_DECIMAL:
		default:
			BigDecimal ret2 = in[0].decimalValue();
			for (int i = 1; i < in.length; i++) {
				BigDecimal v = in[i].decimalValue();
				ret2 = ret2.min(v);
			}
			if (_scale >= 0) {
				// Digits beyond the Scale are rounded with DECIMAL_DIVIDE_MODE. For example, 1.25 at
				// Scale 1 gives 1.3.
				ret2 = ret2.setScale(_scale, DECIMAL_DIVIDE_MODE);
			}
			out.setValue(ret2);
			break;
		}
	}

	private void max(ExecuteContext context, Value[] in, Value out)
			throws MapperException {

		switch (arbiterCalcType(in)) {
		case CALCTYPE_DOUBLE:
			// -Double.MAX_VALUE is the most negative finite double, whereas Double.MIN_VALUE would
			// be the smallest positive one.
			double ret = -Double.MAX_VALUE;
			for (int i = 0; i < in.length; i++) {
				double vv = in[i].doubleValue();
				if (vv > ret) {
					ret = vv;
				}
			}
			out.setValue(ret);
			break;

		case CALCTYPE_DECIMAL:
		default:
			BigDecimal ret2 = in[0].decimalValue();
			for (int i = 1; i < in.length; i++) {
				BigDecimal v = in[i].decimalValue();
				ret2 = ret2.max(v);
			}
			if (_scale >= 0) {
				ret2 = ret2.setScale(_scale, DECIMAL_DIVIDE_MODE);
			}
			out.setValue(ret2);
			break;
		}
	}

	private void sum(ExecuteContext context, Value[] in, Value out)
			throws MapperException {

		switch (arbiterCalcType(in)) {
		case CALCTYPE_DOUBLE:
			double sum = 0;
			for (int i = 0; i < in.length; i++) {
				double vv = in[i].doubleValue();
				// Each input is checked, so a NaN or infinite input aborts with error 2301 rather
				// than making the whole sum non-finite.
				checkDouble(vv);
				sum += vv;
			}
			out.setValue(sum);
			break;

		case CALCTYPE_DECIMAL:
		default:
			// The zero has scale 0, so the sum takes the largest input scale: 1.5 + 2.25 gives
			// 3.75.
			BigDecimal sum2 = DECIMAL_ZERO;
			for (int i = 0; i < in.length; i++) {
				BigDecimal v = in[i].decimalValue();
				sum2 = sum2.add(v);
			}
			if (_scale >= 0) {
				sum2 = sum2.setScale(_scale, DECIMAL_DIVIDE_MODE);
			}
			out.setValue(sum2);
			break;
		}
	}

	private void average(ExecuteContext context, Value[] in, Value out)
			throws MapperException {

		switch (arbiterCalcType(in)) {
		case CALCTYPE_DOUBLE:
			double sum = 0;
			for (int i = 0; i < in.length; i++) {
				double vv = in[i].doubleValue();
				checkDouble(vv);
				sum += vv;
			}
			// The double average is the plain sum divided by the input count, with no Scale
			// applied.
			out.setValue(sum / in.length);
			break;
		case CALCTYPE_DECIMAL:
		default:
			BigDecimal sum2 = DECIMAL_ZERO;
			for (int i = 0; i < in.length; i++) {
				BigDecimal v = in[i].decimalValue();
				sum2 = sum2.add(v);
			}
			try {
				// Without Scale the quotient keeps the sum's scale, so inputs 1 and 2 average to 3
				// / 2 = 2 with HALF_UP; Scale 1 gives 1.5.
				if (_scale >= 0) {
					out.setValue(sum2.divide(new BigDecimal(in.length),
							_scale, DECIMAL_DIVIDE_MODE));
				} else {
					out.setValue(sum2.divide(new BigDecimal(in.length),
							DECIMAL_DIVIDE_MODE));
				}
			} catch (ArithmeticException e) {
				throw new MapperException(e);
			}
			break;
		}
	}

}

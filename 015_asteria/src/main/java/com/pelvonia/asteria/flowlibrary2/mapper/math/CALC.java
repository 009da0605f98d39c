/*
 * Applies one arithmetic operation, picked by the Calculation property, to the first input and the
 * Data operand, and writes the result to the output value. postCompile must run before execute,
 * because it turns the Calculation, Formula and Scale strings into the fields that execute reads.
 * Only the first input's type decides between double and BigDecimal arithmetic, and the Data
 * operand is converted to match.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.math.BigInteger;

public class CALC extends MathFunction {
	private static final String FUNCTION_NAME = "CALC";

	private static final String PROPERTY_CALCULATION = "Calculation";
	private static final String PROPERTY_DATA = "Data";
	private static final String PROPERTY_FORMULA = "Formula";
	private static final String PROPERTY_SCALE = "Scale";

	private static final int CALC_ADD = 1;
	private static final int CALC_SUBTRACT = 2;
	private static final int CALC_DIVIDE = 3;
	private static final int CALC_MULTIPLY = 4;
	private static final int CALC_MOD = 5;

	/**
	 * Stays -1, meaning no rescaling, when Scale is empty or not a number; a negative number has
	 * the same effect.
	 */
	private int _scale = -1;
	private int _calcMode = 0;
	private boolean _bFormulaMode = false;

	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	protected void internalInit() {
		registProperty(PROPERTY_CALCULATION, Value.TYPE_STRING, true);
		registProperty(PROPERTY_DATA, Value.TYPE_DECIMAL, true);
		registProperty(PROPERTY_FORMULA, Value.TYPE_STRING, true);
		registProperty(PROPERTY_SCALE, Value.TYPE_STRING, false);
	}

	public int getMinInputCount() {
		return 1;
	}

	public int getMaxInputCount() {
		return 2;
	}

	protected void postCompile() throws MapperException {
		String calcProp = getPropertyString(PROPERTY_CALCULATION);
		if (calcProp.equals("Add")) {
			_calcMode = CALC_ADD;
		} else if (calcProp.equals("Subtract")) {
			_calcMode = CALC_SUBTRACT;
		} else if (calcProp.equals("Divide")) {
			_calcMode = CALC_DIVIDE;
		} else if (calcProp.equals("Multiply")) {
			_calcMode = CALC_MULTIPLY;
		} else if (calcProp.equals("Mod")) {
			_calcMode = CALC_MOD;
		} else {
			// Names are matched case-sensitively, so any other spelling fails compilation with
			// error 2102.
			throw new MapperException(2102, PROPERTY_CALCULATION, calcProp);
		}

		String formulaProp = getPropertyString(PROPERTY_FORMULA);
		if (formulaProp.length() == 0 || formulaProp.startsWith("Input")) {
			_bFormulaMode = true;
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
		Value fo = getProperty(PROPERTY_DATA, in, 1);
		if (fo == null) {
			throw new MapperException(2102, PROPERTY_DATA, "");
		}

		Value.Type type = in[0].getType();

		if (type == Value.TYPE_DOUBLE) {
			double vv = in[0].doubleValue();
			checkDouble(vv);

			double fvv = fo.doubleValue();

			// Data is normally the left operand: Subtract with input 10 and Data 3 gives 3 - 10 =
			// -7. When Formula is empty or starts with Input, the swap gives 10 - 3 = 7 instead.
			if (_bFormulaMode) {
				double tmp = fvv;
				fvv = vv;
				vv = tmp;
			}

			switch (_calcMode) {
			case CALC_ADD:
				out.setValue(fvv + vv);
				break;
			case CALC_SUBTRACT:
				out.setValue(fvv - vv);
				break;
			case CALC_DIVIDE:
				out.setValue(fvv / vv);
				break;
			case CALC_MULTIPLY:
				out.setValue(fvv * vv);
				break;
			case CALC_MOD:
				out.setValue(fvv % vv);
				break;
			}

		} else {
			BigDecimal v = in[0].decimalValue();
			BigDecimal fv = fo.decimalValue();

			if (_bFormulaMode) {
				BigDecimal tmp = fv;
				fv = v;
				v = tmp;
			}

			BigDecimal ret = null;
			try {
				switch (_calcMode) {
				case CALC_ADD:
					ret = fv.add(v);
					break;
				case CALC_SUBTRACT:
					ret = fv.subtract(v);
					break;
				// With Scale 2, 1 / 3 gives 0.33; without Scale the quotient keeps the left
				// operand's scale, so 1 / 3 gives 0.
				case CALC_DIVIDE:
					if (_scale >= 0) {
						ret = fv.divide(v, _scale, DECIMAL_DIVIDE_MODE);
					} else {
						ret = fv.divide(v, DECIMAL_DIVIDE_MODE);
					}
					break;
				case CALC_MULTIPLY:
					ret = fv.multiply(v);
					break;
				case CALC_MOD:
					// Operands are truncated to integers first, so 7.9 Mod 3.2 is 7 mod 3 = 1.
					// BigInteger.mod never returns a negative result and throws
					// ArithmeticException for a zero or negative modulus.
					BigInteger fvv = fv.toBigInteger();
					BigInteger vv = v.toBigInteger();
					ret = new BigDecimal(fvv.mod(vv));
					break;
				}
				// Every operation's result is rescaled with HALF_UP, so 1.25 at Scale 1 becomes
				// 1.3.
				if (_scale >= 0) {
					ret = ret.setScale(_scale, DECIMAL_DIVIDE_MODE);
				}

				out.setValue(ret);

			} catch (ArithmeticException e) {
				throw new MapperException(e);
			}
		}
	}
}

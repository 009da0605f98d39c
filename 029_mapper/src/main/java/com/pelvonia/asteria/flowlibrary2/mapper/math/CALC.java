/*
 * Applies one binary arithmetic operation, chosen by the Calculation property, between the first
 * input and a Data value. postCompile must run before execute, because it turns the Calculation,
 * Formula and Scale properties into the mode, operand-order and scale fields that execute reads. A
 * double first input is computed in double arithmetic. Every other type goes through BigDecimal,
 * where an optional scale rounds the result half up and arithmetic failures are rethrown as
 * MapperException.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * <p>Description: Calc Function<br></p>
 *
 */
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
     * -1 means no Scale was given or it did not parse, so BigDecimal results keep their natural
     * scale.
     */
    private int _scale = -1;
    private int _calcMode = 0;
    /**
     * When true, the input becomes the left operand and Data the right one; otherwise Data is on
     * the left.
     */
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
    
    /**
     * Calculation names are matched case-sensitively, and an unknown name fails with code 2102. A
     * non-numeric Scale is silently ignored and leaves the field at -1.
     */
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
            throw new MapperException(2102, 
                    PROPERTY_CALCULATION, calcProp);            
        }
        
        String formulaProp = getPropertyString(PROPERTY_FORMULA);
        // Formula mode is on for an empty Formula or one starting with "Input". For example,
        // Subtract with input 10 and Data 3 gives 7 in this mode and -7 otherwise.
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
        
        // The Data operand is fetched through getProperty with the inputs and index 1, and a null
        // result is reported with code 2102.
        Value fo = getProperty(PROPERTY_DATA, in, 1);
        if (fo == null) {
            throw new MapperException(2102, 
                    PROPERTY_DATA, "");            
        }
        
        Value.Type type = in[0].getType();
        // Only the first input's type picks the path: a double input is checked for NaN and
        // infinity, and Data is then read as a double whatever its own type.
        if (type == Value.TYPE_DOUBLE) {
            double vv = in[0].doubleValue();
            checkDouble(vv);
            
            double fvv = fo.doubleValue();
            if (_bFormulaMode) {     // Data, Input1 swap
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
            if (_bFormulaMode) {     // Data, Input1 swap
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
                case CALC_DIVIDE:
                    // With a scale, 10 / 3 at Scale 2 gives 3.33. Without one, the quotient keeps
                    // the left operand's scale, so 10 / 3 gives 3 and 10.0 / 3 gives 3.3. Division
                    // by zero throws ArithmeticException, which is wrapped below.
                    if (_scale >= 0)
                        ret = fv.divide(v, _scale, BigDecimal.ROUND_HALF_UP);
                    else
                        ret = fv.divide(v, BigDecimal.ROUND_HALF_UP);
                        
                    break;
                case CALC_MULTIPLY:
                    ret = fv.multiply(v);
                    break;
                case CALC_MOD:
                    // Fractions are dropped before the mod, and the result is never negative, so
                    // 7.9 mod 3 is 1 and -7 mod 3 is 2. A modulus of zero or less throws
                    // ArithmeticException.
                    BigInteger fvv = fv.toBigInteger();
                    BigInteger vv = v.toBigInteger();
                    ret = new BigDecimal(fvv.mod(vv));
                    break;
                }
                // The scale is applied after every BigDecimal mode, padding or rounding half up as
                // needed.
                if (_scale >= 0)
                    ret = ret.setScale(_scale, BigDecimal.ROUND_HALF_UP);
                out.setValue(ret);
            } catch (ArithmeticException e) {
                throw new MapperException(e);
            }
        }
    }
}

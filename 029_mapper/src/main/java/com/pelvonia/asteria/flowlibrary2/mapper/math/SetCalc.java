/*
 * Folds the inputs into one value: their sum, minimum, maximum or average, chosen by the
 * Calculation property. postCompile must run first to set the mode and optional scale, and execute
 * then dispatches to one of four helpers. Each helper asks arbiterCalcType whether to use double
 * arithmetic, which happens only when every non-null input is a double. Otherwise it works in
 * BigDecimal, where the Scale, if set, rounds the result half up.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

/**
 * <p>Description: Set Calculation Function<br/>
 *                 모든 input을 계산</p>
 */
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
     * Starts as Sum and keeps its current value when Calculation matches none of the four names.
     */
    private int _calcMode = CALC_SUM;
    /**
     * -1 means no usable Scale, so BigDecimal results keep their natural scale.
     */
    private int _scale = -1;
    
    protected void internalInit() {
        registProperty(PROPERTY_CALCULATION,
                Value.TYPE_STRING, true);
        registProperty(PROPERTY_SCALE, Value.TYPE_STRING, false);
    }
    
    public int getMinInputCount() {
        return 1;
    }

    public int getMaxInputCount() {
        return -1;
    }

    /**
     * Names are matched ignoring case, so "sum" and "SUM" both select Sum. A non-numeric Scale is
     * silently ignored.
     */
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
            // Starting from the largest double, each smaller input replaces the running minimum,
            // so 3.5, -2.0 and 7.0 leave -2.0.
            double ret = Double.MAX_VALUE;
            for (int i = 0; i < in.length; i++) {
                double vv = in[i].doubleValue();
                if (vv < ret) {
                    ret = vv;
                }
            }
            out.setValue(ret);
            break;
        default: 
            // The decimal minimum starts from the first input, so at least one input must be
            // present.
            BigDecimal ret2 = in[0].decimalValue();
            for (int i = 1; i < in.length; i++) {
                BigDecimal v = in[i].decimalValue();
                ret2 = ret2.min(v);
            }
            if (_scale >= 0) {
                // Digits beyond the Scale are rounded half up, so 1.25 at Scale 1 gives 1.3.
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
            // -Double.MAX_VALUE is the most negative finite double, so any larger input replaces
            // it; 3.5, -2.0 and 7.0 give 7.0.
            double ret = -Double.MAX_VALUE;
            for (int i = 0; i < in.length; i++) {
                double vv = in[i].doubleValue();
                if (vv > ret) {
                    ret = vv;
                }
            }
            out.setValue(ret);
            break;
        default: 
            BigDecimal ret2 = in[0].decimalValue();
            for (int i = 1; i < in.length; i++) {
                BigDecimal v = in[i].decimalValue();
                ret2 = ret2.max(v);
            }
            if (_scale >= 0) {
                // As with min, digits beyond the Scale are rounded half up.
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
                // Each addend is checked before it is added, so a NaN or infinite input stops the
                // sum with code 2301.
                checkDouble(vv);
                sum += vv;
            }
            out.setValue(sum);
            break;
        default: 
            // Starting from zero at scale 0, the sum takes the largest scale among the inputs, so
            // 1.5 + 2.25 + 3 gives 6.75.
            BigDecimal sum2 = DECIMAL_ZERO;
            for (int i = 0; i < in.length; i++) {
                BigDecimal v = in[i].decimalValue();
                sum2 = sum2.add(v);
            }
            if (_scale >= 0) {
                // Digits beyond the Scale are rounded half up.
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
            // Divides by the input count, so 1.0, 2.0 and 4.0 give 7.0 / 3, about 2.333.
            out.setValue(sum / in.length);
            break;
        default: 
            BigDecimal sum2 = DECIMAL_ZERO;
            for (int i = 0; i < in.length; i++) {
                BigDecimal v = in[i].decimalValue();
                sum2 = sum2.add(v);
            }
            try {
                if (_scale >= 0) {
                    // new BigDecimal((double)n) is exact for a count, so the divisor is the
                    // integer n. With Scale 2, a sum of 7 over 2 inputs gives 3.50.
                    out.setValue(sum2.divide(new BigDecimal((double)in.length),
                            _scale, DECIMAL_DIVIDE_MODE));
                } else {
                    // Without a scale the quotient keeps the sum's scale, so 7 over 2 inputs gives
                    // 4 after rounding half up, and 7.0 over 3 gives 2.3.
                    out.setValue(sum2.divide(new BigDecimal((double)in.length),
                            DECIMAL_DIVIDE_MODE));
                }
            } catch (ArithmeticException e) {
                throw new MapperException(e);
            }
            break;
        }
    }
}

/*
 * Shared base for the math mapper functions. It chooses between double and BigDecimal arithmetic
 * for a set of inputs and rejects double values that are NaN or infinite.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

/**
 * <p>Description: Abstract MathFunction base<br></p>
 *
 */
public abstract class MathFunction extends Function {
    
    protected static final int CALCTYPE_DECIMAL = 0; 
    protected static final int CALCTYPE_DOUBLE = 1; 
    
    protected static final BigDecimal DECIMAL_ZERO = new BigDecimal("0");
    /**
     * Half-up rounding used when SetCalc applies a scale or divides.
     */
    protected static final int DECIMAL_DIVIDE_MODE = BigDecimal.ROUND_HALF_UP;
    
    /**
     * input 파라미터를 분석해서
     * null이 아닌 값이 모두 Double인 경우에만 Double로 계산.
     * 그외에는 Decimal(BigDecimal)로 계산.
     */
    public static int arbiterCalcType(Value[] in) {
        // Null-valued inputs are skipped, so an empty array, or one holding only nulls, yields the
        // double type.
        for (int i = 0; i < in.length; i++) {
            if (in[i].getValue() != null
                    && in[i].getType() != Value.TYPE_DOUBLE) {
                return CALCTYPE_DECIMAL;
            }
        }
        return CALCTYPE_DOUBLE;
    }
    
    /**
     * NaN is reported with code 2301 and the text "NaN"; positive or negative infinity gives the
     * same code with "Infinity".
     */
    public static void checkDouble(double v)
            throws MapperException {
            if (Double.isNaN(v)) {
                throw new MapperException(2301,
                        "NaN");
            }
            
            if (Double.isInfinite(v)) {
                throw new MapperException(2301,
                        "Infinity");
            }
    }
}

/*
 * Maps one input to its absolute value and keeps the result kind tied to the input type. Integers
 * stay long. Doubles stay double after they are checked for NaN and infinity. Every other type is
 * converted to BigDecimal first.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

/**
 * <p>Description: ABS Function<br></p>
 *
 */
public class ABS extends MathFunction {
    
    private static final String FUNCTION_NAME = "ABS";
    
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
    }

    /**
     * Exactly one input connection passes this check.
     */
    public boolean checkInputCount() {
        return getInputList().size() == 1; 
    }
    
    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        Value.Type type = in[0].getType();
        if (type == Value.TYPE_INTEGER) {
            long v = in[0].longValue();
            out.setValue(Math.abs(v));
        } else if (type == Value.TYPE_DOUBLE) {
            double v = in[0].doubleValue();
            checkDouble(v);
            out.setValue(Math.abs(v));
        } else {
            BigDecimal v = in[0].decimalValue();
            out.setValue(v.abs());
        }
    }
}

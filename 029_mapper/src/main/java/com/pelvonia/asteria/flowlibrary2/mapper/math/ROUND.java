/*
 * Rounds one input, taken as a BigDecimal, to the number of decimal places given by Position,
 * using the rounding named by Mode.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

/**
 * <p>Description: RoundNumber Function<br></p>
 *
 */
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
        registProperty(PROPERTY_POSITION,
                Value.TYPE_INTEGER, true);
        registProperty(PROPERTY_MODE,
                Value.TYPE_STRING, true);
    }

    public boolean checkInputCount() {
        return getInputList().size() == 1; 
    }

    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        
        int pos = (int)getPropertyInteger(PROPERTY_POSITION);
        // Mode is compared without regard to case. UP rounds away from zero, DOWN rounds toward
        // zero, and any other text rounds half up.
        String mode = getPropertyString(PROPERTY_MODE).toUpperCase();
        
        BigDecimal v = in[0].decimalValue();
        int roundingMode = BigDecimal.ROUND_HALF_UP;
        if (MODE_UP.equals(mode)) {
            roundingMode = BigDecimal.ROUND_UP;
        } else if (MODE_DOWN.equals(mode)) {
            roundingMode = BigDecimal.ROUND_DOWN;
        }
        out.setValue(round(v, pos, roundingMode));
    }
    
    /**
     * Moves the point s places right, rounds to an integer, then moves it back, so 12.345 at s 2
     * becomes 1234.5, then 1235, then 12.35. A negative s rounds left of the point, so 1234 at s
     * -2 gives 1200.
     */
    private static BigDecimal round(BigDecimal v, int s, int roundingMode) {
        return v.movePointRight(s).setScale(0, roundingMode).
                movePointLeft(s);
    }
}

/*
 * Produces a random number from the Max and Min properties and takes no inputs. The two bounds are
 * swapped when they are given in reverse order.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * <p>Description: Mathemetic Function<br></p>
 *
 */
public class RAND extends MathFunction {
    
    private static final String FUNCTION_NAME = "RAND";
    
    private static final String PROPERTY_MAX = "Max";
    private static final String PROPERTY_MIN = "Min";
    
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_MAX,
                Value.TYPE_INTEGER, true);
        registProperty(PROPERTY_MIN,
                Value.TYPE_INTEGER, true);
    }
    
    public boolean checkInputCount() {
        return getInputList().size() == 0; 
    }

    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        
        int max = (int)getPropertyInteger(PROPERTY_MAX);
        int min = (int)getPropertyInteger(PROPERTY_MIN);
        if (max < min) {
            int tmp = max;
            max = min;
            min = tmp;
        }
        
        // When the larger bound lies between -1 and 1, Min is ignored and a double in [0, 1) is
        // returned.
        if (max >= -1 && max <= 1) {
            out.setValue(Math.random());
        } else {
            // Otherwise the result is a long from min up to but not including max, truncated
            // toward zero; for example, Min 1 and Max 6 give 1 to 5.
            out.setValue((long)(Math.random() * (max - min) + min));
        }
    }
}

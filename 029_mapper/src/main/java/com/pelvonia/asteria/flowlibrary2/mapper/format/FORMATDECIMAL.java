/*
 * Formats the single input with the decimal pattern in the Format property, and returns an empty
 * string for a null input. The pattern is checked and a new formatter is built on every execute
 * call. Integers and doubles use the JDK DecimalFormat, while decimals use the ICU DecimalFormat
 * after their scale is widened.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.math.MathFunction;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * This class converts specified value to Decimal string format (simple java
 * format).
 * (Executable)
 */
public class FORMATDECIMAL extends Function {
    private static final String FUNCTION_NAME = "FORMATDECIMAL";
    private static final String PROPERTY_FORMAT = "Format";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_FORMAT, Value.TYPE_STRING, true);
    }

    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        if (in[0].isNull()) {
            out.setValue("");
        } else {
            String format = getPropertyString(PROPERTY_FORMAT);
            // The pattern is checked only for non-null input, so a null input with an empty
            // pattern still yields an empty string; otherwise error 2102 names the property and
            // its value.
            if (format == null || format.length() == 0) {
                throw new MapperException(2102,
                        PROPERTY_FORMAT, format);
            }
            Value.Type type = in[0].getType();
            if (type == Value.TYPE_INTEGER) {
                long number = in[0].longValue();
                out.setValue(new DecimalFormat(format).format(number));
            } else if (type == Value.TYPE_DECIMAL) {
                BigDecimal number = in[0].decimalValue();

                com.ibm.icu.text.DecimalFormat formatter = new com.ibm.icu.text.DecimalFormat(
                        format);
                // A scale at or below the pattern's maximum fraction digits is raised to one more
                // than that maximum. Widening the scale only adds trailing zeros, so setScale
                // cannot fail here. With pattern 0.00, 1.5 becomes 1.500 and formats as 1.50,
                // while 1.2345 keeps its scale of 4.
                if (number.scale() <= formatter.getMaximumFractionDigits()) {
                    number = number.setScale(formatter.getMaximumFractionDigits() + 1);
                }
                out.setValue(formatter.format(number));

            } else {
                double number = in[0].doubleValue();
                // Other types become double and pass through MathFunction.checkDouble before
                // formatting.
                MathFunction.checkDouble(number);
                out.setValue(new DecimalFormat(format).format(number));
            }
        }
    }
}

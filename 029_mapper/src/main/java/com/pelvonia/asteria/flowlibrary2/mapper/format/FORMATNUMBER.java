/*
 * Formats the single input as a locale-grouped number string for the locale named by the Locale
 * property, and returns an empty string for a null input. execute resolves the locale on each call
 * and passes the value to formatNumber. formatNumber chooses the formatter by value type: the JDK
 * number formatter for integers and doubles, and the ICU one for decimals.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.math.MathFunction;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * This class converts specified value to number string format based on
 * locale.
 * (Executable)
 */
public class FORMATNUMBER extends Function {
    private static final String FUNCTION_NAME = "FORMATNUMBER";

    private static final String PROPERTY_LOCALE = "Locale";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_LOCALE, Value.TYPE_STRING, true);
    }

    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        // The locale property is looked up again on every call, so property changes take effect
        // without rebuilding anything.
        Locale locale = LocaleService.getLocale(getPropertyString(PROPERTY_LOCALE));
        out.setValue(formatNumber(in[0], locale));
    }

    /**
     * Executes the FORMATNUMBER function core with specified value and
     * locale.
     * 
     * @param value
     *            Source value for number formatting.
     * @param locale
     *            Locale for the number format.
     * @return Formatted number string.
     * @throws MapperException
     */
    static String formatNumber(Value value, Locale locale)
            throws MapperException {
        if (value.isNull()) {
            return "";
        }

        Value.Type type = value.getType();
        if (type == Value.TYPE_INTEGER) {
            // Integers are formatted as long; with Locale.US, 1234567 gives 1,234,567.
            long number = value.longValue();
            return java.text.NumberFormat.getNumberInstance(locale).format(
                    number);
        } else if (type == Value.TYPE_DECIMAL) {
            BigDecimal number = value.decimalValue();
            // The ICU formatter receives the BigDecimal itself, so its digits are not first
            // narrowed to double.
            return com.ibm.icu.text.NumberFormat.getNumberInstance(locale)
                    .format(number);

        } else {
            // Any other type is converted to double and passed to MathFunction.checkDouble before
            // formatting.
            double number = value.doubleValue();
            MathFunction.checkDouble(number);

            return java.text.NumberFormat.getNumberInstance(locale).format(
                    number);
        }
    }
}

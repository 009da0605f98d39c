/*
 * Formats the single input as a currency string for the locale named by the Locale property, and
 * returns an empty string for a null input. execute resolves the locale on each call through
 * LocaleService and passes the value to formatCurrency. formatCurrency picks a JDK currency
 * formatter overload by the value's type: long for integers, BigDecimal for decimals and double
 * for everything else.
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
 * This class converts specified value to currency string format based on
 * locale.
 * (Executable)<br>
 * <br>
 * TODO NumberFormat.getCurrencyInstanceは小中学校での四捨五入とは異なることに注意
 */
public class FORMATCURRENCY extends Function {
    private static final String FUNCTION_NAME = "FORMATCURRENCY";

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
        // The property is read and resolved on every call rather than cached, so each execution
        // uses the current property value.
        Locale locale = LocaleService.getLocale(getPropertyString(PROPERTY_LOCALE));
        out.setValue(formatCurrency(in[0], locale));
    }

    /**
     * Executes the FORMATCURRENCY function core with specified value and
     * locale.
     * 
     * @param value
     *            Source value for currency formatting.
     * @param locale
     *            Locale for the currency.
     * @return Formatted currency string.
     * @throws MapperException
     */
    static String formatCurrency(Value value, Locale locale)
            throws MapperException {
        if (value.isNull()) {
            return "";
        }

        Value.Type type = value.getType();
        // Integers stay as long, so large values are formatted without passing through double;
        // with Locale.US, 1234 gives $1,234.00.
        if (type == Value.TYPE_INTEGER) {
            long number = value.longValue();
            return java.text.NumberFormat.getCurrencyInstance(locale).format(
                    number);
        } else if (type == Value.TYPE_DECIMAL) {
            // Decimals are passed as BigDecimal, so digits beyond double precision reach the
            // formatter.
            BigDecimal number = value.decimalValue();

            return java.text.NumberFormat
                    .getCurrencyInstance(locale).format(number);

        } else {
            double number = value.doubleValue();
            // Any type that is neither integer nor decimal is converted to double and passed to
            // MathFunction.checkDouble before formatting.
            MathFunction.checkDouble(number);

            return java.text.NumberFormat.getCurrencyInstance(locale).format(
                    number);
        }
    }
}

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
 * This class converts specified value to percent string format based on
 * locale.
 * (Executable)
 */
public class FORMATPERCENT extends Function {

	private static final String FUNCTION_NAME = "FORMATPERCENT";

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
		// The Locale property is resolved on every call.
		Locale locale = LocaleService.getLocale(getPropertyString(PROPERTY_LOCALE));
		out.setValue(formatPercent(in[0], locale));
	}

	/**
	 * Executes the FORMATPERCENT function core with specified value and
	 * locale.
	 * 
	 * @param value
	 *            Source value for percent formatting.
	 * @param locale
	 *            Locale for the percent formatting.
	 * @return Formatted percent string.
	 * @throws MapperException
	 */
	static String formatPercent(Value value, Locale locale)
			throws MapperException {
		// A null input yields an empty string rather than "0%".
		if (value.isNull()) {
			return "";
		}

		Value.Type type = value.getType();
		// A percent format multiplies by 100, so an integer 1 is shown as 100 percent in the
		// locale's style.
		if (type == Value.TYPE_INTEGER) {
			long number = value.longValue();
			return java.text.NumberFormat.getPercentInstance(locale).format(
					number);
		} else if (type == Value.TYPE_DECIMAL) {
			// Decimal values go through the ICU percent formatter with their exact BigDecimal
			// value. 0.25 is shown as 25 percent.
			BigDecimal number = value.decimalValue();
			return com.ibm.icu.text.NumberFormat.getPercentInstance(locale)
					.format(number);

		} else {
			// Any other type is formatted as a double, after checkDouble has accepted it.
			double number = value.doubleValue();
			MathFunction.checkDouble(number);
			return java.text.NumberFormat.getPercentInstance(locale).format(
					number);
		}
	}
}

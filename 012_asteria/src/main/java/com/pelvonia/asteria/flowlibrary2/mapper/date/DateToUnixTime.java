package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

/**
 * Generates Unix-time Int64-type integer/Int64-type string from Date type<br>
 * 
 * <li>Tag name: DateToUnixTime</li>
 *
 * <h3>[Inputs]</h3>
 * Single input is only accepted and that must be Date type.<br>
 *
 * <h3>[Outputs]</h3>
 * Output is Int64-type integer or Int64-type string depending on <b>OutputType</b> property.
 *
 * <h3>[Attributes]</h3>
 * 
 * <li><b>Required</b><br> 
 * 		<b>TimeUnit</b> Time unit of conversion. "milliseconds" or "seconds" should be selected.<br>
 * 		<b>OutputType</b> Output type of conversion. "Integer" or "String" should be selected.</li>
 *
 * <li><b>Not allowed</b><br> Nothing
 *
 * <h3>[Error Handling]</h3>
 * When this function fails, <code>MapperException</code> will be thrown.<br>
 *
 */
public class DateToUnixTime extends Function {
	private static final String FUNCTION_NAME = "DateToUnixTime";

	// Property names
	private static final String PROPERTY_TIME_UNIT = "TimeUnit";
	private static final String PROPERTY_OUTPUT_TYPE = "OutputType";

	// Property values
	private static final String TIME_UNIT_MILLISECONDS = "milliseconds";
	private static final String TIME_UNIT_SECONDS = "seconds";
	private static final String OUTPUT_TYPE_INTEGER = "Integer";
	private static final String OUTPUT_TYPE_STRING = "String";

	/**
	 * Returns the name of the function.
	 *
	 * @return Function name<br>
	 */
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * Initializes the function.
	 */
	protected void internalInit() {
		// Common
		registProperty(PROPERTY_TIME_UNIT, Value.TYPE_STRING, true);
		registProperty(PROPERTY_OUTPUT_TYPE, Value.TYPE_STRING, true);
	}

	/**
	 * Executes a function
	 * 
	 * @param	context	Execution context
	 * @param	in	Inputted Date typ value
	 * @param	out	Outputted Int64 type or string type value
	 * @throws	MapperException	Any error occurs in processing.<br>
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		try {
			//---- Load property values
			String timeUnit = getPropertyString(PROPERTY_TIME_UNIT);
			String outputType = getPropertyString(PROPERTY_OUTPUT_TYPE);

			//---- Conversion
			BigDecimal bd = BigDecimal.valueOf(in[0].dateValue().getTime());

			// Any value other than "milliseconds" is treated as seconds. Moving the decimal point
			// keeps the fraction, so 1500 ms becomes 1.500.
			if (!timeUnit.equals(TIME_UNIT_MILLISECONDS)) {
				bd = bd.scaleByPowerOfTen(-3);
			}

			Object res;
			// Any value other than "Integer" produces a string.
			if (outputType.equals(OUTPUT_TYPE_INTEGER)) {
				// longValue drops the fraction toward zero: 1.500 gives 1, and -1.500 gives -1.
				res = bd.longValue();
			} else {
				// The string drops the fraction the same way, so 1000 ms in seconds gives "1".
				res = String.valueOf(bd.longValue());
			}
			out.setValue(res);

		} catch (Exception e) {
			// Any failure during loading or conversion reaches the caller as a MapperException.
			throw new MapperException(getMessage(e.getMessage()));
		}
	}
}

/*
 * A mapper function that outputs the first input that is neither null nor, unless
 * `AllowEmptyString` is true, an empty string. `init` resolves the `AllNullBehavior` property once
 * into a field. When no input qualifies, `execute` uses that field to throw, to output the
 * `DefaultValue` string, or to output a null value. `init` must run before `execute`, because the
 * field starts as null.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Objects;

/**
 * 論理コントロールのNullCheck処理を実装します
 *
 */
public class NullCheck extends Function {
	private static final String FUNCTION_NAME = "NullCheck";

	private static final String PROPERTY_ALLOW_EMPTY_STRING = "AllowEmptyString";
	private static final String PROPERTY_ALL_NULL_BEHAVIOR = "AllNullBehavior";
	private static final String PROPERTY_DEFAULT_VALUE = "DefaultValue";

	private static final String ALL_VALUE_NULL = "1";

	/**
	 * Null until `init` runs; a switch on a null enum would throw `NullPointerException`.
	 */
	private AllNullBehavior _allNullBehavior = null;

	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	protected void internalInit() {
		registProperty(PROPERTY_ALLOW_EMPTY_STRING, Value.TYPE_BOOLEAN, false);
		registProperty(PROPERTY_ALL_NULL_BEHAVIOR, Value.TYPE_STRING, false);
		registProperty(PROPERTY_DEFAULT_VALUE, Value.TYPE_STRING, false);
	}

	public void init(MapperComponent mapper, ExecuteContext context) throws MapperException  {
		super.init(mapper, context);
		// An absent or unrecognised property value resolves to `THROW_EXCEPTION` through `from`.
		_allNullBehavior = AllNullBehavior.from(getPropertyString(PROPERTY_ALL_NULL_BEHAVIOR));
	}

	public boolean checkInputCount() {
		final int cnt = getInputList().size();
		// At least one input is required; there is no upper limit.
		return cnt > 0;
	}

	public void execute( ExecuteContext context, Value[] in, Value out) throws MapperException {
		boolean bAllowEmpty = getPropertyBoolean(PROPERTY_ALLOW_EMPTY_STRING);
		Value selected = null;
		for (int i = 0; i < in.length; i++) {
			// Nullの場合と ("AllowEmptyString=Falseの場合で)Empty文字の場合を除く
			if( !in[i].isNull() && !(!bAllowEmpty && in[i].strValue().length()==0) ){
				// The first qualifying input wins. With inputs null, "", "x" and
				// `AllowEmptyString` false the result is "x"; with it true the result is "".
				selected = in[i];
				break;
			}
		}
		if (selected == null) {
			switch (_allNullBehavior) {
				case THROW_EXCEPTION:
					throw new MapperException(getMessage(ALL_VALUE_NULL));
				case OUTPUT_DEFAULT_VALUE:
					// The default is read as a string each time `execute` runs.
					selected = new Value(getPropertyString(PROPERTY_DEFAULT_VALUE));
					break;
				case OUTPUT_NULL:
					// A value is built from "" and then flagged null, so the output carries a null
					// value.
					selected = new Value("");
					selected.setNull();
					break;
			}
		}
		// Copies the selected value's content into `out`; when `THROW_EXCEPTION` applies, this
		// line is not reached.
		out.setValue(selected.getValue());
	}

	private enum AllNullBehavior {
		THROW_EXCEPTION("Exception"),
		OUTPUT_DEFAULT_VALUE("DefaultValue"),
		OUTPUT_NULL("null String");

		private String _propertyValue;

		AllNullBehavior(String propertyValue) {
			_propertyValue = propertyValue;
		}

		/**
		 * Compares the display strings "Exception", "DefaultValue" and "null String" exactly and
		 * case-sensitively; `Objects.equals` tolerates a null property.
		 */
		static AllNullBehavior from(String propertyValue) {
			for (AllNullBehavior v : AllNullBehavior.values()) {
				if (Objects.equals(v.toString(), propertyValue)) {
					return v;
				}
			}
			return THROW_EXCEPTION;
		}
		@Override
		public String toString() {
			return _propertyValue;
		}
	}
}

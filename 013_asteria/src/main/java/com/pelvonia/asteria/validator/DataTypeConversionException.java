package com.pelvonia.asteria.validator;

/**
 * Exceptions of this type are thrown when a type conversion fails
 * when validating an input stream.
 */
public class DataTypeConversionException extends ValidationException {
	public DataTypeConversionException(Object source, Class target) {
		this.source = source;
		this.target = target;
	}

	public Object getSource() {
		return source;
	}

	public Class getTarget() {
		return target;
	}

	/**
	 * Example: source 12.5 with target Integer gives "Can't convert 12.5 to java.lang.Integer".
	 */
	public String getMessage() {
		return "Can't convert " + source + " to " + target.getName();
	}

	private Object source;
	private Class target;
}

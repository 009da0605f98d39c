package com.pelvonia.asteria.flowlibrary2.component.format.aggregation;

/**
 * Thrown from addValue when a value cannot be converted and the convert-failed mode is "error".
 */
public class ValueConvertException extends Exception {
	private static final long serialVersionUID = -57677525687884292L;
}

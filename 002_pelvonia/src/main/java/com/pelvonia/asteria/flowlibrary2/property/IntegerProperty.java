package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.value.Value;

/**
 * Integer 값을 설정하거나 취득하기 위한 속성 값
 *
 */
public class IntegerProperty extends ValueProperty {
	/**
	 * Creates a new <code>IntegerProperty</code> instance.
	 *
	 * @param name -      name of the property.
	 */
	public IntegerProperty(final String name) {
		// Defaults to not required, mapable, with value 0.
		this(name, false, true, 0);
	}

	/**
	 * Creates a new <code>IntegerProperty</code> instance.
	 *
	 * @param name -      name of the property.
	 * @param required -      whether required or optional.
	 */
	public IntegerProperty(final String name, final boolean required) {
		this(name, required, true, 0);
	}

	/**
	 * Creates a new <code>IntegerProperty</code> instance.
	 *
	 * @param name -      name of the property.
	 * @param required -      whether required or optional.
	 * @param mapable -      whether mapable or not.
	 */
	public IntegerProperty(
		final String name,
		final boolean required,
		final boolean mapable) {
		this(name, required, mapable, 0);
	}

	/**
	 * Creates a new <code>IntegerProperty</code> instance.
	 *
	 * @param name -      name of the property
	 * @param required -      whether required or optional
	 * @param mapable -      whether mapable or not
	 * @param value -      long value of property
	 */
	public IntegerProperty(
		final String name,
		final boolean required,
		final boolean mapable,
		final long value) {
		// The value is held as TYPE_INTEGER and set from a long.
		super(name, Value.TYPE_INTEGER, required, mapable);
		_value.setValue(value);
	}

	/**
	 * @return      integer value.
	 */
	public int intValue() {
		return getValue().intValue();
	}

	/**
	 * @return      long value.
	 */
	public long longValue() {
		return getValue().longValue();
	}

	/**
	 * sets value.
	 *
	 * @param value - long value
	 */
	public void setValue(long value) {
		// A direct set clears _macro, so only the literal value set here stays.
		_macro = null;
		_value.setValue(value);
	}
}

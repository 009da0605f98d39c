package com.pelvonia.gui.property;

/**
 * Utility class for property decorator
 */
public class PropertyUtil {
	/**
	 * Returns an inner <b>Naked</b> property when the decorator is
	 * hierarchical. <code>PropertyDecorator</code> 가 계층 형태로 데코레이팅된 경우 가장 안쪽에
	 * 장식 되지 않은 <b>Naked</b> 속성을 반환한다.
	 * 
	 * @param prop
	 *            possibly decorated property
	 */
	public static Property getNakedProperty(Property prop) {
		// Unwraps any depth of nesting. A property that is not a decorator, or null, is returned
		// unchanged.
		while (prop instanceof PropertyDecorator) {
			prop = ((PropertyDecorator) prop).getWrappedProperty();
		}

		return prop;
	}
}

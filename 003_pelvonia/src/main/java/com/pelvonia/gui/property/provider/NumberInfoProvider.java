/*
 * Describes which kinds of number a numeric property may accept.
 */
package com.pelvonia.gui.property.provider;

public interface NumberInfoProvider {
	public boolean isInteger();
	public boolean isAllowNegative();
	public boolean isBigDecimal();
}

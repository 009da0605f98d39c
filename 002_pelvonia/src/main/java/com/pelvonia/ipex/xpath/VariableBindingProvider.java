package com.pelvonia.ipex.xpath;

/**
 * Supplies the values of the variables an XPath expression references.
 */
public interface VariableBindingProvider
{
	/**
	 * @param name variable name
	 * @return the bound value, or null if none is available
	 */
	Value getValue(Name name);

	/**
	 * @param name variable name
	 * @return true if the variable can be referenced
	 */
	boolean isAvailable(Name name);

	/**
	 * @param name variable name
	 * @return the value type (Value.NODESET ... Value.STRING) of the bound value
	 */
	short getType(Name name);
}

/*
 * Signals that a named attribute was not found and keeps the name for getAttributeName.
 */
package com.pelvonia.asteria.security.aac;

public class AttributeNotFoundException extends ASecurityException
{
	private static final long serialVersionUID = 2913102416991521689L;
	private String _attrname;
	
	public AttributeNotFoundException(String attrname) {
		super("Attribute not found: " + attrname);
		_attrname = attrname;
	}
	public String getAttributeName() {
		return _attrname;
	}
	
	/**
	 * Prints only the stored name, not the message; a null name appears as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder(64).append("AttributeNotFoundException{name=\"")
									 .append(_attrname)
									 .append("\"}")
									 .toString();
	}
}

/*
 * Holds one named filter value with a DynamoDB type code and turns it into an AttributeValue.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class FilterExpressionValue {
	private String _name;
	private String _type;
	private String _value;
	public FilterExpressionValue(String name, String type, String value) {
		_name = name;
		_type = type;
		_value = value;
	}
	public String getName() { return _name; }
	/**
	 * "BOOL" goes through Boolean.valueOf, so anything but "true" in any case becomes false; "N"
	 * stays text, and any other type, null included, becomes S.
	 */
	public AttributeValue toAttributeValue() {
		AttributeValue.Builder v = AttributeValue.builder();
		if ("BOOL".equals(_type)) v.bool(Boolean.valueOf(_value));
		else if ("N".equals(_type)) v.n(_value);
		else v.s(_value);
		return v.build();
	}
}

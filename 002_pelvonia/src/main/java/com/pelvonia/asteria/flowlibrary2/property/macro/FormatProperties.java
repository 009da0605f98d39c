/*
 * Inserts a property value of the component currently executing into formatted text. getInstance
 * splits the predicate into a property name and an optional value name. toString resolves these
 * against the current component at each call. convert writes the matching $component Velocity
 * reference. A missing component or property renders as an empty string.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.value.Value;

/**
 * Property 값들을 Format때 넣기 위해서 사용하는 객체
 */
public class FormatProperties extends FormatObject {

	private String _propname = null;

	private String _valuename = null;

	public FormatProperties(String name) {
		super(name);
	}

	@Override
	public FormatObject getInstance(String predicate) throws PropertyException {
		FormatProperties ret = (FormatProperties) clone();
		// The split is made only at the first dot. For example, "a.b" gives property "a" and value
		// "b", "a.b.c" gives "a" and "b.c", and "a" gives "a" with no value name.
		int idx = predicate.indexOf('.');
		ret._propname = idx == -1 ? predicate : predicate.substring(0, idx);
		ret._valuename = idx == -1 ? null : predicate.substring(idx + 1);
		return ret;
	}

	@Override
	public String toString(ExecuteContext context) {
		Component c = context.getCurrentComponent();
		if (c == null) {
			return "";
		}
		Property prop = c.getProperty(_propname);
		if (prop == null) {
			return "";
		}

		// A ValueProperty has a single value, so any value name is ignored here.
		if (prop instanceof ValueProperty) {
			return ((ValueProperty) prop).getValue().toString();

		} else if (prop instanceof CategoryProperty && _valuename != null) {
			Value v = ((CategoryProperty) prop).getValue(_valuename);
			if (v != null) {
				return v.toString();
			}

		}
		// This is reached for other property types, for a CategoryProperty with no value name, or
		// when the named category value is absent.
		return prop.toString();
	}

	@Override
	public String convert() {
		StringBuilder buf = new StringBuilder();
		// For example, property "a" with value "b" gives "$component.a.b".
		buf.append("$component.").append(_propname);
		if (_valuename != null) {
			buf.append('.').append(_valuename);
		}

		return buf.toString();
	}

}

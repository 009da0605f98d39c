/*
 * Abstract base for the pieces a macro string is split into; each piece keeps the name it is
 * registered under and must render itself against an ExecuteContext (toString) or as plain text
 * (convert), while the two getInstance factories reject use with a PropertyException until a
 * subclass overrides the form it supports.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.util.resource.MessageFormat;

public abstract class FormatObject implements Cloneable {
	protected static final MessageFormat mf = ExecuteInfo.getInstance();
	protected String _name;

	public FormatObject(String name) {
		_name = name;
	}

	public FormatObject getInstance() throws PropertyException {
		throw new PropertyException(mf.getMessage(2212, _name));
	}

	public FormatObject getInstance(String predicate) throws PropertyException {
		throw new PropertyException(mf.getMessage(2213, _name));
	}

	public String getName() {
		return _name;
	}

	/**
	 * Shallow copy through Object.clone; the class implements Cloneable, so the catch is only
	 * there to satisfy the checked exception.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}

	public abstract String toString(ExecuteContext context);

	public abstract String convert();
}

/*
 * Renders a freshly generated UUID every time the text is formatted. The separator is chosen by
 * getInstance, and the parameterless form uses "-".
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.util.uuid.UUID;

/**
 * UUID를 발행한다.
 */
public class FormatUUID extends FormatObject {

	private String _separator = null;

	public FormatUUID(String name) {
		super(name);
	}

	@Override
	public FormatObject getInstance() throws PropertyException {
		return getInstance("-");
	}

	@Override
	public FormatObject getInstance(String predicate) throws PropertyException {
		FormatUUID ret = new FormatUUID(_name);
		ret._separator = predicate;
		return ret;
	}

	@Override
	public String toString(ExecuteContext context) {
		UUID id = new UUID();
		return id.toString(_separator);
	}

	@Override
	public String convert() {
		StringBuilder buf = new StringBuilder();
		buf.append("$uuid");
		// For example, "-" gives "$uuid", while "" gives $uuid.toString("").
		if (!"-".equals(_separator)) {
			buf.append(".toString(\"").append(_separator).append("\")");
		}

		return buf.toString();
	}

}

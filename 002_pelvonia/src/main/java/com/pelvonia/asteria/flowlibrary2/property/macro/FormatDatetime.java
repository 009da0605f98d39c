/*
 * Provides the current date and time for property macros. getInstance builds a fresh instance
 * whose SimpleDateFormat is compiled from the given pattern, or from the stored default when no
 * pattern is given. toString formats the current time at each call, so it relies on _format, which
 * only getInstance sets. convert writes the equivalent Velocity expression.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 현재 일시를 포맷한다.
 * 다음과 같은 포멧을 가진다. <BR>
 * 
 * <UL>
 * <LI>현재 일시를 출력한다. <BR>
 * <B>${datetime}</B> =&gt; <B>20070603154815</B>
 * <LI>현재 일시를 프린트 패턴에 맞게 출력한다. <B>${datetime[yyyyMMdd-HH:mm:ss]}</B> =&gt;
 * <B>20070603-15:48:15</B>
 * </UL>
 */
public class FormatDatetime extends FormatObject {

	private static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";

	private SimpleDateFormat _format = null;

	private String _default = DEFAULT_FORMAT;

	public FormatDatetime(String name) {
		super(name);
	}

	public FormatDatetime(String name, String def) {
		super(name);
		_default = def;
	}

	@Override
	public FormatObject getInstance() throws PropertyException {
		return getInstance(_default);
	}

	@Override
	public FormatObject getInstance(String predicate) throws PropertyException {
		// The copy keeps the pattern in _default so that convert can tell later whether a
		// non-default pattern was used.
		FormatDatetime ret = new FormatDatetime(_name);
		ret._default = predicate;
		try {
			// An invalid pattern is reported as a PropertyException instead of an unchecked
			// exception.
			ret._format = new SimpleDateFormat(predicate);
		} catch (IllegalArgumentException e) {
			throw new PropertyException(e.getMessage());
		}
		return ret;
	}

	@Override
	public String toString(ExecuteContext context) {
		return _format.format(new Date());
	}

	@Override
	public String convert() {
		StringBuilder buf = new StringBuilder();
		buf.append("$datetime");
		// For example, the default pattern gives "$datetime", while "yyyyMMdd" gives
		// $datetime.toString("yyyyMMdd").
		if (!_default.equals(DEFAULT_FORMAT)) {
			buf.append(".toString(\"").append(_default).append("\")");
		}

		return buf.toString();
	}
}

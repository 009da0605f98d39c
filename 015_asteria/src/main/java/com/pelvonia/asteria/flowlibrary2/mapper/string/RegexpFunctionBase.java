/*
 * Shared base for the regular-expression mapper functions. It registers the RegExp,
 * CaseInsensitive and UseUnicodeCharacterClass properties, rejects an empty expression, and
 * compiles the expression with flags taken from those properties. Subclasses call
 * super.internalInit, then call getRegexpPropertyValue and getPattern in execute.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.text.PatternFactory;
import com.pelvonia.asteria.value.Value;

import java.util.regex.Pattern;

public abstract class RegexpFunctionBase extends Function
{
	private static final String INVALID_REGEXP = "1";//FIXME メッセージ

	protected static final String PROPERTY_REGEXP = "RegExp";

	protected static final String PROPERTY_CASE_INSENSITIVE = "CaseInsensitive";
	protected static final String PROPERTY_USE_UNICODE_CHARACTER_CLASS = "UseUnicodeCharacterClass";

	@Override
	protected void internalInit()
	{
		registProperty(PROPERTY_REGEXP,Value.TYPE_STRING,false);
		registProperty(PROPERTY_CASE_INSENSITIVE,Value.TYPE_BOOLEAN,false);
		registProperty(PROPERTY_USE_UNICODE_CHARACTER_CLASS, Value.TYPE_BOOLEAN,
				false, Value.create(Boolean.TRUE));
	}

	protected String getRegexpPropertyValue(Value[] in,int indexOfIn)throws MapperException
	{
		String regexp = getPropertyString(PROPERTY_REGEXP,in,indexOfIn);
		// An empty or missing expression is rejected with error 2102 before any compilation.
		if(StringUtil.isEmpty(regexp)){
			throw new MapperException(2102, PROPERTY_REGEXP,regexp);
		}
		return regexp;
	}

	protected Pattern getPattern(String regexp)
			throws MapperException
	{
		int flags = 0;
		if(isCaseInsensitive()){
			flags |= Pattern.CASE_INSENSITIVE;
		}
		if (isUseUnicodeCharacterClass()) {
			flags |= Pattern.UNICODE_CHARACTER_CLASS;
		}
		// Any exception from PatternFactory is wrapped in a MapperException whose message carries
		// the expression text.
		try {
			return PatternFactory.buildOverridingFlags(regexp, flags);
		} catch (Exception e) {
			throw new MapperException(getMessage(INVALID_REGEXP,regexp,e));
		}
	}

	private boolean isCaseInsensitive()
	{
		return ( getPropertyBoolean(PROPERTY_CASE_INSENSITIVE) );
	}

	private boolean isUseUnicodeCharacterClass() {
		// Defaults to true when the property is absent, which agrees with the default value
		// registered in internalInit.
		boolean ret = true;
		Value v = getProperty(PROPERTY_USE_UNICODE_CHARACTER_CLASS);
		if (v != null) {
			ret = v.booleanValue();
		}
		return ret;
	}

}

/*
 * Outputs true when the regular expression matches anywhere in the input string and false
 * otherwise, using the pattern compiled by RegexpFunctionBase.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 正規表現で文字列一致を確認する（true/falseで評価を可能にする）
 *
 *
 * 正規表現
 * @Type (String) 必須
 *
 *
 */
public class RegexpMatch extends RegexpFunctionBase
{
	private static final String FUNCTION_NAME = "RegexpMatch";

	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit()
	{
		super.internalInit();
	}

	@Override
	public int getMaxInputCount()
	{
		// Inputs are the source string and, optionally, the expression at position 1.
		return 2;
	}

	public void execute(ExecuteContext context,Value[] in,Value out)
		throws MapperException
	{
		// プロパティ、入力値取得
		String s = in[0].strValue();
		String regexp =  getRegexpPropertyValue( in,1);
		Pattern pattern =  getPattern(regexp);
		Matcher matcher = pattern.matcher(s);
		// Uses find rather than matches, so a partial match is enough: pattern "b" gives true for
		// "abc".
		out.setValue(matcher.find());
	}

}

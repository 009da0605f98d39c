/*
 * Replaces the first or every match of a regular expression in the input string and writes the
 * result to the output value. Pattern compilation and the RegExp, CaseInsensitive and
 * UseUnicodeCharacterClass settings come from RegexpFunctionBase. This class adds the replacement
 * text, the Global switch and an option that rewrites the replacement once after compilation.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.OroReplacementConverter;
import com.pelvonia.asteria.value.Value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 正規表現でマッチした文字列を置換する
 *
 * 置換後文字列
 * @type (String) 必須
 * @defaultValue
 *
 * 全文
 * @type (Boolean)
 * @default false
 *
 * 正規表現
 * @Type (String) 必須
 *
 *
 */
public class REGEXPREPLACE extends RegexpFunctionBase
{
	private static final String FUNCTION_NAME = "REGEXPREPLACE";

	private static final String PROPERTY_REPLACE = "Replace";
	private static final String PROPERTY_GLOBAL = "Global";
	private static final String PROPERTY_ENABLE_METACHARACTER = "EnableMetaCharacter";

	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit()
	{
		super.internalInit();

		registProperty(PROPERTY_REPLACE,Value.TYPE_STRING,false);
		registProperty(PROPERTY_GLOBAL,Value.TYPE_BOOLEAN,false);
		registProperty(PROPERTY_ENABLE_METACHARACTER,Value.TYPE_BOOLEAN,false);
	}

	@Override
	public boolean checkInputCount()
	{
		int cnt = getInputList().size();
		// Accepts one to three inputs: the source string, then optionally the expression and the
		// replacement text, which execute reads from positions 1 and 2.
		return(0 < cnt && cnt <= 3);
	}

	@Override
	protected void postCompile()
		throws MapperException
	{
		// Runs after compilation, so the Replace property is rewritten in place through
		// CONST.replaceMetaCharacter before any execute call. With no Replace property there is
		// nothing to rewrite.
		if(getPropertyBoolean(PROPERTY_ENABLE_METACHARACTER)){
			Value v = getProperty(PROPERTY_REPLACE);
			if(v == null){
				return;
			}
			v.setValue(CONST.replaceMetaCharacter(v.strValue()));
		}
	}

	public void execute(ExecuteContext context,Value[] in,Value out)
		throws MapperException
	{
		// プロパティ、入力値取得
		String s = in[0].strValue();
		String regexp = getRegexpPropertyValue(in,1);
		String replace = getPropertyString(PROPERTY_REPLACE,in,2);
		boolean isAll = getPropertyBoolean(PROPERTY_GLOBAL);

		// マッチ処理
		Pattern pattern = getPattern(regexp);
		Matcher matcher = pattern.matcher(s);
		String convertedReplacement = OroReplacementConverter.toMatcherReplacement(replace);
		String ret = "";
		// When nothing matches, both replaceAll and replaceFirst return the source string
		// unchanged.
		if (isAll) {
			ret = matcher.replaceAll(convertedReplacement);
		} else {
			ret = matcher.replaceFirst(convertedReplacement);
		}
		out.setValue(ret);
	}

}

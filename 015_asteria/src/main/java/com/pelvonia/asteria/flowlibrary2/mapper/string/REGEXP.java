/*
 * Finds a regular-expression match in the first input and returns either the whole match or one
 * capture group. Count is the number of matches skipped before the one used, and Offset selects
 * the group, with 0 meaning the whole match. The pattern is obtained through the base-class
 * helpers, and input positions 1 to 3 feed the pattern, Offset and Count.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class REGEXP extends RegexpFunctionBase
{
	private static final String FUNCTION_NAME = "REGEXP";
	private static final String PROPERTY_OFFSET = "Offset";
	private static final String PROPERTY_COUNT = "Count";

	/**
	 * @return ファンクション名
	 */
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	/**
	 * プロパティの初期化
	 */
	@Override
	protected void internalInit()
	{
		super.internalInit();
		
		registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
	}
	
	/**
	 * 入力チェック
	 */
	@Override
	public boolean checkInputCount()
	{
		int cnt = getInputList().size();
		return 0 < cnt && cnt <= 4;
	}

	/**
	 * 実行
	 *
	 * @param cxt ExecuteContext
	 * @param in 入力
	 * @param out 出力
	 * @throws MapperException ファンクションのマップ中Exception
	 */
	@Override
	public void execute(ExecuteContext cxt, Value[] in, Value out)
		throws MapperException
	{
		String s = in[0].strValue();

		String regexp = getRegexpPropertyValue(in, 1);

		int offset = (int)getPropertyInteger(PROPERTY_OFFSET, in, 2);
		int count = (int)getPropertyInteger(PROPERTY_COUNT, in, 3);

		// Negative Offset or Count values are rejected before any matching.
		if (offset < 0) {
			throw new MapperException(2102,
					PROPERTY_OFFSET, Integer.toString(offset));
		}
		if (count < 0) {
			throw new MapperException(2102,
					PROPERTY_COUNT, Integer.toString(count));
		}

		Pattern pattern = getPattern(regexp);
		Matcher matcher = pattern.matcher(s);
		// The loop advances the matcher past Count matches, so a Count of 0 uses the first match.
		for (int i = 0; i < count; i ++)
			if (!matcher.find())
			{
				out.setValue("");//見つからない場合は空白文字を返す
				return;
			}

		String result = "";
		// For "a1b2c3" with pattern "[a-z](\d)", Count 1 and Offset 1, "a1" is skipped and group 1
		// of "b2" gives "2". An Offset above the group count, or no further match, yields an empty
		// string.
		if (matcher.find())
		{
			if (offset == 0)			result = matcher.group();
			else if (offset <= matcher.groupCount())	result = matcher.group(offset);
		}
		out.setValue(result);
	}
}

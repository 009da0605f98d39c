/*
 * Finds the first match of a regular expression in the input string, starting from a 1-based
 * Offset. It outputs the match's 1-based position in the full string, or 0 when nothing matches.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * マッチした位置からフラグを指定できる文字列検索
 *
 *
 * 検索開始位置
 * @Type (Integer)
 * @Deafult 1
 *
 * 検索する文字列
 * @Type (string)
 *
 * 正規表現
 * @Type (String) 必須
 *
 *
 */
public class RegexpFind extends RegexpFunctionBase
{
	private static final String FUNCTION_NAME = "RegexpFind";
	private static final String PROPERTY_OFFSET = "Offset";

	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit()
	{
		super.internalInit();

		registProperty(PROPERTY_OFFSET,Value.TYPE_INTEGER,false);
	}

	@Override
	public int getMaxInputCount()
	{
		return 3;
	}

	@Override
	public void execute(ExecuteContext context,Value[] in,Value out)
		throws MapperException
	{
		// プロパティ、入力値取得
		String s = in[0].strValue();
		// Offset is 1-based, so subtracting 1 gives the number of leading characters to skip.
		int offset =(int)getPropertyInteger(PROPERTY_OFFSET,in,1) - 1;
		String regexp = getRegexpPropertyValue(in,2);


		if (offset > 0) {
			// FIXME 文字か文字列もしくは全角半角？？？
			if (offset >= s.length()) {
				s = "";
			} else {
				s = s.substring(offset);
			}
		}

		Pattern pattern = getPattern(regexp);
		Matcher matcher = pattern.matcher(s);

		int ret = 0;
		try {
			if (matcher.find()) {
				// Adds back the skipped characters to report a position in the original string.
				// For example, "abcabc" with Offset 3 searches "cabc", where "a" starts at 1, so
				// the result is 2 + 1 + 1 = 4.
				ret = offset + matcher.start() + 1;
			}
		} catch (IndexOutOfBoundsException ioobe) {
			// TODO:どうする
		}

		out.setValue(ret);
	}

}

/*
 * Searches the input string with a regular expression from a 1-based start position. It outputs
 * the 1-based position of the first match in the original string, or 0 when there is no match. The
 * offset and the pattern are read through property helpers that are also given the inputs.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字列検索・探索ファンクション(正規表現使用版)
 *
 */
public class RegexpFind extends RegexpFunctionBase {
	/** ファンクション名 */
	private static final String FUNCTION_NAME = "RegexpFind";
	/** プロパティ名：開始位置 */
	private static final String PROPERTY_OFFSET = "Offset";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		super.internalInit();

		registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
	}

	@Override
	public int getMaxInputCount() {
		return 3;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		String s = in[0].strValue();
		// Converts the 1-based Offset to a 0-based index, so an Offset of 3 becomes 2.
		int offset = (int)getPropertyInteger(PROPERTY_OFFSET, in, 1) - 1;
		String regexp = getRegexpPropertyValue(in, 2);

		// The string is cut at the offset so that the search starts there. For example, with
		// "abcabc", Offset 3 and pattern "a", s becomes "cabc" and the match start is 1, so ret is
		// 2+1+1=4, the position in the full string. An offset at or past the end searches an empty
		// string.
		if(offset > 0){
			if(offset >= s.length()){
				s = "";
			}else{
				s = s.substring(offset);
			}
		}else if(offset < 0){
			// An Offset of 0 or less searches the whole string, with no shift added to the result.
			offset = 0;
		}

		Pattern pattern = getPattern(regexp);
		Matcher matcher = pattern.matcher(s);

		// 0 is the result when nothing is found.
		int ret = 0;
		try{
			if (matcher.find()){
				ret = offset + matcher.start() + 1;
			}
		} catch (IndexOutOfBoundsException e) { }

		out.setValue(ret);
	}
}

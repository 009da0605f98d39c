/*
 * Returns the rightmost Count units of the first input. When Mode is Binary the units are encoded
 * bytes; otherwise a Unicode character editor chosen by Mode does the cut.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

/**
 *
 * 右サイド文字列
 *
 * 引数1 取得元文字列
 * @type (String) 必須
 * @Default
 *
 * 引数2 最大文字数
 * @Type (Integer)
 *
 * 取得元文字列の右端から指定された文字数(バイトまたは文字）分の文字列を取り出す
 *
 */
public class RIGHT extends Function
{
	private static final String FUNCTION_NAME = "RIGHT";

	private static final String PROPERTY_COUNT = "Count";
	private static final String PROPERTY_MODE = "Mode";
	private static final String PROPERTY_ENCODING = "Encoding";

	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	protected void internalInit()
	{
		registProperty(PROPERTY_COUNT,Value.TYPE_INTEGER,false);
		registProperty(PROPERTY_MODE,Value.TYPE_STRING,true);
		registProperty(PROPERTY_ENCODING,Value.TYPE_STRING,true);
	}

	public int getMinInputCount()
	{
		return 1;
	}

	public int getMaxInputCount()
	{
		return 2;
	}

	public void execute(ExecuteContext context,Value[] in,Value out)
		throws MapperException
	{
		String str;
		int len = (int)(getPropertyInteger(PROPERTY_COUNT,in,1));
		// A negative count is rejected with error 2102, and zero yields an empty string.
		if (len < 0){
			throw new MapperException(2102,PROPERTY_COUNT,Integer.toString(len));
		}
		str = in[0].strValue();
		if (len == 0) {
			str = "";
		} else if ("Binary".equals(getPropertyString(PROPERTY_MODE))) {
			String enc = getPropertyString(PROPERTY_ENCODING);
			byte[] data;
			try {
				data = str.getBytes(enc);
				// Cuts only when the encoded string is longer than len bytes; otherwise the whole
				// string is returned.
				if (len < data.length) {
					byte[] data2 = new byte[len];
					System.arraycopy(data, data.length - len, data2, 0, len);
					String str2 = new String(data2, enc);

					// The byte cut may split a multibyte character, so leading bytes are dropped
					// one at a time until the decoded tail really ends the original string. At
					// offset len the empty string always matches, which ends the loop. Example in
					// UTF-8: "あいう" is 9 bytes, and len 4 keeps one stray byte of い plus the bytes
					// of う, which fails the check; dropping one byte gives "う".
					int offset = 1;
					while (!str.endsWith(str2) && offset <= len) {
						str2 = new String(data2, offset, len - offset, enc);
						offset++;
					}

					str = str2;
				}
			} catch (UnsupportedEncodingException e) {
				throw new MapperException(e);
			}
		} else {
			if (len < str.length()) {
				str = UnicodeCharactorEditorFactory.createUnicodeCharactorEditor(
						getPropertyString(PROPERTY_MODE)).right(str, len);
			}
		}

		out.setValue(str);
	}
}

/*
 * Returns the part of the first input that starts at a 1-based Offset and is Count units long; a
 * negative Count takes everything to the end. In "Binary" mode, Offset and Count are byte
 * positions in Encoding, and each cut is shifted to a character boundary by checking the decoded
 * text against the original. Other modes delegate to the character editor's mid.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

public class MID extends Function
{
	private static final String FUNCTION_NAME = "MID";
	
	private static final String PROPERTY_OFFSET = "Offset";
	private static final String PROPERTY_COUNT  = "Count";
	private static final String PROPERTY_MODE   = "Mode";
	private static final String PROPERTY_ENCODING = "Encoding";
	
	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}
	
	@Override
	protected void internalInit()
	{
		registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
		
	}

	@Override
	public boolean checkInputCount()
	{
		int cnt = getInputList().size();
		return 0 < cnt && cnt <= 3;
	}
	
	public void execute(ExecuteContext ctx, Value[] in, Value out)
		throws MapperException
	{
		int offset  = (int)getPropertyInteger(PROPERTY_OFFSET, in, 1);
		int len = (int)getPropertyInteger(PROPERTY_COUNT,  in, 2);
		// Offset must be 1 or more in every mode.
		if (offset <= 0) {
			throw new MapperException(2102,
					PROPERTY_OFFSET, Integer.toString(offset));
		}

		String str = in[0].strValue();
		if("Binary".equals(getPropertyString(PROPERTY_MODE))){
			// Switches to a zero-based byte index, for the binary branch only.
			offset--;
			String enc = getPropertyString(PROPERTY_ENCODING);
			try {
				byte[] data = str.getBytes(enc);
				// A negative Count with an Offset past the data gives an empty string.
				if(len < 0 && offset >= data.length){
					str = "";//文字列の長さを超える場合
				}else if(len < 0){
					String str2 = new String(data, offset, data.length - offset, enc);
					//例)入力文字列"あいう"、テキスト出力の編集 EUC-JP
					//Offsetが2の場合、"?う"となり、第1引数の文字列との
					//厳密な判定をするとマッチしないため、後方の一致で判定する。
					//マルチバイトを読み飛ばして中途半端なコードを検出しないためにOffset1ずつ考慮
					while(!str.endsWith(str2) && offset <= data.length){
						str2 = new String(data, ++offset, data.length - offset, enc);
					}
					str = str2;
				}else if(len == 0 || offset >= data.length){
					str = "";
				}else{
					// The first offset bytes are decoded and widened one byte at a time until they
					// form a prefix of the input, so the start never falls inside a character.
					// That prefix is then removed and the rest is encoded again.
					if(offset > 0){
						String str2 = new String(data, 0, offset, enc);
						while(!str.startsWith(str2) && offset < data.length){
							str2 = new String(data, 0, ++offset, enc);
						}
						if(str.startsWith(str2)){
							str = str.substring(str2.length());//offset分除外
							data = str.getBytes(enc);
						}else{
							str = "";
						}
					}
					// Example in a single-byte encoding: "abcde" with Offset 2 and Count 3 removes
					// "a", leaves 4 bytes, and cuts the result to "bcd".
					if(str.length() > 0 && data.length > len){
						//offset分除外しても文字列が残り、指定したLengthを超える場合
						String str2 = new String(data, 0, len, enc);
						while(!str.startsWith(str2) && len > 0){
							str2 = new String(data, 0, --len, enc);
						}
						str = str2;
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new MapperException(e);
			}
		}else{
			// The editor gets the zero-based start and the raw Count, including a negative one.
			str = UnicodeCharactorEditorFactory.createUnicodeCharactorEditor(
					getPropertyString(PROPERTY_MODE)).mid(str, offset-1, len);
		}
		out.setValue(str);
	}
}

/*
 * Returns the leftmost Count units of the first input. In "Binary" mode the units are bytes in the
 * given Encoding, and the cut is moved back to a whole character. Other modes delegate to the
 * character editor. With Padding on, a shorter result is filled with half-width spaces up to
 * Count.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

public class LEFT extends Function
{
	private static final String FUNCTION_NAME = "LEFT";
	
	private static final String PROPERTY_COUNT = "Count";
	private static final String PROPERTY_MODE  = "Mode";
	private static final String PROPERTY_ENCODING = "Encoding";
	private static final String PROPERTY_PADDING = "Padding";
	
	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}
	
	@Override
	protected void internalInit()
	{
		registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
		registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
		registProperty(PROPERTY_PADDING, Value.TYPE_BOOLEAN, false);
		
	}
	
	@Override
	public int getMinInputCount()
	{
		return 1;
	}
	
	@Override
	public int getMaxInputCount()
	{
		return 2;
	}
	
	public void execute(ExecuteContext ctx, Value[] in, Value out)
		throws MapperException
	{
		int len = (int)getPropertyInteger(PROPERTY_COUNT, in, 1);
		// A negative Count is rejected. A Count of 0 returns an empty string without looking at
		// Mode.
		if (len < 0) {
			throw new MapperException(2102,
					PROPERTY_COUNT, Integer.toString(len));
		}
		String str = in[0].strValue();
		boolean bPad = getPropertyBoolean(PROPERTY_PADDING);
		String strChar = " ";//半角スペース
		if(len == 0){
			str = "";
		}else if("Binary".equals(getPropertyString(PROPERTY_MODE))){
			String enc = getPropertyString(PROPERTY_ENCODING);
			try {
				byte[] data = str.getBytes(enc);
				// A byte count equal to Count leaves the string as it is; a shorter one changes
				// only when padding is on.
				if(data.length > len){
					// Example in a single-byte encoding: "abcde" with Count 3 copies 3 bytes and
					// gives "abc".
					byte[] ret = new byte[len];
					System.arraycopy(data, 0, ret, 0, ret.length);
					String str2 = new String(ret, enc);
					//例)入力文字列"あいう"、テキスト出力の編集 EUC-JP
					//レングスが2の場合、"あ?"となり、左から2レングスで取得した値とこの後で
					//元文字列と比較する際に厳密にチェックするとマッチしない。
					//そのため、生成された文字列が元文字列からLeftした文字列と同じかを判断し、
					//異なる場合は、開始位置から1バイトずつ減らした長さの文字列を生成して
					//その長さで入力文字列をLeftした結果と比較する。
					while(!str.startsWith(str2) && str2.length() > 0){
						str2 = str2.substring(0, str2.length() - 1);
					}
					str = str2;
				}else if(data.length < len && bPad){
					byte[] ret = new byte[len];
					System.arraycopy(data, 0, ret, 0, data.length);
					//次の文字が日本語の場合などはマルチバイトのまま処理するため、長さ1のバイト配列にできない場合がある。
					byte[] pad = strChar.getBytes(enc);//空白文字のバイト列
					// A one-byte space fills every remaining byte. A multi-byte space is copied
					// only whole: with Count 5, 2 data bytes and a 2-byte space, bytes 2 and 3 get
					// one space and byte 4 stays zero.
					if(pad.length == 1){
						for(int i = data.length; i < len; i ++){
							ret[i] = pad[0];
						}
					}else{//マルチバイトに対応できるようにする
						int idx = data.length;
						while(idx + pad.length <= len){
							System.arraycopy(pad, 0, ret, idx, pad.length);
							idx += pad.length;
						}
					}
					str = new String(ret, enc);
				}
			} catch (UnsupportedEncodingException e) {
				throw new MapperException(e);
			}
		}else{
			// The padding flag is passed on, so the editor handles padding for the non-binary
			// modes.
			str = UnicodeCharactorEditorFactory.createUnicodeCharactorEditor(
					getPropertyString(PROPERTY_MODE)).left(str, len, bPad);
		}
		out.setValue(str);
	}
}

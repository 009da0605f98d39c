/*
 * Produces a constant byte array taken from the Data property, written as whitespace-separated
 * hexadecimal tokens. init parses the text once into _data after super.init, and execute only sets
 * that array on the output, so init must run before execute. The function accepts no inputs.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.StringTokenizer;

/**
 * 定数を生成する関数です。
 * 
 * 最後に<BR>
 * <code>getFunctionName</code> メソッド内における方式名　：<b>即値</b><BR>
 * 
 * @see com.pelvonia.asteria.flowlibrary2.mapper.Function
 */
public class CONSTB extends Function {

	/** Function名 */
	private static final String FUNCTION_NAME = "CONSTB";

	private static final String PROPERTY_DATA = "Data";

	private byte[] _data = null;
	
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}
	
	/**
	 * Propertyを設定します。
	 */
	protected void internalInit()
	{
		registProperty(PROPERTY_DATA, Value.TYPE_STRING, false);
	}
	
	/**
	 * 入力が引っぱってこられているかチェックします。
	 * @return 入力が引っぱってこられている場合、<code>true</code>を戻します。
	 */
	public boolean checkInputCount()
	{
		return (getInputList().size() == 0);
	}
	
	/**
	 * 空白区切りの16進表記を解析してバイト列を作成します。
	 */
	public void init(MapperComponent comp, ExecuteContext context) throws MapperException
	{
		super.init(comp, context);
		
		String data = getPropertyString(PROPERTY_DATA);
		StringTokenizer st = new StringTokenizer(data);
		// Exactly one byte per token, so "0A 1f FF" gives three bytes.
		byte[] bs = new byte[st.countTokens()];
		int i = 0;
		
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			int num = 0;
			// Digits accumulate in base 16 in either letter case: "1F" is 1*16+15 = 31. Any other
			// character raises error 2102 naming Data and the token.
			for(int j = 0; j < token.length(); j++)
			{
				num *= 16;
				char c = token.charAt(j);
				if(c >= '0' && c <= '9')
					num += (c - '0');
				else if(c >= 'A' && c <= 'F')
					num += (c - 'A') + 10;
				else if(c >= 'a' && c <= 'f')
					num += (c - 'a') + 10;
				else
					throw new MapperException(2102, PROPERTY_DATA, token);
				
			}
			// The cast keeps only the low 8 bits: "FF" becomes -1, and "1FF" (511) also becomes
			// -1.
			bs[i++] = (byte)num;
		}
		
		_data = bs;
	}
	
	/**
	 * 実行するメソッドです。
	 * @param context 実行コンテキスト
	 * @param ins     Propertyからの入力値
	 * @param out     外部出力定義
	 * @throws MapperException
	 */
	public void execute(ExecuteContext context, Value[] ins, Value out) throws MapperException {
		out.setValue(_data);
	}
	

}

/*
 * Joins the byteValue of every input, in input order, into one byte array set on the output; it
 * has no properties and, unlike the BinaryFunction subclasses, applies no Encoding conversion.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * "&"を表す関数です。
 * 
 * 最後に<BR>
 * <code>getFunctionName</code> メソッド内における方式名　：<b>即値</b><BR>
 * 
 * @see com.pelvonia.asteria.flowlibrary2.mapper.Function
 */
public class CONCATENATEB extends Function {

	/** Function名 */
	private static final String FUNCTION_NAME = "CONCATENATEB";
	
	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	/**
	 * Propertyを設定します。
	 */
	protected void internalInit() {
	}
	
	/**
	 * 入力が引っぱってこられているかチェックします。
	 * @return 入力が引っぱってこられている場合、<code>true</code>を戻します。
	 */
	public boolean checkInputCount() {
		// At least one input is required, with no upper limit.
		return (getInputList().size() > 0);
	}
	
	/**
	 * 実行するメソッドです。
	 * @param context 実行コンテキスト
	 * @param ins     Propertyからの入力値
	 * @param out     外部出力定義
	 * @throws MapperException
	 */
	public void execute(ExecuteContext context, Value[] ins, Value out) throws MapperException {
		
		int length = 0;
		// The first pass only sums lengths so the buffer is allocated once; inputs of 2 and 3
		// bytes give a 5-byte buffer.
		for(int i = 0; i < ins.length; i++)
		{
			byte[] b = ins[i].byteValue();
			length += b.length;
		}
		
		byte[] buf = new byte[length];
		int start = 0;
		// The second pass copies each array at the running offset, so in that example the second
		// input lands at start 2.
		for(int i = 0; i < ins.length; i++)
		{
			byte[] b = ins[i].byteValue();
			System.arraycopy(b, 0, buf, start, b.length);
			start += b.length;
		}
		out.setValue(buf);
	}
}

/*
 * Removes Length bytes from one end of the first input's bytes: from the front when the StartFrom
 * boolean is true, and from the back when it is false. Length is read with getPropertyInteger at
 * input index 1, and one or two inputs are accepted. BinaryFunction handles input conversion and
 * the output form.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * バイナリデータの一部を切り落とします。<BR>
 * StartFrom が true の場合は先頭から、false の場合は末尾から Length バイトを切り落とします。<BR>
 * 入力値の長さが Length 以下の場合は長さ 0 のデータを戻します。
 * 
 * 最後に<BR>
 * <code>getFunctionName</code> メソッド内における方式名　：<b>即値</b><BR>
 * 
 * @see com.pelvonia.asteria.flowlibrary2.mapper.Function
 */
public class TRUNCATEB extends BinaryFunction {

	/** Function名 */
	private static final String FUNCTION_NAME = "TRUNCATEB";
	
	private static final String PROPERTY_STARTFROM = "StartFrom";
	private static final String PROPERTY_LENGTH = "Length";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	

	/**
	 * Propertyを設定します。
	 */
	protected void internalInit() {
		super.internalInit();
		registProperty(PROPERTY_STARTFROM, Value.TYPE_BOOLEAN,false, new Value(true));
		registProperty(PROPERTY_LENGTH, Value.TYPE_INTEGER,false);
	}
	
	/**
	 * 入力が引っぱってこられているかチェックします。
	 * @return 入力が引っぱってこられている場合、<code>true</code>を戻します。
	 * 
	 * 入力値は1つで、 オプションとして入力データのコード変換を行うことが可能です。
	 */
	public boolean checkInputCount() {
		int cnt = getInputList().size();
		return (0 < cnt && cnt <= 2);
	}
	
	/**
	 * 実行するメソッドです。
	 * @param context 実行コンテキスト
	 * @param ins     Propertyからの入力値
	 * @param out     外部出力定義
	 * @throws MapperException
	 */
	public void execute(ExecuteContext context, Value[] ins, Value out) throws MapperException {		
		
		int length = (int)getPropertyInteger(PROPERTY_LENGTH, ins, 1);
		// Length must be at least 1; 0 or less raises error 2102.
		if(length <= 0)
			throw new MapperException(2102, PROPERTY_LENGTH, Integer.toString(length));
		
		byte[] in = getBinaryInput(ins[0]);
		byte[] buf = null;

		// A Length equal to or longer than the input removes everything, so the result is empty.
		if(length >= in.length)
			buf = new byte[0];
		else
		{
			buf = new byte[in.length - length];
			// For 10 bytes and Length 3, true copies indexes 3 to 9 and false copies indexes 0 to
			// 6, giving 7 bytes either way.
			if(getPropertyBoolean(PROPERTY_STARTFROM))
				System.arraycopy(in, length, buf, 0, buf.length);
			else
				System.arraycopy(in, 0, buf, 0, buf.length);
		}

		setResult(buf, out);
	}
	

}

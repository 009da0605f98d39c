/*
 * Returns the leading Count bytes of the first input, after BinaryFunction turns it into bytes and
 * before setResult picks binary or text output. Count is read with getPropertyInteger at input
 * index 1, and one or two inputs are accepted.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * 入力元から指定されたバイト数分のデータを先頭から取り出します。
 * 
 * 最後に<BR>
 * <code>getFunctionName</code> メソッド内における方式名　：<b>即値</b><BR>
 * 
 * @see com.pelvonia.asteria.flowlibrary2.mapper.Function
 */
public class LEFTB extends BinaryFunction {

	/** Function名 */
	private static final String FUNCTION_NAME = "LEFTB";

	private static final String PROPERTY_COUNT = "Count";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	/**
	 * Propertyを設定します。
	 */
	protected void internalInit() {
		super.internalInit();
		registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
	}

	/**
	 * 入力が引っぱってこられているかチェックします。
	 * @return 入力が引っぱってこられている場合、<code>true</code>を戻します。
	 * 
	 * 入力値は1つで、オプションとして入力データのコード変換を行うことが可能です。
	 */
	public boolean checkInputCount() {
		int cnt = getInputList().size();
		return 0 < cnt && cnt <= 2;
	}

	/**
	 * 実行するメソッドです。
	 * @param context 実行コンテキスト
	 * @param ins     Propertyからの入力値
	 * @param out     外部出力定義
	 * @throws MapperException
	 */
	public void execute(ExecuteContext context, Value[] ins, Value out) throws MapperException {
		int count = (int)getPropertyInteger(PROPERTY_COUNT, ins, 1);
		// A negative Count raises error 2102; zero is allowed and yields an empty result.
		if(count < 0)
			throw new MapperException(2102, PROPERTY_COUNT, Integer.toString(count));
		
		byte[] input = getBinaryInput(ins[0]);
		// Count is clamped to the input length: for 10 bytes, Count 4 gives 4 bytes and Count 20
		// gives all 10.
		byte[] buf = new byte[count > input.length ? input.length : count];

		if(buf.length > 0)
			System.arraycopy(input, 0, buf, 0, buf.length);
		
		setResult(buf, out);
	}
}

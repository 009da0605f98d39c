/*
 * Extracts a slice of the first input's bytes starting at the 1-based Offset and running for Count
 * bytes, with the same Encoding and OutputType handling as the other BinaryFunction subclasses.
 * Offset and Count are read with getPropertyInteger at input indexes 1 and 2, and one to three
 * inputs are accepted. Ranges that run past the end are trimmed rather than rejected.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * バイナリデータを取り出します。
 * 
 * 最後に<BR>
 * <code>getFunctionName</code> メソッド内における方式名　：<b>即値</b><BR>
 * 
 * @see com.pelvonia.asteria.flowlibrary2.mapper.Function
 */
public class MIDB extends BinaryFunction {

	/** Function名 */
	private static final String FUNCTION_NAME = "MIDB";

	private static final String PROPERTY_OFFSET = "Offset";

	private static final String PROPERTY_COUNT = "Count";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	/**
	 * Propertyを設定します。
	 */
	protected void internalInit() {
		super.internalInit();
		registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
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
		return (0 < cnt && cnt <= 3);
	}

	/**
	 * 実行するメソッドです。
	 * @param context 実行コンテキスト
	 * @param ins     Propertyからの入力値
	 * @param out     外部出力定義
	 * @throws MapperException
	 */
	public void execute(ExecuteContext context, Value[] ins, Value out) throws MapperException {
		
		int offset = (int)getPropertyInteger(PROPERTY_OFFSET, ins, 1);
		int size = (int)getPropertyInteger(PROPERTY_COUNT, ins, 2);
		// Offset counts from 1, so 0 or less raises error 2102.
		if(offset <= 0)
			throw new MapperException(2102, PROPERTY_OFFSET, Integer.toString(offset));
		
		byte[] input = getBinaryInput(ins[0]);

		byte[] buf = null;
	
		// A negative Count means up to the end: for 10 bytes, Offset 4 copies indexes 3 to 9 (7
		// bytes), and Offset 11 gives an empty array.
		if(size < 0)
		{
			// negative length; all
			buf = new byte[offset > input.length ? 0 : input.length - (offset - 1)];
			// 関数のOffset指定はMidStr等と同じく１はじまりになるので、JAVAに合わせて-1する
			if(buf.length > 0)
				System.arraycopy(input, offset - 1, buf, 0, buf.length);
		}
		else if(size == 0 || offset > input.length)
		{
			buf = new byte[0];
		}
		else
		{
			// バイナリで Java的な substring と合わせるため、End = Offset + Count - 1 とする
			// 文字の場合と同様の動作とするため、はみだしてもエラーにならないようにする
			// そのため Endがはみだしたときは末尾までを取り出す
			int end = offset + size - 1;
			// For 10 bytes, Offset 8 and Count 5 give end 12, so only the 3 bytes up to the end
			// are taken; Offset 2 and Count 3 give end 4 and exactly 3 bytes.
			if(end > input.length)
				buf = new byte[input.length - (offset - 1)];
			else
				buf = new byte[size];
			if(buf.length > 0)
			{
				System.arraycopy(input, offset - 1, buf, 0, buf.length);
			}
		}
		
		setResult(buf, out);
	}
}

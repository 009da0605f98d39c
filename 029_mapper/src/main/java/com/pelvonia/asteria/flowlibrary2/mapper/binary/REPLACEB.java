/*
 * Replaces Count bytes of the first input, starting at the 1-based Offset, with all bytes of the
 * second input; both inputs are converted with the shared Encoding. Offset and Count come from
 * getPropertyInteger at input indexes 2 and 3, and two to four inputs are accepted. The result is
 * built from the source head, then the inserted bytes, then the source tail after the replaced
 * range.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * バイナリの一部を置き換えます。<BR>
 * 1番目の入力の Offset バイト目から Count バイトを、2番目の入力で置き換えます。<BR>
 * 
 * 最後に<BR>
 * <code>getFunctionName</code> メソッド内における方式名　：<b>即値</b><BR>
 * 
 * @see com.pelvonia.asteria.flowlibrary2.mapper.Function
 */
public class REPLACEB extends BinaryFunction {

	/** Function名 */
	private static final String FUNCTION_NAME = "REPLACEB";
	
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
		registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER,false);
		registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER,false);
	}

	/**
	 * 入力が引っぱってこられているかチェックします。
	 * @return 入力が引っぱってこられている場合、<code>true</code>を戻します。
	 * 
	 * 入力値は2つで、オプションとして入力データのコード変換を行うことが可能です。
	 */
	public boolean checkInputCount() {
		int cnt = getInputList().size();
		return (1 < cnt && cnt <= 4);
	}

	/**
	 * 実行するメソッドです。
	 * @param context 実行コンテキスト
	 * @param ins     Propertyからの入力値
	 * @param out     外部出力定義
	 * @throws MapperException
	 */
	public void execute(ExecuteContext context, Value[] ins, Value out) throws MapperException {
		
		int offset = (int)getPropertyInteger(PROPERTY_OFFSET, ins, 2);
		int count =  (int)getPropertyInteger(PROPERTY_COUNT, ins, 3);
		if(offset <= 0)
			throw new MapperException(2102, PROPERTY_OFFSET, Integer.toString(offset));
		if(count < 0)
			throw new MapperException(2102, PROPERTY_COUNT, Integer.toString(count));
		
		byte[] src = getBinaryInput(ins[0]);
		byte[] dst = getBinaryInput(ins[1]);

		int newLength;
		// When the range fits inside the source, the length is src + dst - count: 10 source bytes,
		// 2 inserted, Offset 3 and Count 4 give 8.
		newLength = (src.length + dst.length) - count;

		if(offset + count > src.length)
		{
			// When the range runs past the end, the length becomes dst + min(Offset - 1, src): 10
			// bytes with Offset 9 and Count 5 keep 8 head bytes and no tail, while Offset 15 keeps
			// all 10 and appends the second input.
			newLength += Math.min(offset - 1, src.length) + count - src.length; // 上乗せする長さ
		}
		
		byte[] buf = new byte[newLength];
		
		// 1) 先頭
		int offAdd = (offset > src.length) ? src.length : offset - 1;
		System.arraycopy(src, 0, buf, 0, offAdd);
		
		// Dst 挿入
		if(dst.length > 0)
		{
			System.arraycopy(dst, 0, buf, offAdd, dst.length);
			offAdd += dst.length;
		}
		
		// 2) 後尾
		if(offset + count <= src.length)
		{
			System.arraycopy(src, offset - 1 + count, buf, offAdd, src.length - (offset - 1 + count));
		}
		
		setResult(buf, out);
	}
}

package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * バイナリデータの長さを求めます。
 * 
 * @see com.pelvonia.asteria.flowlibrary2.mapper.Function
 */
public class LENB extends BinaryFunction {

	/** Function名 */
	private static final String FUNCTION_NAME = "LENB";
	
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * 入力が引っぱってこられているかチェックします。
	 * @return 入力が引っぱってこられている場合、<code>true</code>を戻します。
	 * 
	 * 入力値は1つのみです。
	 */
	public boolean checkInputCount() {
		// Exactly one input.
		return (getInputList().size() == 1);
	}

	/**
	 * 実行するメソッドです。
	 * @param context 実行コンテキスト
	 * @param ins     Propertyからの入力値
	 * @param out     外部出力定義
	 * @throws MapperException
	 */
	public void execute(ExecuteContext context, Value[] ins, Value out) throws MapperException {
		
		// Non-binary input is measured after encoding, so the result is a byte count. With the
		// UTF-8 fallback, "あ" gives 3.
		byte[] input = getBinaryInput(ins[0]);
		out.setValue(input.length);
	}
	

}

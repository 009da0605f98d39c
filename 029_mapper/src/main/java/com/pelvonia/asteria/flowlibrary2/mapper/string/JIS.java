/*
 * Converts half-width characters of the single input to full-width using CharacterConvertor. Four
 * boolean properties choose which kinds of characters are converted: kana, letters, digits and
 * symbols.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.CharacterConvertor;
import com.pelvonia.asteria.value.Value;

public class JIS extends Function {

    private static final String FUNCTION_NAME = "JIS";

	private static final String PROP_KANA        = "kana";
	private static final String PROP_ALPHA       = "alphabet";
	private static final String PROP_NUM         = "number";
	private static final String PROP_SYMBOL      = "symbol";

	public String getFunctionName(){
		return FUNCTION_NAME;
	}

	protected void internalInit(){
		// Each kind is converted unless its property is set to false.
		registProperty(PROP_KANA,   Value.TYPE_BOOLEAN, false,new Value(true));
		registProperty(PROP_ALPHA,  Value.TYPE_BOOLEAN, false,new Value(true));
		registProperty(PROP_NUM,    Value.TYPE_BOOLEAN, false,new Value(true));
		registProperty(PROP_SYMBOL, Value.TYPE_BOOLEAN, false,new Value(true));
	}

	public boolean checkInputCount(){
		return getInputList().size() == 1;
	}

	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException{
		boolean kana = getPropertyBoolean(PROP_KANA);
		boolean alpha = getPropertyBoolean(PROP_ALPHA);
		boolean num = getPropertyBoolean(PROP_NUM);
		boolean symbol = getPropertyBoolean(PROP_SYMBOL);

		String src = in[0].strValue();

		// The convertor takes the number flag before the alphabet flag, which is the reverse of
		// the order the properties are read in.
		out.setValue(CharacterConvertor.convertHalfToFull(src,kana,num,alpha,symbol));

	}
}

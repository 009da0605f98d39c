/*
 * Maps its single input through CharacterConvertor.convertFullToHalf. Four boolean properties,
 * each defaulting to true, are read on every call and passed as the category switches.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.CharacterConvertor;
import com.pelvonia.asteria.value.Value;

/**
 * 全角文字を半角文字に変換します。
 * <br>kana・alphabet・number・symbolのいずれかのプロパティにおいて
 * <br>falseが指定されている場合は、当該区分の文字を半角に変換しません。
 */
public class ASC extends Function
{
    private static final String FUNCTION_NAME = "ASC";

	private static final String PROP_KANA     = "kana";
	private static final String PROP_ALPHA    = "alphabet";
	private static final String PROP_NUM      = "number";
	private static final String PROP_SYMBOL   = "symbol";

    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    protected void internalInit()
	{
		registProperty(PROP_KANA, Value.TYPE_BOOLEAN, false, new Value(true));
		registProperty(PROP_ALPHA, Value.TYPE_BOOLEAN, false, new Value(true));
		registProperty(PROP_NUM, Value.TYPE_BOOLEAN, false, new Value(true));
		registProperty(PROP_SYMBOL, Value.TYPE_BOOLEAN, false, new Value(true));
	}

	/**
	 * Exactly one input is required; zero or several inputs fail the check.
	 */
	public boolean checkInputCount()
	{
		return getInputList().size() == 1;
	}

	public void execute(ExecuteContext context, final Value[] in, final Value out)
		throws MapperException
	{
		boolean kana = getPropertyBoolean(PROP_KANA);
		boolean alpha = getPropertyBoolean(PROP_ALPHA);
		boolean num = getPropertyBoolean(PROP_NUM);
		boolean symbol = getPropertyBoolean(PROP_SYMBOL);

		String src = in[0].strValue();
		// The converter takes its flags in the order kana, number, alphabet, symbol. That differs
		// from the order the properties are read above, so swapping arguments here would mix up
		// the alphabet and number settings without any error.
		out.setValue(CharacterConvertor.convertFullToHalf(src, kana, num, alpha, symbol));
	}
}

/*
 * Mapper function that converts between null and the empty string for its first input, in the
 * direction chosen by the Mode property. With Mode "EmptyToNull", an empty non-null string becomes
 * null; with any other Mode, a null input becomes "". Every other input passes through unchanged
 * as its underlying object.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * Null値コンバータ.
 *
 */
public class NullConverter extends Function {
    /** コンバータ関数名 */
    private static final String FUNCTION_NAME = "NullConverter";
    
    /** プロパティの項目 */
    private static final String PROPERTY_MODE = "Mode";
    
    /** コンバートモード：　空文字列からNull */
    private static final String MODE_ENPTY_TO_NULL = "EmptyToNull";
    

    /**
     * 関数名を返します。
     * @return String 関数名
     * @see com.pelvonia.asteria.flowlibrary2.mapper.NodeMapperObject#getFunctionName()
     */
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    /**
     * 初期化処理.
     * プロパティの設定を行います。
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#internalInit()
     */
    public void internalInit() {
    	registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
    }

    /**
     * 変換処理を実行します.
     * @param context スレッドごとに一意な ExecuteContext
     * @param in 変換前のパラメータ
     * @param out 変換後のパラメータ
     * @throws MapperException Mapper関連の例外
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#execute(com.pelvonia.asteria.flowengine2.execute.ExecuteContext, com.pelvonia.asteria.value.Value[], com.pelvonia.asteria.value.Value)
     */
    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        String mode = getPropertyString(PROPERTY_MODE);
        if (mode.equals(MODE_ENPTY_TO_NULL)) {
        	// A null input is not counted as empty and passes through as null; "" gives null,
        	// while " " has length 1 and stays " ".
        	if (!in[0].isNull() && in[0].strValue().length() == 0) {
        		out.setNull();
        	} else {
        		out.setValue((Object) in[0].getValue());
        	}
        } else {
        	// Any Mode text other than exactly "EmptyToNull", including the same word in different
        	// case, lands in this branch.
        	if (in[0].isNull()) {
        		out.setValue("");
        	} else {
        		out.setValue((Object) in[0].getValue());
        	}
        }
    }
}

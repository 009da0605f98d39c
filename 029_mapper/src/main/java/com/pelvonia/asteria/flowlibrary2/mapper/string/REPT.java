package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * 入力文字列を繰り返す
 * <ROBODOC>
 * ## REPT(string <in>, integer <count>)
 * body:
 *  input : string   [in]
 *	繰り返したい文字列
 *  input : integer  [count]
 *	<in> を繰り返す回数
 *  output : string
 *	繰り返した結果の文字列
 * example:
 *	REPT("abc", 2) -> "abcabc"
 *	REPT("abc", 0) -> ""
 *	REPT("abc", 1) -> "abc"
 *	REPT("", 10) -> ""
 * notes:
 *  1.プロパティ Count が 0の場合、空文字列を返す<br>
 *  2.プロパティ Count が負の場合、2102 エラーとなる<br>
 * </ROBODOC>
 */
public class REPT extends Function {
    private static final String FUNCTION_NAME = "REPT";
    private static final String PROPERTY_COUNT = "Count";
    public String getFunctionName() {
        return FUNCTION_NAME;
    }
    protected void internalInit() {
        registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
    }
    public boolean checkInputCount() {
        int count = getInputList().size();
        return 0 < count && count <= 2;
    }
    public void execute(ExecuteContext context, Value[] in, Value out)
    throws MapperException {
        // n回繰り返す
        int count = (int) getPropertyInteger(PROPERTY_COUNT, in, 1);
        // Negative Count is a 2102 error; zero yields an empty string below.
        if (count < 0) {
            throw new MapperException(2102,
                    PROPERTY_COUNT,
                    Integer.toString(count));
        }
        String source = in[0].strValue();
        // An empty source gives an empty result for any Count, so the buffer and loop are skipped.
        if (count == 0 || source.length() == 0) {
            // 繰り返し回数が0の場合、または、文字列が空の場合は空文字列を返す
            out.setValue("");
            return;
        }
        // The capacity is the exact result length, e.g. "abc" repeated twice needs 6 chars.
        StringBuilder buff = new StringBuilder(source.length() * count);
        for (int i = 0; i < count; ++i) {
            buff.append(source);
        }
        out.setValue(buff.toString());
    }
}

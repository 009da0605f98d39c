/*
 * Returns the rightmost Count characters of the input. In Binary mode it instead takes the
 * rightmost Count bytes in the named Encoding, shrinking them until they decode to a real suffix
 * of the text. Count 0 gives the empty string, and a negative Count raises error 2102. Outside
 * Binary mode the cut goes through SurrogateUtil when Setting.SURROGATE_SUPPORT is set, and is
 * otherwise a plain substring.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.text.SurrogateUtil;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

/**
 * 入力文字列の右端をn文字取り出す。
 * Binary モードでは右端nバイトを取り出し、文字の途中から始まる場合は1バイトずつずらしながら比較します。
 * <ROBODOC>
 * ## RIGHT(string <in>, integer <count>)
 * body:
 *  input : string   [in]
 *	取り出す文字列
 *  input : integer  [count]
 *	取り出す文字数
 *  output : string
 *	取り出した結果の文字列
 * example:
 *  RIGHT("abc",5) -> "abc"<br>
 *  RIGHT("abc",2) -> "bc"<br>
 *  RIGHT("abc",0) -> ""<br>
 *  RIGHT("abc",7,Mode=Binary,Encoding=MS932) -> "abc"<br>
 *  RIGHT("あいう",2,Mode=Binary,Encoding=MS932) -> "う"<br>
 *  RIGHT("あいう",3,Mode=Binary,Encoding=MS932) -> "う"<br>
 * notes:
 *  1.属性値Countに0が指定された場合は、空の文字列を返します。<br>
 * </ROBODOC>
 */
public class RIGHT extends Function {
    private static final String FUNCTION_NAME = "RIGHT";
    private static final String PROPERTY_COUNT = "Count";
    private static final String PROPERTY_MODE = "Mode";
    private static final String PROPERTY_ENCODING = "Encoding";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
        registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, true);
    }

    public int getMinInputCount() {
        return 1;
    }

    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        // Count is read at input index 1 and cast to int before the sign check.
        int len = (int) getPropertyInteger(PROPERTY_COUNT, in, 1);
        if (len < 0) {
            throw new MapperException(2102, PROPERTY_COUNT, Integer.toString(len));
        }
        String text = in[0].strValue();
        if (len == 0) {
            text = "";
        } else if ("Binary".equals(getPropertyString(PROPERTY_MODE))) {
            String encoding = getPropertyString(PROPERTY_ENCODING);
            try {
                byte[] bytes = text.getBytes(encoding);
                // When Count is at least the byte length, the whole text is kept unchanged.
                if (len < bytes.length) {
                    byte[] tailBytes = new byte[len];
                    System.arraycopy(bytes, bytes.length - len, tailBytes, 0, len);
                    String tail = new String(tailBytes, encoding);
                    // Drops leading bytes one at a time until the decoded tail is a suffix of the
                    // text. When offset reaches len the tail is empty, which always matches, so
                    // the loop ends. For "あいう" in MS932, at two bytes per character, Count 3 gives
                    // a tail that starts inside い; after one byte is dropped, the remaining two
                    // bytes decode to "う".
                    int offset = 1;
                    while (!text.endsWith(tail) && offset <= len) {
                        tail = new String(tailBytes, offset, len - offset, encoding);
                        ++offset;
                    }
                    text = tail;
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding name the JDK does not support is wrapped in a MapperException.
                throw new MapperException(e);
            }
        } else {
            // サロゲートペアの文字を意識して処理を分ける.
            if (Setting.SURROGATE_SUPPORT) {
                text = SurrogateUtil.right(text, len);
            } else if (len < text.length()) {
                // Without surrogate support, a Count of at least the length keeps the whole text,
                // as in RIGHT("abc",5) -> "abc".
                text = text.substring(text.length() - len);
            }
        }
        out.setValue(text);
    }
}

/*
 * Trims one input string on the left, the right or both sides, removing only Unicode
 * SPACE_SEPARATOR and FORMAT characters. The Trim property selects the side, and any value other
 * than Left or Right trims both. Control characters such as tab and newline count as content, so a
 * tab, a space, "a" and a space trimmed on both sides keeps the leading tab and space and drops
 * only the final space.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * TRIM関数を表すクラスです。
 * 文字列の左側・右側・両側を切り取ります。空白文字(SPACE_SEPARATOR)と書式文字(FORMAT)が除去されます。
 */
public class TRIM extends Function {

    private static final String FUNCTION_NAME = "TRIM";

    private static final String PROPERTY_TRIM = "Trim";

    private static final String VALUE_LEFT = "Left";
    private static final String VALUE_RIGHT = "Right";
    private static final String VALUE_BOTH = "Both";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }
    
    protected void internalInit() {
        registProperty(PROPERTY_TRIM, Value.TYPE_STRING, false);
    }
    
    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    public void execute(ExecuteContext context, Value in[], Value out)
        throws MapperException {
        
        String s = in[0].strValue();

        if (s.length() == 0) { // 文字列が0文字のとき

            out.setValue(""); // 空文字を返す

        } else { // 文字列が入っているとき

            boolean bleft = false;
            boolean bright = false;
            String trimProp = getPropertyString(PROPERTY_TRIM); // 切り取るトリムのパターンを取得
            if (trimProp.equals(VALUE_LEFT)) { // 「Left」の場合
                bleft = true;
            } else
            if (trimProp.equals(VALUE_RIGHT)) { // 「Right」の場合
                bright = true;
            } else {
                // 「Both」または「未定義」の場合
                bright = true;
                bleft = true;
            }

            int start = 0;
            int end = s.length();
            
            int i;
            
            if (bleft) { // 左側のトリムの場合
            
                for (i = 0; i < s.length(); i++) { // 文字列の最初から最後まで一文字ずつ確認
                    
                    int type = Character.getType(s.charAt(i)); // 文字の種類を取得
                    
                    // 文字が「SPACE_SEPARATOR」または「FORMAT」の種類の場合のみ除去
                    // ※制御文字の場合は、除去しない
                    if (type != Character.SPACE_SEPARATOR && type != Character.FORMAT) {
                        break; // ループからぬける
                    }
                }

                // start is the first kept index, or the length when every character is removable.
                start = i;
            }

            if (bright) { // 右側のトリムの場合

                for (i = s.length() - 1; i >= 0; i--) { // 文字列の最後からループ

                    int type = Character.getType(s.charAt(i)); // 文字の種類を取得

                    // 文字が「SPACE_SEPARATOR」または「FORMAT」の種類の場合のみ除去
                    // ※制御文字の場合は、除去しない
                    if (type != Character.SPACE_SEPARATOR && type != Character.FORMAT) {
                        break; // ループからぬける
                    }
                }

                // end is one past the last kept index, or 0 when every character is removable.
                end = i + 1;
            }

            // For an all-space input trimmed on both sides, start equals the length and end is 0;
            // returning empty here avoids calling substring with start after end.
            if (start >= s.length() || end == 0) { // 開始位置が文字列長以上、または終端位置が0のとき

                out.setValue(""); // 空文字を返す

            } else {

                out.setValue(s.substring(start, end)); // トリム後の文字列を通知
            }
        }
    }

}

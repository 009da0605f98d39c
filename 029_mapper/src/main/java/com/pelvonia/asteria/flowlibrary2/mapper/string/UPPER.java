package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Locale;

/**
 * UPPER関数を表すクラスです。
 * 指定された文字列をロケールに従って大文字に変換します。
 */
public class UPPER extends Function {

    private static final String FUNCTION_NAME = "UPPER";
    
    private static final String PROPERTY_LOCALE = "Locale";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_LOCALE, Value.TYPE_STRING, false);
    }

    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    /**
     * The result depends on the Locale property. In a Turkish locale, for example, "i" becomes a
     * dotted capital "İ" instead of "I".
     */
    public void execute(ExecuteContext context, Value[] in, Value out)
        throws MapperException {

        // 入力値取得
        String s = in[0].strValue();

        // ロケール文字列取得
        String lc = getPropertyString(PROPERTY_LOCALE);

        // ロケール設定
        Locale l = LocaleService.getLocale(lc);

        // 大文字変換
        out.setValue(s.toUpperCase(l));
    }

}

/*
 * Compares the input string with a data string and outputs a boolean. postCompile maps the Method
 * property to one of six IDX constants in the _method field, and execute switches on that field on
 * each call. When Method is absent or unrecognized, _method keeps its previous value, which starts
 * as IDX_EQUALS. CaseSensitive chooses between exact and case-folded comparison for every method.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * 文字列を比較し真偽値を出力する。
 * 文字列の比較方法は、属性 Method で指定する。
 * <ROBODOC>
 * ## StrCompare(string <in>, string <data>,
 *              property string [Method], property bool [CaseSensitive])
 * body:
 *  input : string [in]
 *  比較の対象
 *  input : string [data]
 *  比較するデータ
 *  output : bool
 *  比較結果の真偽値
 * notes:
 *  1.<data>が入力されない場合、プロパティ Data の値が使用される<br>
 *
 *  <in>に対して、<data>が <Method>に該当しているかを判定する。<br>
 *  入力条件：<br>
 *   <Method>には、下表にあげる設定が可能（既定は equals）<br>
 *   <CaseSensitive>... 大文字小文字を区別するか否かを指定<br><br>
 *   <dl>
 *   <dt>startsWith</dt><dd>先頭が<data>の場合真、なければ偽</dd>
 *   <dt>endsWith</dt><dd>終端が<data>の場合真、なければ偽</dd>
 *   <dt>equals</dt><dd>完全一致は真、なければ偽</dd>
 *   <dt>less</dt><dd>「<data>未満」なら真、なければ偽</dd>
 *   <dt>greater</dt><dd>「<data>より大きい」なら真、なければ偽</dd>
 *   <dt>contains</dt><dd><data>を含む場合真、なければ偽</dd>
 *  </dl><br>
 * </ROBODOC>
 */
public class StrCompare extends Function {

    private static final String FUNCTION_NAME = "StrCompare";

    // プロパティ
    private static final String PROPERTY_DATA = "Data";
    private static final String PROPERTY_METHOD = "Method";
    private static final String PROPERTY_CASE_SENSITIVE = "CaseSensitive";

    private static final String METHOD_STARTS_WITH = "startsWith";
    private static final String METHOD_ENDS_WITH = "endsWith";
    private static final String METHOD_EQUALS = "equals";
    private static final String METHOD_LESS = "less";
    private static final String METHOD_GREATER = "greater";
    private static final String METHOD_CONTAINS = "contains";

    /**
     * These values serve only as switch labels for _method.
     */
    private static final int IDX_STARTS_WITH = 1;
    private static final int IDX_ENDS_WITH = 2;
    private static final int IDX_EQUALS = 3;
    private static final int IDX_LESS = 4;
    private static final int IDX_GREATER = 5;
    private static final int IDX_CONTAINS = 6;

    public String getFunctionName() {
        return FUNCTION_NAME;
    }
    
    // 比較方法
    private int _method = IDX_EQUALS;

    protected void internalInit() {
        registProperty(PROPERTY_DATA, Value.TYPE_STRING, false);
        registProperty(PROPERTY_METHOD, Value.TYPE_STRING, true);
        registProperty(PROPERTY_CASE_SENSITIVE, Value.TYPE_BOOLEAN, true);
    }

    public int getMinInputCount() {
        return 1;
    }

    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        String source = in[0].strValue();
        String data = getPropertyString(PROPERTY_DATA, in, 1);
        boolean bCaseSensitive = getPropertyBoolean(PROPERTY_CASE_SENSITIVE);

        // 比較する
        boolean ret = false;
        // A _method value outside the six cases would leave ret false; postCompile only ever
        // assigns these six.
        switch (_method) {
        case IDX_STARTS_WITH:
            // For startsWith, endsWith and contains, case-insensitive mode upper-cases both
            // strings before comparing. equals, less and greater use the JDK's ignore-case methods
            // instead.
            if (!bCaseSensitive) {
                source = source.toUpperCase();
                data = data.toUpperCase();
            }
            ret = source.startsWith(data);
            break;
        case IDX_ENDS_WITH:
            if (!bCaseSensitive) {
                source = source.toUpperCase();
                data = data.toUpperCase();
            }
            ret = source.endsWith(data);
            break;
        case IDX_EQUALS:
            ret = bCaseSensitive ? source.equals(data) : source.equalsIgnoreCase(data);
            break;
        case IDX_LESS:
            // less and greater compare lexicographically by char value. Case-sensitively, "ABC"
            // against "abc" gives 65 - 97 = -32, so less is true. With case folded the result is
            // 0, so both less and greater are false.
            int n = bCaseSensitive ? source.compareTo(data) : source.compareToIgnoreCase(data);
            ret = n < 0;
            break;
        case IDX_GREATER:
            n = bCaseSensitive ? source.compareTo(data) : source.compareToIgnoreCase(data);
            ret = n > 0;
            break;
        case IDX_CONTAINS:
            if (!bCaseSensitive) {
                source = source.toUpperCase();
                data = data.toUpperCase();
            }
            // indexOf returns -1 only when data does not occur; an empty data string is found at
            // 0, so contains is then true.
            ret = source.indexOf(data) != -1;
            break;
        }

        out.setValue(ret);
    }

    /**
     * Runs after compilation, so the Method string is parsed once rather than on each execute. The
     * match is exact, so "StartsWith" with a capital S is not recognized.
     */
    protected void postCompile() throws MapperException {
        // 比較方法の判断
        String s = getPropertyString(PROPERTY_METHOD);
        if (METHOD_STARTS_WITH.equals(s)) {
            _method = IDX_STARTS_WITH;
        } else if (METHOD_ENDS_WITH.equals(s)) {
            _method = IDX_ENDS_WITH;
        } else if (METHOD_EQUALS.equals(s)) {
            _method = IDX_EQUALS;
        } else if (METHOD_LESS.equals(s)) {
            _method = IDX_LESS;
        } else if (METHOD_GREATER.equals(s)) {            
            _method = IDX_GREATER;
        } else if (METHOD_CONTAINS.equals(s)) {
            _method = IDX_CONTAINS;
        }
    }
}

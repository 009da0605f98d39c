/*
 * Replaces matches of a Perl 5 style regular expression in the source with a replacement that may
 * refer to groups such as $1, using Jakarta ORO. postCompile runs after compilation. When
 * EnableMetaCharacter is on, it rewrites the stored Replace property value through
 * CONST.replaceMetaCharacter, so execute reads the converted text. execute compiles the pattern on
 * every call and replaces either the first match only or, when Global is on, every match.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;

/**
 * 入力文字列に指定した正規表現の部分文字列を置き換える。（ PERL 5 互換）
 * <ROBODOC>
 * ## REGEXPREPLACE(string <source>, input <RegExp>, input <Replace>)
 * body:
 * input : string [source]
 *	処理したい文字列
 * input : string [RegExp]
 *	正規表現。 PERL 5 互換の正規表現を書く
 * input : string [Replace]
 *	置換文字列。正規表現で定義された変数の値の参照($1等)が可能。
 * output : string
 *	入力正規表現に一致する部分文字列を置換えた結果を返す
 * property : bool [EnableMetaCharacter]
 *	プロパティ Replace でメタキャラクタ表記を使用する場合は YES にする
 * property : bool [Global]
 *	AABAA中に対してAをXに置換する場合、 no なら対象は一つのAのみ。yesなら対象は全てのAとなる
 * property : bool [CaseInsensitive]
 *	yes なら大文字・小文字を区別しない
 * example:
 *	REGEXPREPLACE("AAA","A","X") -> XAA<br>
 *	REGEXPREPLACE("AAA","A","X") (<Global>=yes) -> XXX<br>
 *	REGEXPREPLACE("AAA","A(A)","$1") -> AA<br>
 * notes:
 *	 1.<RegExp>での定義が不正である場合はエラーとなる。 1<br>
 *	 2.property <RegExp>が空の場合 2102 エラーとなる。<br>
 * </ROBODOC>
 */
public class REGEXPREPLACE extends Function {
    private static final String FUNCTION_NAME = "REGEXPREPLACE";

    // プロパティ
    private static final String PROPERTY_REGEXP = "RegExp";
    private static final String PROPERTY_REPLACE = "Replace";
    private static final String PROPERTY_GLOBAL = "Global";
    private static final String PROPERTY_CASE_INSENSITIVE = "CaseInsensitive";
    private static final String PROPERTY_ENABLE_METACHARACTER = "EnableMetaCharacter";

    // エラーコード
    private static final String INVALID_REGEXP = "1";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_REGEXP, Value.TYPE_STRING, false);
        registProperty(PROPERTY_REPLACE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_GLOBAL, Value.TYPE_BOOLEAN, false);
        registProperty(PROPERTY_CASE_INSENSITIVE, Value.TYPE_BOOLEAN, false);
        registProperty(PROPERTY_ENABLE_METACHARACTER, Value.TYPE_BOOLEAN, false);
    }

    /**
     * Accepts one to three inputs: the source, then optional RegExp and Replace inputs read at
     * indexes 1 and 2.
     */
    public boolean checkInputCount() {
        int count = getInputList().size();
        return 0 < count && count <= 3;
    }

    /**
     * Only the stored Replace property value is converted; a replacement arriving through input
     * index 2 is not touched by this method.
     */
    protected void postCompile() throws MapperException {
        if (getPropertyBoolean(PROPERTY_ENABLE_METACHARACTER)) {
            // メタキャラクタ変換
            Value replaceValue = getProperty(PROPERTY_REPLACE);
            if (replaceValue == null) {
                // Replaceプロパティが定義されていない場合は何もしない
                return;
            }
            // The converted string overwrites the property Value in place, so the conversion
            // happens here rather than on every execute.
            replaceValue.setValue(CONST.replaceMetaCharacter(replaceValue.strValue()));
        }
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        String source = in[0].strValue();

        // Only the pattern is checked; a null or empty pattern raises error 2102.
        String regexp = getPropertyString(PROPERTY_REGEXP, in, 1);
        if (regexp == null || regexp.length() == 0) {
            throw new MapperException(2102, PROPERTY_REGEXP, regexp);
        }
        String replace = getPropertyString(PROPERTY_REPLACE, in, 2);
        boolean caseInsensitive = getPropertyBoolean(PROPERTY_CASE_INSENSITIVE);
        boolean global = getPropertyBoolean(PROPERTY_GLOBAL);

        Perl5Matcher matcher = new Perl5Matcher();
        PatternMatcherInput input = new PatternMatcherInput(source);
        Pattern pattern = null;
        try {
            // Compile errors become a MapperException with the INVALID_REGEXP message key; the
            // case-insensitive mask is the only compile option set.
            pattern = new Perl5Compiler().compile(regexp, caseInsensitive ? Perl5Compiler.CASE_INSENSITIVE_MASK : 0);
        } catch (Exception e) {
            throw new MapperException(getMessage(INVALID_REGEXP, e));
        }
        // Perl5Substitution interprets $n references. For example, "A(A)" replaced by "$1" on
        // "AAA" matches "AA" at 0, substitutes "A" and keeps the trailing "A", giving "AA".
        Substitution sub = new Perl5Substitution(replace);
        // SUBSTITUTE_ALL replaces every non-overlapping match, turning "AAA" into "XXX" for "A" to
        // "X". The four-argument form replaces only the first match, giving "XAA".
        if (global) {
            out.setValue(Util.substitute(matcher, pattern, sub, source, Util.SUBSTITUTE_ALL));
        } else {
            out.setValue(Util.substitute(matcher, pattern, sub, source));
        }
    }

}

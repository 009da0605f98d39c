/*
 * Extracts one regular-expression match, or one parenthesized group of it, from the source string
 * using the Jakarta ORO Perl5 compiler and matcher. Offset and Count are read and range-checked
 * first, and then the pattern is compiled, optionally with the case-insensitive mask. A single
 * PatternMatcherInput is shared by every contains call, so each call resumes after the previous
 * match. Count calls skip matches, and one more call selects the target. The output is the empty
 * string when the target match or the requested group does not exist.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * 入力文字列の正規表現条件を満たす部分文字列を求める。（ PERL 5 互換）
 * <ROBODOC>
 * ## REGEXP(string <source>, input <RegExp>, input <offset>, input <count>)
 * Output Type : string
 * Body:
 * input : string<source>
 *	正規表現で検索したい部分文字列を含む値
 * input : string<RegExp>
 *	正規表現
 * input : integer<offset>
 *	部分文字列のオフセット
 * input : integer<count>
 *	読み飛ばす一致の数。この数だけ一致を読み飛ばした後の次の一致が対象となる。
 * property : bool<CaseInsensitive>
 *	"yes"の場合、大文字・小文字を区別しない
 * output : string
 *	対象の一致があれば、offset番目の部分文字列を返す。<br>
 *	なければ、空文字列を返す。
 * example:
 *	REGEXP("AB-1234-CD","[A-Z]+-[0-9]+-[A-Z]+",0,0) -> "AB-1234-CD"<br>
 *	REGEXP("ABA","(B)",1,0) -> "B"<br>
 *	REGEXP("ABA","A",0,1) -> "A"<br>
 *	REGEXP("ABA","A",0,2) -> ""<br>
 * notes:
 *	<regexp>での定義が不正である場合はエラーとなる。 1<br>
 *	property <RegExp>が空の場合 2102 エラーとなる。<br>
 *	property <offset>、<Count>が負の場合 2102 エラーとなる。<br>
 *	property <offset>が指定された場合は以下のようになる。<br>
 *	<ul compact>
 *	  <li>0の場合、一致文字列全体となる。</li>
 *	  <li>1以上の場合、該当の括弧での部分文字列となる。括弧の数を超える場合は空文字列となる。</li>
 *	</ul>
 *	property <Count>が指定された場合は以下のようになる。<br>
 *	<ul compact>
 *	  <li>0の場合、最初の一致が対象となる。</li>
 *	  <li>1以上の場合、<count> 個の一致を読み飛ばした次の一致が対象となる。</li>
 *	</ul>
 * </ROBODOC>
 */
public class REGEXP extends Function {
    private static final String FUNCTION_NAME = "REGEXP";

    // プロパティ
    private static final String PROPERTY_REGEXP = "RegExp";
    private static final String PROPERTY_OFFSET = "Offset";
    private static final String PROPERTY_COUNT = "Count";
    private static final String PROPERTY_CASE_INSENSITIVE = "CaseInsensitive";

    // エラーコード
    private static final String INVALID_REGEXP = "1";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_REGEXP, Value.TYPE_STRING, false);
        registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
        registProperty(PROPERTY_COUNT, Value.TYPE_INTEGER, false);
        registProperty(PROPERTY_CASE_INSENSITIVE, Value.TYPE_BOOLEAN, false);
    }

    /**
     * Accepts one to four inputs: the source, then optional inputs that execute reads at indexes 1
     * to 3 for RegExp, Offset and Count.
     */
    public boolean checkInputCount() {
        int count = getInputList().size();
        return 0 < count && count <= 4;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        String source = in[0].strValue();

        // Offset is read at input index 2 and Count at index 3; both are cast to int and must be
        // zero or more.
        int offset = (int) getPropertyInteger(PROPERTY_OFFSET, in, 2);
        int count = (int) getPropertyInteger(PROPERTY_COUNT, in, 3);
        if (offset < 0) {
            throw new MapperException(2102, PROPERTY_OFFSET, Integer.toString(offset));
        }
        if (count < 0) {
            throw new MapperException(2102, PROPERTY_COUNT, Integer.toString(count));
        }

        // The pattern is read at input index 1; a null or empty value raises error 2102 before
        // anything is compiled.
        String regexp = getPropertyString(PROPERTY_REGEXP, in, 1);
        if (regexp == null || regexp.length() == 0) {
            throw new MapperException(2102, PROPERTY_REGEXP, regexp);
        }
        boolean caseInsensitive = getPropertyBoolean(PROPERTY_CASE_INSENSITIVE);

        Perl5Matcher matcher = new Perl5Matcher();
        PatternMatcherInput input = new PatternMatcherInput(source);
        Pattern pattern = null;
        try {
            // Any compile failure is reported as a MapperException built from the INVALID_REGEXP
            // message key and the cause.
            pattern = new Perl5Compiler().compile(regexp, caseInsensitive ? Perl5Compiler.CASE_INSENSITIVE_MASK : 0);
        } catch (Exception e) {
            throw new MapperException(getMessage(INVALID_REGEXP, e));
        }
        // Becomes false when the source runs out of matches while skipping, so the target search
        // is not attempted.
        boolean matchFlag = true;
        // Each successful contains moves the shared input past its match. For "ABA" with "A" and
        // Count 1, the skip consumes the A at 0 and the target call finds the A at 2. With Count 2
        // both skips succeed, but the target call then finds nothing, so the output is the empty
        // string.
        for (int i = 0; i < count; ++i) {
            if (!matcher.contains(input, pattern)) {
                matchFlag = false;
                break;
            }
        }
        if (matchFlag) {
            if (matcher.contains(input, pattern)) {
                MatchResult result = matcher.getMatch();
                // Offset 0 yields the whole match, and a positive Offset names a group, so "(B)"
                // on "ABA" with Offset 1 gives "B".
                if (offset == 0) {
                    out.setValue(result.group(0));
                    return;
                } else if (offset <= result.groups()) {
                    out.setValue(result.group(offset));
                    return;
                }
            }
        }
        // Reached when skipping or the target search fails, or when Offset exceeds
        // result.groups().
        out.setValue("");
    }
}

/*
 * Returns the 1-based position of the first regular-expression match in the source, searching from
 * a 1-based Offset, or 0 when nothing matches. The offset is made 0-based and the source is cut
 * there. The match position in the cut string is then shifted back by the cut length.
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
 * 入力文字列中の指定正規表現が含まれる箇所の開始位置を求める。
 *
 */
public class RegexpFind extends Function {

    private static final String FUNCTION_NAME = "RegexpFind";

    private static final String PROPERTY_REGEXP = "RegExp";
    private static final String PROPERTY_CASE_INSENSITIVE = "CaseInsensitive";
    private static final String PROPERTY_OFFSET = "Offset";

    private static final String INVALID_REGEXP = "1";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_REGEXP, Value.TYPE_STRING, false);
        registProperty(PROPERTY_OFFSET, Value.TYPE_INTEGER, false);
        registProperty(PROPERTY_CASE_INSENSITIVE, Value.TYPE_BOOLEAN, false);
    }

    /**
     * Up to three inputs are accepted: the source, then Offset at index 1 and RegExp at index 2.
     */
    public int getMaxInputCount() {
        return 3;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        String source = in[0].strValue();

        // save initial offset
        int offset = (int) getPropertyInteger(PROPERTY_OFFSET, in, 1) - 1;

        // Offset is input index 1 and RegExp is index 2 here. An Offset of 0 or 1 leaves the
        // source uncut.
        String regexp = getPropertyString(PROPERTY_REGEXP, in, 2);
        // For example, "ABCABC" with "C" and Offset 4 gives offset 3 and cut source "ABC", with
        // the match at 0-based 2, so ret is 3 plus 3, that is 6. An offset past the end leaves an
        // empty source.
        if (offset > 0) {
            // cut string according to offset
            if (offset >= source.length())
                source = "";
            else
                source = source.substring(offset);
        }

        if (regexp == null || regexp.length() == 0)
            throw new MapperException(2102, PROPERTY_REGEXP, regexp);

        boolean caseInsensitive = getPropertyBoolean(PROPERTY_CASE_INSENSITIVE);

        Perl5Matcher matcher = new Perl5Matcher();
        PatternMatcherInput input = new PatternMatcherInput(source);

        // The try covers matching as well as compiling, so an exception in either is reported with
        // the INVALID_REGEXP message key.
        try {
            Pattern pattern = new Perl5Compiler().compile(regexp, caseInsensitive ? Perl5Compiler.CASE_INSENSITIVE_MASK : 0);

            int ret = 0;
            if (matcher.contains(input, pattern)) {
                MatchResult result = matcher.getMatch();
                if (result != null) {
                    // return found position plus one
                    ret = result.beginOffset(0) + 1;

                    if (offset > 0) {
                        ret += offset;
                    }
                }
            }

            out.setValue(ret);
        } catch (Exception e) {
            throw new MapperException(getMessage(INVALID_REGEXP, e));
        }
    }

}

/*
 * Outputs true when the Perl 5 style pattern matches anywhere in the source string and false
 * otherwise, with an optional case-insensitive mode.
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

/**
 * 入力文字列に指定した正規表現が含まれるかを検索する。(PERL 5互換)
 * 
 */

public class RegexpMatch extends Function {

    private static final String FUNCTION_NAME = "RegexpMatch";

    private static final String PROPERTY_REGEXP = "RegExp";
    private static final String PROPERTY_CASE_INSENSITIVE = "CaseInsensitive";

    private static final String INVALID_REGEXP = "1";

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_REGEXP, Value.TYPE_STRING, false);
        registProperty(PROPERTY_CASE_INSENSITIVE, Value.TYPE_BOOLEAN, false);
    }

    /**
     * Up to two inputs are accepted: the source and an optional RegExp input read at index 1.
     */
    public int getMaxInputCount() {
        return 2;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        String source = in[0].strValue();

        // A null or empty pattern raises error 2102 before any compiling.
        String regexp = getPropertyString(PROPERTY_REGEXP, in, 1);
        if (regexp == null || regexp.length() == 0)
            throw new MapperException(2102, PROPERTY_REGEXP, regexp);

        boolean caseInsensitive = getPropertyBoolean(PROPERTY_CASE_INSENSITIVE);
        Perl5Matcher matcher = new Perl5Matcher();
        PatternMatcherInput input = new PatternMatcherInput(source);
        // Compile failures and any other exception inside the try are reported with the
        // INVALID_REGEXP message key.
        try {
            Pattern pattern = new Perl5Compiler().compile(regexp, caseInsensitive ? Perl5Compiler.CASE_INSENSITIVE_MASK
                    : 0);
            // contains looks for a match anywhere, so "[0-9]" gives true for "AB1"; the whole
            // string need not match.
            out.setValue(matcher.contains(input, pattern));
        } catch (Exception e) {
            throw new MapperException(getMessage(INVALID_REGEXP, e));
        }
    }

}

package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.InvalidConditionSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.w3c.dom.Element;

/**
 * The RegexCondition performs a validation against a string.  The condition
 * may also enforce a range
 * against the length of the string.  Note that only one condition can be 
 * specified - attempting to create a String condition with more than one
 * will result in an exception.
 *
 */
public class RegexCondition extends StringCondition {

    /**
     * The pattern against which the subject string can be matched.
     */
    private Pattern pattern;

    /**
     * The type of this condition.
     */
    public static final String TYPE = "regex";

    /**
     * Constructs a RegexCondition by parsing the XML element.  The
     * exception is thrown if the the item contains more than one condition value
     * or if the condition value is an invalid regular expression.
     *
     * @param item The element to parse.
     * @throws InvalidConditionSpecificationException Thrown if the
     * specification of the condition is invalid.  This can happen
     * if there is a problem with the supplied regular expression, or if 
     * there is more than one condition value.
     */
    public RegexCondition(Element item) throws ValidationException {
        // StringCondition reads the range_length tags and rejects more than one value, so only
        // values.get(0) can exist.
        super(item);

        // With no value, pattern stays null, and validateItem then checks only the length range.
        if(values.size() > 0) {
            PatternCompiler compiler = new Perl5Compiler();
            try {
                // Values are plain Strings here because transformItem is not overridden.
                pattern = compiler.compile((String)values.get(0));
            }
            catch(MalformedPatternException e) {
                throw new InvalidConditionSpecificationException(this);
            }
        }
    }

    /**
     * Layered constructor for RegexCondition without a range.
     *
     * @param httpField The HTTP field against which validation should occur.
     * @param constraint The constraint.
     * @param pattern The pattern against which string should be matched.
     * @param isNot <code>true</code> if the results of validation should be negated.
     */
    public RegexCondition(String httpField, Constraint constraint, String pattern, boolean isNot)
        throws ValidationException {
        super(httpField, constraint, isNot);
        // The type is set after the super call because StringCondition passes its own "string"
        // type.
        type = TYPE;
        // The pattern text is kept as a value so that _getElement writes it back as a value
        // element.
        addValue(pattern);
        PatternCompiler compiler = new Perl5Compiler();
        try {
            this.pattern = compiler.compile(pattern);
        }
        catch(MalformedPatternException e) {
            throw new InvalidConditionSpecificationException(this);
        }
    }

    /**
     * Constructor for RegexCondition with a range.
     *
     * @param httpField The HTTP field against which validation should occur.
     * @param constraint The constraint.
     * @param rangeMin The minimum of the range.  Must be >= 0.
     * @param rangeMax The maximum of the range.  Must be >= 0.
     * @param pattern The pattern against which string should be matched.
     * @param isNot <code>true</code> if the results of validation should be negated.
     */
    public RegexCondition(String httpField, Constraint constraint, int rangeMin, int rangeMax, String pattern, boolean isNot)
        throws ValidationException {
        super(httpField, constraint, rangeMin, rangeMax, isNot);
        type = TYPE;
        addValue(pattern);
        PatternCompiler compiler = new Perl5Compiler();
        try {
            this.pattern = compiler.compile(pattern);
        }
        catch(MalformedPatternException e) {
            throw new InvalidConditionSpecificationException(this);
        }
    }

    /**
     * Validates the given item against this condition.
     *
     * @param item The item to validate against this condition.
     * @return A ValidationResult detailing the results of the validation.
     */
    @Override
    public ValidationResult validateItem(Object item) {
        // A non-String item, such as an Integer, gets the same message as null.
        if(item == null || !(item instanceof String)) {
            return new ValidationResult(false, 
                    "Can't validate against a null item");
        }

        String str = (String)item;

        if(pattern != null) {
            // A new matcher is created on each call, so no matcher state is kept in the condition
            // between calls.
            PatternMatcher matcher = new Perl5Matcher();
            // matches() succeeds only when the whole string matches, not a substring. For example,
            // pattern "a+" rejects "aab".
            if(!matcher.matches(str, pattern)) {
                return new ValidationResult(false, "The value \"" + str + "\" " +
                        "does not match the pattern " +
                        "\"" + pattern.getPattern() + "\"");
            }
        }

        // The bounds are inclusive and count UTF-16 chars. With [2,4], "ab" and "abcd" pass and
        // "abcde" fails. The pattern check runs first, so its message takes precedence.
        if(rangeProvided && (str.length() < rangeMin ||
                    str.length() > rangeMax)) {
            return new ValidationResult(false, 
                    "The length of the value \"" + str + "\" is not in the " +
                    "range [" + rangeMin + "," + rangeMax + "]");
        }

        return ValidationResult.GENERIC_SUCCESS;
    }
}

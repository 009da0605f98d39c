package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;

import org.w3c.dom.Element;

/**
 * The StringCondition performs a validation against a string.  The condition
 * may also enforce a range
 * against the length of the string.  Note that only one condition can be 
 * specified - attempting to create a String condition with more than one
 * will result in an exception.
 *
 */
public class StringCondition extends RangeCondition {
    /**
     * The type of this condition.
     */
    public static final String TYPE = "string";

    /**
     * The type of tag used in the XML to represent the minimum of the range.
     */
	private static final String RANGE_MIN_TAG = "range_length_min";
    /**
     * The type of tag used in the XML to represent the maximum of the range.
     */
	private static final String RANGE_MAX_TAG = "range_length_max";

    /**
     * Constructs a StringCondition by parsing the XML element.  The
     * exception is thrown if the the item contains more than one condition value.
     *
     * @param item The element to parse.
     * @throws InvalidConditionSpecificationException Thrown if the
     * specification of the condition is invalid.  This can happen
     * if there is more than one condition value.  Also thrown if there are
     * multiple range minimum/maximum tags.
     */
    public StringCondition(Element item) throws ValidationException {
        // The bounds apply to string length, so they use the range_length tags, not range_min or
        // range_max.
        super(item, RANGE_MIN_TAG, RANGE_MAX_TAG);
    }

    /**
     * Layered constructor for StringCondition without a range.
     *
     * @param httpField The HTTP field against which validation should occur.
     * @param constraint The constraint.
     * @param isNot <code>true</code> if the results of validation should be negated.
     */
    public StringCondition(String httpField, Constraint constraint, boolean isNot) {
        super(httpField, TYPE, constraint, RANGE_MIN_TAG, RANGE_MAX_TAG, isNot);
    }

    /**
     * Constructor for StringCondition with a range.
     *
     * @param httpField The HTTP field against which validation should occur.
     * @param constraint The constraint.
     * @param rangeMin The minimum of the range.  Must be >= 0.
     * @param rangeMax The maximum of the range.  Must be >= 0.
     */
    public StringCondition(String httpField, Constraint constraint, int rangeMin, int rangeMax, boolean isNot) {
        // The int bounds widen to double. For example, 3 is stored as 3.0.
        super(httpField, TYPE, constraint, RANGE_MIN_TAG, RANGE_MAX_TAG, rangeMin, rangeMax, isNot);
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

        //if there IS a condition value, that's what we have to check against.
        if(values.size() > 0) {
            // At most one value exists, and it is compared with equals, which is exact and
            // case-sensitive.
            String val = (String)values.get(0);
            if(!val.equals(str)) {
                return new ValidationResult(false, "The value \"" + str + "\" is not equal to "
                            + "\"" + val + "\"");
            }
        }

        // The bounds are inclusive. With [0,3], "abc" passes and "abcd", of length 4, fails. The
        // value comparison runs first, so its message takes precedence.
        if(rangeProvided && (str.length() < rangeMin ||
                    str.length() > rangeMax)) {
            return new ValidationResult(false, "The length of the value \"" + str + "\" is not in the " +
                    "range [" + rangeMin + "," + rangeMax + "]");
        }

        return ValidationResult.GENERIC_SUCCESS;
    }
}

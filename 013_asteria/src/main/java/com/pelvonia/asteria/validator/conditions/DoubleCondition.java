package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.DataTypeConversionException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;

import org.w3c.dom.Element;

/**
 * A double-type condition.  This represents a double assertion
 * against some data.
 */
public class DoubleCondition extends RangeNumberCondition
{
    /**
     * Constructor
     *
     * @param item an Element representing the condition
     */
    public DoubleCondition(Element item) throws ValidationException
    {
        super(item);
    }

    /**
     * Constructor for use with no range limitation.
     *
     * @param field the field to test
     * @param constraint the constraint of this condition
     * @param isNot true if this condition is taken as a 'NOT'
     */
    public DoubleCondition(String field,
                           Condition.Constraint constraint,
                           boolean isNot)
    {
        super(field, "double", constraint, isNot);
    }

    /**
     * Constructor for use with range limitation.
     *
     * @param field the field to test
     * @param constraint the constraint of this condition
     * @param rangeMin the lower bound of the range
     * @param rangeMax the upper bound of the range
     * @param isNot true if this condition is taken as a 'NOT'
     */
    public DoubleCondition(String field,
                           Condition.Constraint constraint,
                           double rangeMin,
                           double rangeMax,
                           boolean isNot)
    {
        super(field, "double", constraint, rangeMin, rangeMax, isNot);
    }

    /**
     * Converts the objects being used in this
     * condition from strings to numbers
     *
     * @param item the item to transform into a double
     *
     * @return the transformed item
     */
    protected Object transformItem(String item) throws ValidationException 
    {
        // Parsing trims surrounding whitespace and accepts forms such as "1e3" or "NaN". Any
        // failure becomes a DataTypeConversionException.
        try { return new Double(item); }
        catch(Exception x)
        {
            throw new DataTypeConversionException(item, Double.class);
        }
    }

    /**
     * Validates an object against this condition.
     *
     * Compares value of the item against the value of this condition
     * and checks it against the range, if one was provided.
     *
     * @param item the object to use (a number, or somehow transformable to)
     *
     * @return a ValidationResult
     */
    public ValidationResult validateItem(Object item)
    {
        if( item == null )
        {
            return new ValidationResult(false,
                                        "Can't validate against a null item");
        }

        double thisVal;

        // Strings are parsed and Numbers are widened with doubleValue. Any other type fails.
        if( item instanceof java.lang.String )
        {
            try { thisVal = Double.parseDouble((String)item); }
            catch (Exception e) 
            {
                return new ValidationResult(false,
                        "Could not convert \"" + (String)item +
                        "\" to double");
            }
        }
        else if( item instanceof java.lang.Number )
        {
            thisVal = ((Number)item).doubleValue();
        }
        else
        {
            return new ValidationResult(false,
                                        "Could not convert " +
                                        item +
                                        " to double");
        }

        if (values.size() > 0)
        {
            // Only the first value is used.
            double val = ((Double)values.get(0)).doubleValue();
            // This is an exact comparison: "0.30" equals 0.3, but 0.1 + 0.2 does not. The equality
            // check runs before the range check, so a mismatch is reported first.
            if (thisVal != val) {
                return new ValidationResult(
                    false, "The value " + thisVal + " is not equal to " + val); }
        }

        // make sure that the double value is in the range if one has been provided
        if( rangeProvided && !(thisVal >= rangeMin && thisVal <= rangeMax) )
        {
            // Both bounds are inclusive: with [1.0,5.0], the values 1.0 and 5.0 pass and 5.01
            // fails.
            return new ValidationResult(
                false, "The value " +
                thisVal +
                " is not in the range [" +
                rangeMin +
                "," +
                rangeMax +
                "]");
        }

	return ValidationResult.GENERIC_SUCCESS;
    }

    /**
     * the name of the type of this condition (used in newInstance())
     */
    public static final String TYPE = "double";
} // end DoubleCondition

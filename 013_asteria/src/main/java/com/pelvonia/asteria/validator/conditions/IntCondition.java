package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.DataTypeConversionException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;

import org.w3c.dom.Element;

/**
 * An int-type condition.  This represents a int assertion
 * against some data.
 */
public class IntCondition extends RangeNumberCondition
{
    /**
     * Constructor
     *
     * @param item an Element representing the condition
     */
    public IntCondition(Element item) throws ValidationException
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
    public IntCondition(String field,
                        Condition.Constraint constraint,
                        boolean isNot)
    {
        super(field, "int", constraint, isNot);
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
    public IntCondition(String field,
                        Condition.Constraint constraint,
                        int rangeMin,
                        int rangeMax,
                        boolean isNot)
    {
        super(field, "int", constraint, rangeMin, rangeMax, isNot);
    }

    /**
     * Converts the objects being used in this
     * condition from strings to numbers
     *
     * @param item the item to transform into a integer
     *
     * @return the transformed item
     */
    protected Object transformItem(String item) throws ValidationException
    {
        // Accepts decimal digits with an optional sign only. "12.0", " 12" and "2147483648", which
        // overflows, all throw.
        try { return new Integer(item); }
        catch(Exception x)
        {
            throw new DataTypeConversionException(item, Integer.class);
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

        int thisVal;

        // Strings get the same strict parsing as transformItem. Any other type that is not a
        // Number fails.
        if( item instanceof java.lang.String )
        {
            try { thisVal = Integer.parseInt((String)item); }
            catch (Exception e) 
            {
                return new ValidationResult(false,
            "Can't convert \"" + (String)item +
                                            "\" to an integer");
            }
        }
        else if( item instanceof java.lang.Number )
        {
            // intValue narrows: a Double of 3.9 becomes 3, and a Long of 4294967297 becomes 1.
            thisVal = ((Number)item).intValue();
        }
        else
        {
            return new ValidationResult(false,
                                        "Can't convert " + item +
                                            " to an integer");
        }

        if (values.size() > 0)
        {
            // Only the first value is used, and the equality check runs before the range check.
            int val = ((Integer)values.get(0)).intValue();
            if (thisVal != val) {
                return new ValidationResult(
                    false, "The value " + thisVal + " is not equal to " + val); }
        }

        // make sure that the integer value is in the range if one has been provided
        if( rangeProvided && (thisVal < rangeMin || thisVal > rangeMax) )
        {
            // Both bounds are inclusive: with [1,10], the value 10 passes and 11 fails.
            return new ValidationResult(
                false, "The value " + thisVal + " is not in the range [" +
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
    public static final String TYPE = "int";
} // end IntCondition

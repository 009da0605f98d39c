package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.DataTypeConversionException;
import com.pelvonia.asteria.validator.InvalidConditionSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;

import org.w3c.dom.Element;

/**
 * A boolean-type condition.  This represents a boolean assertion
 * against some data.  The data may be non boolean, in which case
 * conversion is attempted.
 */
public class BooleanCondition extends ValueCondition
{
    /**
     * Constructor
     *
     * @param item an Element representing the condition
     */
    public BooleanCondition(Element item) throws ValidationException
    {
        super(item);
        // After super(item) returns, a boolean condition may hold at most one expected value. A
        // second value makes the whole condition specification invalid.
        if (values.size() > 1) {
            throw new InvalidConditionSpecificationException(this); }
    }

    /**
     * Constructor
     *
     * @param field the field to test
     * @param constraint the constraint of this condition
     * @param value the expected boolean value
     * @param isNot true if this condition is taken as a 'NOT'
     */
    public BooleanCondition(String field, Condition.Constraint constraint,
                            boolean value, boolean isNot)
    {
        super(field, "boolean", constraint, isNot);
        // The expected value is stored as a Boolean, so validateItem can compare it with
        // Boolean.equals.
        addValue(new Boolean(value));
    }

    /**
     * Converts a string to a Boolean.
     *
     * Valid Strings are "true" and "false", case insensitive.
     * If text is any other String, throw.
     *
     * @param text string to convert
     *
     * @return a Boolean
     *
     * @throws DataTypeConversionException if the conversion can't
     * be done
     */
    private Boolean getBoolean(String text) throws ValidationException
    {
        // A null string is rejected with the same exception as unrecognised text.
        if( text == null )
        {
            throw new DataTypeConversionException(text, Boolean.class);
        }

        // Matching ignores case, so "TRUE" and "True" are accepted. Any other text throws,
        // including "1", "yes" or " true" with a space.
        if( text.equalsIgnoreCase(TRUE) )
        {
            return Boolean.TRUE;
        }
        if( text.equalsIgnoreCase(FALSE) )
        {
            return Boolean.FALSE;
        }

        throw new DataTypeConversionException(text, Boolean.class);
    }


    /**
     * Converts the objects being used in this
     * condition from strings to booleans
     *
     * @param item the item to transform into a boolean
     *
     * @return the transformed item
     */
    protected Object transformItem(String item) throws ValidationException 
    {
        // Uses the same strict parsing that validateItem applies to string items.
        return getBoolean(item);
    }


    /**
     * Validates an object against this condition.
     *
     * Compares value of the item against the value of this condition.
     * Boolean.equals is used to do the comparison.
     *
     * @param item the object to use (a boolean, or somehow transformable to)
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

        Boolean val = null;

        // Strings are parsed and Booleans are used as they are. Any other type, such as an Integer
        // 1, fails instead of being converted.
        if( item instanceof java.lang.String )
        {
            try 
            {
                // A string that cannot be parsed becomes a failed result here; the exception is
                // not propagated.
                val = getBoolean((String)item);
            }
            catch(ValidationException x)
            {
                return new ValidationResult(false,
                        "Could not convert \"" + (String)item +
                        "\" to boolean");
            }
        }
        else if( item instanceof java.lang.Boolean )
        {
            val = (Boolean)item;
        }
        else
        {
            return new ValidationResult(false,
                                        "Could not convert " +
                                        item +
                                        " to boolean");
        }

        //compare with the configured value, if any (otherwise any boolean is valid)
        if( values.size() != 0 )
        {
            // Only the first value is read. Both constructors leave at most one.
            Boolean compare = (Boolean)values.get(0);

            // val is never null here, because both branches above either set it or return.
            return val.equals(compare) ?
                ValidationResult.GENERIC_SUCCESS :
                new ValidationResult(false,
                                     "The value " +
                                     val +
                                     " is not " +
                                     "equal to " +
                                     compare);
        }

        return ValidationResult.GENERIC_SUCCESS;
    }

    /**
     * the name of the type of this condition (used in newInstance())
     */
    public static final String TYPE = "boolean";

    /**
     * These are the boolean terms for convenience.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
}

package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.InvalidConditionSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;

import org.w3c.dom.Element;

/**
 * An enumeration-type condition.  This allows restricting
 * the possible values for a data item to one of a set.
 *
 */
public class EnumCondition extends ValueCondition
{
    /**
     * Constructor
     *
     * @param item an Element representing the condition
     */
    public EnumCondition(Element item) throws ValidationException
    {
        super(item);

        // An enumeration needs at least one value from the element. Only the programmatic
        // constructor can leave the set empty.
        if( values.size() == 0 )
        {
            throw new InvalidConditionSpecificationException(this);
        }
    }

    /**
     * Constructor
     *
     * @param field the field to test
     * @param constraint the constraint of this condition
     * @param isNot true if this condition is taken as a 'NOT'
     */
    public EnumCondition(String field,
                         Condition.Constraint constraint,
                         boolean isNot)
    {
        super(field, "enum", constraint, isNot);
    }


    /**
     * Validates that the object item is a member of the set of objects
     * being held in the condition
     *
     * @param item the value to test against
     *
     * @return a successful result if item matches any value in the enumeration
     */
    public ValidationResult validateItem(Object item)
    {
        // Only String items are compared. Any other type, such as an Integer, fails.
        if( item == null || ! (item instanceof java.lang.String) )
        {
            return new ValidationResult(
                false, "Can't validate against a null item");
        }

        // With no values, which only the programmatic constructor allows, every String passes.
        if( values.size() > 0 )
        {
            for( int i = 0; i < values.size(); i++ )
            {
                // The comparison is exact and case-sensitive: "Red" does not match "red".
                if( item.equals(values.get(i)) )
                {
                    return ValidationResult.GENERIC_SUCCESS;
                }
            }

            // no matches
            return new ValidationResult(
                false,
                    "The item \"" +
                    item.toString() +
                    "\" does not match any " +
                    "value in the enumeration");
        }

	return ValidationResult.GENERIC_SUCCESS;
    }

    /**
     * the name of the type of this condition (used in newInstance())
     */
    public static final String TYPE = "enum";
} // end EnumCondition

package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.ValidationException;

import org.w3c.dom.Element;

/**
 * RangeNumberCondition is an abstract class to extend RangeCondition
 *
 *
 */
public abstract class RangeNumberCondition extends RangeCondition {
	
	/**
	 * The parser and _getElement both use these names for every numeric range subclass. Changing
	 * them changes which XML is read and written.
	 */
	private static final String RANGE_MIN_TAG = "range_min";
	private static final String RANGE_MAX_TAG = "range_max";
	
    /**
     * Contructs a RangeCondition by parsing the XML elements.  The exception is thrown if the
     * the XML element contains more than one condition value.
     *
     * @param item An element containing the condition element.
     * @throws InvalidConditionSpecificationException Thrown if the
     * specification of the condition is invalid.  This can happen
     * if there are more than one condition values. Also thrown if there are
     * multiple range minimum/maximum tags.
     */
    public RangeNumberCondition(Element item) throws ValidationException {
        // Bounds are read from range_min and range_max rather than the length tags that
        // StringCondition uses.
        super(item, RANGE_MIN_TAG, RANGE_MAX_TAG);
    }
	
    /**
     * Constructs a RangeCondition with the httpField, type, and constraint
     * with a range provided.
     *
     *
     * @param httpField The string representation of the HTTP field against which
     * this condition should be tested.
     * @param type The condition's type.
     * @param constraint The constraint in effect.
     * @param rangeMin The minimum of the range.
     * @param rangeMax The maximum of the range.
     */
    public RangeNumberCondition(String httpField, String type, Constraint constraint, double rangeMin, double rangeMax, boolean isNot) {
    	// The range is always marked as provided, even if rangeMin is greater than rangeMax.
    	super(httpField, type, constraint, RANGE_MIN_TAG, RANGE_MAX_TAG, rangeMin, rangeMax, isNot);
    }
	
    /**
     * Constructs a RangeCondition with the httpField, type, and constraint
     * with no range provided.
     *
     *
     * @param httpField The string representation of the HTTP field against which
     * this condition should be tested.
     * @param type The condition's type.
     * @param constraint The constraint in effect.
     * @param isNot <code>true</code> if the results of validation should be negated.
     */
    public RangeNumberCondition(String httpField, String type, Constraint constraint, boolean isNot) {
    	// Without a range, both bounds remain 0 and are never written out.
    	super(httpField, type, constraint, RANGE_MIN_TAG, RANGE_MAX_TAG, isNot);
    }
}

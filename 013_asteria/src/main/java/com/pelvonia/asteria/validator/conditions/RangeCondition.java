package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.validator.InvalidConditionSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The RangeCondition represents a condition that contains a range.
 * It performs no validations of its own; instead, the extending
 * class does.
 */
public abstract class RangeCondition extends ValueCondition {

    /**
     * The type of tag used in the XML to represent the minimum of the range.
     */
    private String rangeMinTag;

    /**
     * The type of tag used in the XML to represent the maximum of the range.
     */
    private String rangeMaxTag;

    /**
     * The maximum of the range, if applicable.
     */
    protected double rangeMax;

    /**
     * The minimum of the range, if applicable.
     */
    protected double rangeMin;

    /**
     * <code>true</code> if the range was provided, <code>false</code> otherwise.
     *
     */
    protected boolean rangeProvided;

    /**
     * Contructs a RangeCondition by parsing the XML elements.  The exception is thrown if the
     * the XML element contains more than one condition value.
     *
     * @param item An element containing the condition element.
     * @param rangeMinTag The type of tag used in the XML to represent the minimum of the range.
     * @param rangeMaxTag The type of tag used in the XML to represent the maximum of the range.
     * @throws InvalidConditionSpecificationException Thrown if the
     * specification of the condition is invalid.  This can happen
     * if there are more than one condition values. Also thrown if there are
     * multiple range minimum/maximum tags.
     */
    public RangeCondition(Element item, String rangeMinTag, String rangeMaxTag) throws
            ValidationException {
        // The parent constructor reads the value elements before anything here runs, so the count
        // checked just below is already filled in.
        super(item);

        this.rangeMinTag = rangeMinTag;
        this.rangeMaxTag = rangeMaxTag;

        // More than one non-empty value is rejected. Zero values is allowed and means only the
        // range, if any, is checked.
        if(values.size() > 1) {
            throw new InvalidConditionSpecificationException(this);
        }

        // Both bounds stay 0 when no range tags are present.
        rangeMax = 0;
        rangeMin = 0;
        rangeProvided = false;
        boolean foundMin = false; //have we found the min?
        boolean foundMax = false; //have we found the max?
        // Only direct children are scanned, and text and comment nodes are skipped. Tag names must
        // match exactly, including case.
        NodeList children = item.getChildNodes();
        for(int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if(child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            //throw an exception if there's more than one min/max tag
            try {
                if(child.getNodeName().equals(rangeMinTag)) {
                    if(foundMin) { //found min already...
                        //multiple mins
                        throw new InvalidConditionSpecificationException(this);
                    }
                    String value = XmlUtility.getNodeText(child);

                    // Double.parseDouble accepts surrounding whitespace and forms such as "1e2".
                    // Any other non-numeric text raises NumberFormatException, which the catch
                    // below turns into an invalid specification.
                    rangeMin = Double.parseDouble(value);
                    foundMin = true;
                }
                else if(child.getNodeName().equals(rangeMaxTag)) {
                    if(foundMax) { //found max already...
                        //multiple maxes
                        throw new InvalidConditionSpecificationException(this);
                    }
                    String value = XmlUtility.getNodeText(child);

                    rangeMax = Double.parseDouble(value);
                    foundMax = true;
                }
            }
            catch(NumberFormatException e) {
                throw new InvalidConditionSpecificationException(this);
            }

            // Once both bounds have been read, the remaining children are not examined.
            if(foundMin && foundMax) { //we're done already...
                break;
            }
        }

        // Both bounds must be given together. Exactly one is an invalid specification. Neither
        // leaves rangeProvided false.
        if(foundMin && foundMax) {
            rangeProvided = true; //that's what we wanted
        }
        else if(foundMin || foundMax) { //ugh, we got one but not the other
            throw new InvalidConditionSpecificationException(this);
        }

        //if neither, that's OK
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
     * @param rangeMinTag The type of tag used in the XML to represent the minimum of the range.
     * @param rangeMaxTag The type of tag used in the XML to represent the maximum of the range.
     * @param rangeMin The minimum of the range.
     * @param rangeMax The maximum of the range.
     */
    RangeCondition(String httpField, String type, Constraint constraint, String rangeMinTag, String rangeMaxTag, double rangeMin, double rangeMax, boolean isNot) {
        super(httpField, type, constraint, isNot);

        this.rangeMax = rangeMax;
        this.rangeMaxTag = rangeMaxTag;
        this.rangeMin = rangeMin;
        this.rangeMinTag = rangeMinTag;

        // This constructor always marks the range as provided, whatever values are passed.
        rangeProvided = true;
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
     * @param rangeMinTag The type of tag used in the XML to represent the minimum of the range.
     * @param rangeMaxTag The type of tag used in the XML to represent the maximum of the range.
     * @param isNot <code>true</code> if the results of validation should be negated.
     */
    RangeCondition(String httpField, String type, Constraint constraint, String rangeMinTag, String rangeMaxTag, boolean isNot) {
        super(httpField, type, constraint, isNot);
        this.rangeMaxTag = rangeMaxTag;
        this.rangeMinTag = rangeMinTag;

        // rangeMin and rangeMax keep their Java default of 0 here.
        rangeProvided = false;
    }

    /**
     * Returns the maximum for the range of the condition value.  If a maximum
     * was not provided, this value is undefinded.
     *
     */
    public double getRangeMax() {
        return rangeMax;
    }

    /**
     * Returns the minimum for the range of the condition value.  If a minimum
     * was not provided, this value is undefinded.
     *
     */
    public double getRangeMin() {
        return rangeMin;
    }

    /**
     * Returns whether or not a range was provided for this condition.
     *
     */
    public boolean isRangeProvided() {
        return rangeProvided;
    }

    /**
     * Converts this condition to an <code>Element</code> and attaches it
     * to the document.  <strong>Do not</strong> call this method directly -
     * use the <code>getElement()</code> method instead.
     *
     */
    @Override
    public Element _getElement(Document doc) {
        Element root = super._getElement(doc);

        // The bound tags are written only when a range exists. Output without a range therefore
        // has neither tag, which the parsing constructor accepts.
        if(rangeProvided) {
            Element minElement = doc.createElement(rangeMinTag);
            // Double.toString writes 5 as "5.0", which parseDouble reads back as the same value.
            // The minimum is written first, but parsing does not depend on tag order.
            minElement.appendChild(doc.createTextNode(Double.toString(rangeMin)));
            root.appendChild(minElement);

            Element maxElement = doc.createElement(rangeMaxTag);
            maxElement.appendChild(doc.createTextNode(Double.toString(rangeMax)));
            root.appendChild(maxElement);
        }

        return root;
    }
}

package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.validator.ValidationException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ValueCondition represents a condition that contains values.
 */
public abstract class ValueCondition extends Condition {

    /**
     * The list of condition values.
     */
    protected List values = new Vector();

    /**
     * The XML element name to use in the condition specification for the condition value.
     */
    public static final String VALUE_TAG = "value";

    /**
     * Contructs a ValueCondition by parsing the XML elements.  Each non-empty
     * value element is transformed and added to the condition values.
     *
     * @param item An element containing the condition element.
     * @throws ValidationException Thrown if a condition value cannot be
     * transformed.
     */
    public ValueCondition(Element item) throws ValidationException {
        // Condition parsing runs first. This loop then collects only the value elements that are
        // direct children, in document order.
        super(item);

        NodeList children = item.getChildNodes();
        for(int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if(child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if(child.getNodeName().equals(VALUE_TAG)) {
                String value = XmlUtility.getNodeText(child);
                // Empty value elements are skipped, so they do not count toward the one-value
                // limit in RangeCondition.
                if(value != null && value.length() > 0) { //if it's empty, who cares
                    // transformItem runs during the superclass constructor, before subclass fields
                    // are initialized. Overrides must not depend on their own instance fields.
                    values.add(transformItem(value));
                }
            }
        }
    }

    /**
     * Constructs a ValueCondition with the HTTP field, constraint,
     * and type.
     *
     * @param httpField The string representation of the HTTP field against which
     * this condition should be tested.
     * @param type The condition's type.
     * @param constraint The constraint in effect.
     * @param isNot <code>true</code> if the results of validation should be negated.
     */
    public ValueCondition(String httpField, String type, Constraint constraint, boolean isNot) {
		super(httpField, type, constraint, isNot);
	}

    /**
     * ValueConditions whose data is not passed around as a String should re-implement.
     * ValueConditions whose data IS PASSED A String may override, though it's not
     * necessary.
     *
     * @param item The string to transform to the appropriate type.
     */
    protected Object transformItem(String item) throws ValidationException {
        // The default keeps the text unchanged, so values are Strings unless a subclass overrides
        // this.
        return item;
    }

    /**
     * Returns the list of values against which the condition will match.  Note that
     * the returned list is *not* a copy - use <code>addValue</code> to add a value.
     *
     */
    public List getValues() {
        // Callers get the live list, so changes they make affect validation and output.
        return values;
    }

    /**
     * Adds the given value to the matching list for the condition.  Since values are
     * compared as objects, condition subclasses may define whatever kind of objects they would
     * like for use as values.
     *
     * @param value The value to add to the condition.
     */
    public void addValue(Object value) {
        // Duplicates and null are stored as given. A null value is skipped when the element is
        // written.
        values.add(value);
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

        Iterator iter = values.iterator();
        while(iter.hasNext()) {
            Object thisValue = iter.next();
            // toString output is written as text and later passed back through transformItem, so
            // the two must agree for a round trip to reproduce the value.
            if(thisValue != null) {
                Element thisElem = doc.createElement(VALUE_TAG);
                thisElem.appendChild(doc.createTextNode(thisValue.toString()));
                root.appendChild(thisElem);
            }
        }

        return root;
    }
}

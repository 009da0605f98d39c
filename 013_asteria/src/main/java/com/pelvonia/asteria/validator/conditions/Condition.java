package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.validator.InvalidConditionSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;
import com.pelvonia.asteria.validator.Validator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An abstract data field condition.
 *
 * The condition contains a type and a field and optionally an error message.
 * It applies the type against the data in the field to validate it.
 * Types must be defined by subclasses.
 */
public abstract class
Condition extends Validatable
{
    //
    // the field where the data being tested lives
    //
    protected String field;

    //
    // the type of this condition
    //
    protected String type;

    /**
     * Whether all items must match for success
     *or one must (one or more must match always for failure).
     */
    protected Constraint constraint;

    //
    // the optional error message used on failure
    //
    protected String _errorMessage;

    //
    // rectification attribute name
    //
    protected String attribute;

    //
    // the other attributes
    //
    private Map otherAttributes;

    /**
     * A type-safe enumeration. The private constructor makes ALL and ANY the only instances, so
     * they can be compared with ==.
     */
    public static class Constraint
    {
        public static final Constraint ALL = new Constraint("ALL");
        public static final Constraint ANY = new Constraint("ANY");

        private Constraint(String name)
        {
            myName = name;
        }

        public String toString()
        {
            return myName;
        }

        private final String myName;
    }

    /**
     * Constructor takes an Element representing the condition.
     *
     * Sets: field
     *       type
     */
    protected Condition(Element item) throws ValidationException
    {
        super(item);

        // DOM getAttribute returns an empty string, not null, for an attribute that is absent.
        field = item.getAttribute(FIELD_ATTR);
        type = item.getAttribute(TYPE_ATTR);
        _errorMessage = item.getAttribute(ERROR_MESSAGE_ATTR);
        attribute = item.getAttribute(ATTRIBUTE_ATTR);
        // ALL is used when the constraint attribute is absent or empty.
        constraint = Constraint.ALL; //default
        String cst = item.getAttribute(CONSTRAINT_ATTR);
        if (cst != null && cst.length() > 0)
        {
            // Matching is case-sensitive: only "any" and "all" are accepted, and "ANY" is
            // rejected.
            if (cst.equals(CONSTRAINT_ANY)) {
                constraint = Constraint.ANY; }
            else if (cst.equals(CONSTRAINT_ALL)) {
                constraint = Constraint.ALL; }
            else {
                throw new InvalidConditionSpecificationException(this); }
        }

        // remember the other attributes
        otherAttributes = new HashMap();
        // Every attribute except the five read above is kept so that _getElement writes it back
        // out.
        NamedNodeMap attrs = item.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Node node = attrs.item(i);
            // Only Attr nodes are kept; the check guards the cast.
            if (node instanceof Attr)
            {
                Attr attr = (Attr)node;
                if (!attr.getName().equals(FIELD_ATTR) &&
                    !attr.getName().equals(TYPE_ATTR) &&
                    !attr.getName().equals(ERROR_MESSAGE_ATTR) &&
                    !attr.getName().equals(ATTRIBUTE_ATTR) &&
                    !attr.getName().equals(CONSTRAINT_ATTR))
                {
                    otherAttributes.put(attr.getName(), attr.getValue());
                }
            }
        }

        if( field == null || type == null )
        {
            throw new InvalidConditionSpecificationException(this);
        }
    }

    /**
     * Condition built in code: the error message and rectification attribute stay null, and there
     * are no other attributes.
     */
    protected Condition(String field, String type, Constraint constraint, boolean isNot)
    {
        super(isNot);
        this.field = field;
        this.type = type;
        this.constraint = constraint;
        this.otherAttributes = new HashMap();
    }

    /**
     * Factory method that returns an instance of
     * the proper subclass of Condition depending on the
     * type attribute of <tt>item</tt>.
     *
     * @param item the Element representing the condition
     *
     * @return a Condition
     *
     * @throws InvalidConditionSpecificationException if <tt>item</tt> doesn't 
     *         encode a recognizable condition
     */
    public static Condition newInstance(Element item) throws ValidationException
    {
        //see if we have an in-built condition
        
        String type = item.getAttribute(TYPE_ATTR);
        // Dispatch uses the exact, case-sensitive type string. An unknown type, or an empty one
        // from a missing attribute, throws.
        if (type.equals(BooleanCondition.TYPE)) {
            return new BooleanCondition(item); }
        if (type.equals(EnumCondition.TYPE)) {
            return new EnumCondition(item); }
        if (type.equals("string")) {
            return new StringCondition(item); }
        if (type.equals(IntCondition.TYPE)) {
            return new IntCondition(item); }
        if (type.equals(DoubleCondition.TYPE)) {
            return new DoubleCondition(item); }
        if (type.equals("regex")) {
            return new RegexCondition(item); }

        //unknown type
        throw new InvalidConditionSpecificationException(type);
    }

    /**
     * Validates an object against this condition.
     *
     * The object comes from the field given by
     * this condition.
     *
     * @param item the object to use (type depends on type of condition)
     *
     * @return a ValidationResult in which the result is true if the
     *         validation passed, else the result is false and an error 
     *         message is given
     *
     * @throws ValidationException if the conversion
     *         to the required type fails.
     */
    protected abstract ValidationResult validateItem(Object item) 
        throws ValidationException;
    

    /**
     * Implementation of validate()
     *
     * @param validator the Validator that will execute this
     * @param input the data stream
     */
  public ValidationResult _validate(Validator validator,
				    Object input)
    throws ValidationException
  {
    // Starts as a failure; for ANY each item's result is combined with or, for ALL it is replaced
    // by the item's result. A field with no items therefore fails.
    ValidationResult res = ValidationResult.GENERIC_FAILURE;

    // get all relevant items to be tested by this condition
    Iterator iter = validator.getFieldItems(this, input);

    while(iter.hasNext())
    {
      Object object = iter.next();
      ValidationResult thisResult =
        validateItem(object);

      res = (constraint == Constraint.ALL) ? thisResult : res.or(thisResult);

      if( ! res.getResult())
      {
        // On failure the configured error message is attached together with the item that failed.
        res.setErrorMessage(
          getErrorMessage(),
          object
          );
      }

      //Determine if we need to check the next item
      if( (! res.getResult() && constraint == Constraint.ALL) ||
          (res.getResult() && constraint == Constraint.ANY) )
      {
        // ALL stops at the first failure and ANY at the first success. For example, ALL over [ok,
        // bad, ok] stops at bad, and ANY over [bad, ok] stops at ok.
        break;
      }
    }

      return res;
  }



    /**
     * Constants for XML representation.
     */
    public static final String ELEMENT_NAME = "Condition";

    private static final String FIELD_ATTR = "field";
    private static final String ERROR_MESSAGE_ATTR = "errorMessage";
    private static final String TYPE_ATTR = "type";
    private static final String ATTRIBUTE_ATTR = "attribute";
    private static final String CONSTRAINT_ATTR = "constraint";
    private static final String CONSTRAINT_ANY = "any";
    private static final String CONSTRAINT_ALL = "all";

    public void setOtherAttribute(String name, String value)
    {
        // Stored values are written as attributes by _getElement.
        otherAttributes.put(name, value);
    }

    public String getOtherAttribute(String name)
    {
        return (String) otherAttributes.get(name);
    }

    /**
     * Returns an identification string for the condition
     */
    public String getIdentity()
    {
        // Example output: field="price", type="int", constraint="ALL". The constraint appears in
        // upper case here, unlike the lower-case XML form.
        return FIELD_ATTR +"=\"" +
            (field==null?"null":field) + "\", " +
            TYPE_ATTR +"=\"" +
            (type==null?"null":type) +
            "\", " + CONSTRAINT_ATTR + "=\"" +
            (constraint==null?"null":constraint.toString()) + "\"";
    }

    public String getField()
    {
        return field;
    }

    /**
     * Returns the type of this condition.
     *
     * @return the type of this condition.
     */
    public String getType()
    {
        return type;
    }

    /**
     * gets rectification attribute name
     */
    public String getAttribute()
    {
        return this.attribute;
    }

    /**
     * sets rectification attribute name
     */
    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }

    /**
     * Gets the constraint
     *
     * @return the constraint of this condition
     */
    public Constraint getConstraint()
    {
        return this.constraint;
    }

    /**
     * Gets an element representation of this Condition
     */
    public Element _getElement(Document doc)
    {
        Element root = doc.createElement(ELEMENT_NAME);
        root.setAttribute(FIELD_ATTR, field);
        root.setAttribute(TYPE_ATTR, type);
        root.setAttribute(ERROR_MESSAGE_ATTR, _errorMessage);
        // Written in the lower-case form the constructor accepts, so the element parses back to
        // the same constraint.
        root.setAttribute(CONSTRAINT_ATTR, constraint == Constraint.ALL ?
                          CONSTRAINT_ALL : CONSTRAINT_ANY);
        if (attribute != null && attribute.length() > 0) {
            root.setAttribute(ATTRIBUTE_ATTR, attribute); }

        // These are written after the named attributes, so an entry with the same name replaces
        // the value set above.
        Iterator iter = otherAttributes.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String) iter.next();
            String value = (String) otherAttributes.get(key);
            root.setAttribute(key, value);
        }

        return root;
    }

  /**
   * Gets a String description from the element of this condition
   */
  public String getDescription()
  {
    // The description is the serialised element. An IOException gives null, which
    // ConditionSet.getErrorMessage treats as having no description.
    Document doc = XmlUtility.createDocument();
    Element elem = getElement(doc);

    try
    {
        return XmlUtility.writeXmlToString(
            elem, "utf-8", false, false, 0);
    }
    catch( IOException x ) { return null; }
  }

  /**
   * Transforms the field name of this condition
   * to the desired version.
   */
  public void
      convertToVersion(Validator validator, String currentVersion, String desiredVersion)
  {
      // Only the field name is rewritten; type and constraint stay as they are.
      field = validator.convertToVersion(field, currentVersion, desiredVersion);
  }

  public String getErrorMessage()
  {
      return _errorMessage;
  }

  /**
   * Sets the error message for this condition
   *
   * @param value the new message
   */
  public void setErrorMessage(String value)
  {
      _errorMessage = value;
  }
} // end Condition

package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.InvalidConditionSetSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;
import com.pelvonia.asteria.validator.Validator;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of Validatables (conditions or nested sets)
 * combined with a logical operator.
 */
public class ConditionSet extends Validatable
{
    //
    // the child conditions in this set
    //
    private List children;

    //
    // the logical operator for this set
    //
    private Operator op;

    /**
     * A type-safe enumeration. AND and OR are the only instances and are compared with ==.
     */
    public static class Operator
    {
        public static final Operator AND = new Operator("AND");
        public static final Operator OR = new Operator("OR");

        private Operator(String name)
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
     * Create a new ConditionSet from an existing Element
     *
     * @param item the Element to be parsed
     */
    public ConditionSet(Element item) throws ValidationException
    {
        super(item);

        children = new Vector();
        // AND is used when the operator attribute is absent or empty.
        op = DEFAULT_OPERATOR;

        // Parse for the operator (a missing attribute keeps the default)
        String logic = item.getAttribute(OPERATOR_ATTR);
        if( logic != null && logic.length() > 0 )
        {
            // Matching is case-sensitive: only "and" and "or" are accepted. Any other text throws
            // with that text.
            if (logic.equals(OPERATOR_AND)) {
                op = Operator.AND; }
            else if (logic.equals(OPERATOR_OR)) {
                op = Operator.OR; }
            else {
                throw new InvalidConditionSetSpecificationException(logic); }
        }

        NodeList nodes = item.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node child = nodes.item(i);

            // Only elements named Condition or ConditionSet become children; text, comments and
            // other elements are skipped. Nested sets are parsed recursively.
            if( child.getNodeType() == Node.ELEMENT_NODE )
            {
                if(child.getNodeName().equals(Condition.ELEMENT_NAME))
                {
                    children.add(
                        Condition.newInstance((Element)child));
                }
                else if(child.getNodeName().equals(ConditionSet.ELEMENT_NAME))
                {
                    children.add(new ConditionSet((Element)child));
                }
            }
        }

        // have to have an op if more than one child
        if (children.size() > 1 && op == null) {
            throw new InvalidConditionSetSpecificationException(logic); }
    }



    /**
     * Create a new ConditionSet (empty) with operator
     *
     * @param op the logical operator
     * @param isNot true if this set is taken as a 'NOT'
     */
    public ConditionSet(Operator op, boolean isNot)
    {
        super(isNot);

        this.op = op;
        children = new Vector();
    }

  /**
   * Default constructor
   *
   * Uses operator "and"
   */
  public ConditionSet()
  {
    this(DEFAULT_OPERATOR, false);
  }

  /**
   * Implementation of validate()
   *
   * @param validator the Validator that will execute this
   * @param input the data stream
   */
    public ValidationResult _validate(Validator validator,
                                      Object input) throws ValidationException
    {
        // AND starts as success and OR as failure. So an empty AND set passes and an empty OR set
        // fails.
        ValidationResult res = (op == Operator.AND) ?
            ValidationResult.GENERIC_SUCCESS :
            ValidationResult.GENERIC_FAILURE;

        Iterator iter = children.iterator();
        Validatable thisValidatable = null;
        StringBuilder errorMessage = new StringBuilder();

        while( iter.hasNext() )
        {
            // Children are evaluated in the order they were added, and evaluation may stop early.
            thisValidatable = (Validatable)iter.next();
            ValidationResult thisRes =
                thisValidatable.validate(validator, input);

            if(op == Operator.AND)
            {
                // AND stops at the first failing child, and only that child's message is kept.
                res = res.and(thisRes);
                 if(!res.getResult())
                 {
                     if( errorMessage.length() == 0)
                     {
                         // Results flagged for the old message style are wrapped with the child's
                         // description; otherwise the child's own message is used.
                         if( thisRes.useOldErrorMessage() ){
                             errorMessage.append(getErrorMessage(thisRes,
                                                                                  thisValidatable)); }
                         else {
                             errorMessage.append(thisRes.getMessage()); }
                     }
                     break;
                 }
            }
            else if(op == Operator.OR)
            {
                // OR keeps the message of the first failing child only and carries on until some
                // child passes.
                res = res.or(thisRes);
                 if( !res.getResult() )
                 {
                     if( errorMessage.length() == 0)
                     {
                         if( thisRes.useOldErrorMessage() ){
                             errorMessage.append(getErrorMessage(thisRes,
                                                                                  thisValidatable)); }
                         else {
                             errorMessage.append(thisRes.getMessage()); }
                     }
                 }
                 else {
                     break; }
            }

        }

        // A failed result is rebuilt with the collected message. The error message type of the
        // combined result is kept.
        if (! res.getResult())
        {
            ValidationResult.ErrorMessageType type =
                      res.getErrorMessageType();
            res = new ValidationResult(
                res.getResult(),
                errorMessage.toString());
            res.setErrorMessageType(type);
        }

        return res;
    }

    /**
     * Gets the error message associated with the unsatisfied condition set
     */
    private String getErrorMessage(ValidationResult res,
                                   Validatable thisValidatable)
    {
        StringBuilder sb = new StringBuilder();

        // Returns an empty string if the result passed, the child is null, or it has no
        // description. Nested ConditionSets always have none.
        if( res.getResult() != true && thisValidatable != null )
        {
            String description = thisValidatable.getDescription();
            if( description != null )
            {
                if( res.getMessage() != null )
                {
                    // For example: For the condition "<Condition field=.../>", the following
                    // failure occured: <child message>.
                    sb.append("For the condition \"")
                        .append(description)
                        .append("\", the following failure occured: ")
                        .append(res.getMessage());
                }
                else
                {
                    sb.append("A failure occured in the condition \"")
                        .append(description)
                        .append("\"");
                }
            }
        }

        return sb.toString();
    }

    public
        void convertToVersion(Validator validator, String currentVersion, String desiredVersion)
    {
        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
            ((Validatable)iter.next()).convertToVersion(validator, currentVersion, desiredVersion);
        }
    }

    /**
     * Gets the children Validatables of this ConditionSet
     *
     * @return the children Validatables of this ConditionSet
     */
    public List getChildren() { return children; }
    /**
     * The child is appended without checks; it is evaluated after the existing children.
     */
    public void addChild(Validatable child) { children.add(child); }

    /**
     * Gets the logical operator of this ConditionSet
     */
    public Operator getOp() { return op; }

    /**
     * Constants for XML representation.
     */
    public static final String ELEMENT_NAME = "ConditionSet";
    private static final String OPERATOR_ATTR = "operator";
    private static final String OPERATOR_AND = "and";
    private static final String OPERATOR_OR = "or";

    /**
     * Gets an element representation of this ConditionSet
     */
    public Element _getElement(Document doc)
    {
        Element root = doc.createElement(ELEMENT_NAME);

        // set the operator
        root.setAttribute(OPERATOR_ATTR,
                          (op == Operator.AND) ? OPERATOR_AND : OPERATOR_OR);

        // add the children elements to the root object
        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
            Validatable obj = (Validatable)iter.next();
            // Children are written in list order. The parsing constructor reads them back in
            // document order.
            Element subElement = obj.getElement(doc);
                    root.appendChild(subElement);
        }

        return root;
    }

    /**
     * Gets the text description for this object.
     *
     * @return the description of this object.
     */
    public String getDescription(){ return null; }

    /**
     * Default logical operator to use if not specified
     */
    private static final Operator DEFAULT_OPERATOR = Operator.AND;

} // end ConditionSet

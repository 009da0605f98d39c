package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;
import com.pelvonia.asteria.validator.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Validatible abstract class is the base of all condition elements
 * that validate items.
 *
 */
public abstract class Validatable {
    /**
     * <code>true</code> if the results of validation should be negated.  This
     * value is defaulted <code>false</code>.
     */
    private boolean isNot;

    /**
     * The name of the attribute in the XML used to disclose whether the results of this
     * condition should be negated.
     */
    private static final String NOT_ATTR = "not";

    /**
     * Constructs a Validatible using the XML data.
     *
     *
     * @param item The XML element containing the validator-relevant data.
     */
    public Validatable(Element item) throws ValidationException {
        //determine whether to invert the results
        String val = item.getAttribute(NOT_ATTR);
        // DOM getAttribute returns "" for a missing attribute. Boolean.valueOf is true only for
        // "true" in any case, so "yes" or "1" gives false. A missing attribute leaves the default
        // of false.
        if(val != null && val.length() > 0) {
            isNot = Boolean.valueOf(val).booleanValue();
        }
    }

    /**
     * Constructs a Validatible with the given negation setting.
     *
     *
     * @param isNot <code>true</code> if the results of validation should be
     * negated.
     */
    public Validatable(boolean isNot) {
        this.isNot = isNot;
    }

    /**
     * Runs the <code>validate</code> method for this validatible and
     * returns its result.
     *
     * @param input The Object against which to run this
     * Validatable's validation.  May be <code>null</code>.
     * @param validator The Validator that is running this
     * Validatable as part of a particular validation.
     * @return A ValidationResult giving the results of this Validatable's
     * valiation.
     * @throws com.pelvonia.asteria.validator.ValidationException Thrown
     * if an error occurs during the validation.
     */
    public final ValidationResult validate(Validator validator, Object input) throws ValidationException {
        // Negation is applied here, in this final method, so every subclass gets it without
        // handling it. Exceptions from _validate propagate without being inverted.
        ValidationResult result = _validate(validator, input);

        if(isNot) {
            //invert the result
            if(!result.getResult()) {
                // An inverted failure becomes a plain success, and the original failure message is
                // dropped.
                result = new ValidationResult(true);
            }
            else {
                // An inverted success always gets this fixed message.
                result = new ValidationResult(false, "Result made false by \"not\" condition");
            }
        }
        return result;
    }

    /**
     * Converts the Validatible to a particular version.
     *
     * @param validator The Validator running this
     * Validatable as part of a particular validation.  This may be
     * <code>null</code>.
     * @param oldVersion The value of the "version" attribute of the
     * XML data from which this Validatible was created.
     * @param newVersion The value of the "version" attribute of the
     * Validatible that will be created.
     */
    public abstract void convertToVersion(Validator validator, String oldVersion, String newVersion);

    /**
     * Validatible subclasses must implement this method instead of <code>validate</code>
     * because validatibles have to be able to check for NOTs.
     *
     * @param input The Object against which to run this
     * Validatable's validation.  May be <code>null</code>.
     * @param validator The Validator that is running this
     * @return A ValidationResult giving the results of this Validatable's valiation.
     * @throws com.pelvonia.asteria.validator.ValidationException Thrown
     * if an error occurs during the validation.
     */
    protected abstract ValidationResult _validate(Validator validator, Object input) throws ValidationException;

    /**
     * Returns the element representing this Validatable and the data contained
     * within.  This method calls _getElement() and handles the not attribute
     * for subclasses.
     *
     * @param doc The document to which to attach this element.
     */
    public final Element getElement(Document doc) {
        Element ret = _getElement(doc);

        if(isNot) {
            // The attribute is written only when true, which matches the parser's default of
            // false.
            ret.setAttribute(NOT_ATTR, "true");
        }

        return ret;
    }

    /**
     * Validatible subclasses must implement this method instead of <code>getElement</code>
     * because validatibles have to be able to add the not attribute for all cases.
     * This method should not be called directly; use getElement() instead.
     *
     * @param doc The document to which to attach this element.
     */
    public abstract Element _getElement(Document doc);

    /**
     * Returns a string description of this Validatible.
     *
     */
    public abstract String getDescription();

    /**
     * Returns whether or not the results of this validation should be negated.
     *
     */
    public boolean isNot() {
        return isNot;
    }

    /**
     * Set whether or not the results of this validation should be negated.
     *
     * @param isNot <code>true</code> if this validatible's results should be negated, <code>false</code> otherwise.
     */
    public void setNot(boolean isNot) {
        this.isNot = isNot;
    }
}

package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.validator.InvalidValidationSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;
import com.pelvonia.asteria.validator.Validator;
import com.pelvonia.asteria.validator.XMLValidator;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A condition that tests if a document validates against
 * a DTD or XSD external entity.
 *
 */
public class DocumentCondition extends Validatable
{
  //
  // the external entity for the DTD
  //
  private String dtdEntity;

  //
  // the external entity for the XSD
  //
  private String xsdEntity;


  /**
   * Constructor
   *
   * @param item an Element representing the condition
   */
  public DocumentCondition(Element item) throws ValidationException
  {
    super(item);

    // see if there is a dtd attribute
    if (item.hasAttribute(DTD_ATTR)) {
      // hasAttribute separates absent from empty: dtd="" is kept as "" and still triggers
      // validation, while an absent dtd leaves null.
      dtdEntity = item.getAttribute(DTD_ATTR); }
    else {
      dtdEntity = null; }

    // see if there is an xsd attribute
    if (item.hasAttribute(XSD_ATTR)) {
      xsdEntity = item.getAttribute(XSD_ATTR); }
    else {
      xsdEntity = null; }
  }

  /**
   * Constructor
   *
   * @param dtdEntity the SystemID of the DTD external entity
   * @param xsdEntity the SystemID of the XSD external entity
   * @param isNot true if this condition is taken as a 'NOT'
   */
  public DocumentCondition(String dtdEntity, String xsdEntity,
			   boolean isNot)
  {
    super(isNot);

    this.dtdEntity = dtdEntity;
    this.xsdEntity = xsdEntity;
  }

  /**
   * Gets a representation of this condition
   */
  public Element _getElement(Document doc)
  {
    Element root = doc.createElement(ELEMENT_NAME);

    // A null entity is left out, so the element reads back with the same entity left unset.
    if (dtdEntity != null) {
      root.setAttribute(DTD_ATTR, dtdEntity); }

    if (xsdEntity != null) {
      root.setAttribute(XSD_ATTR, xsdEntity); }

      return root;
  }

  /**
   * Implementation of validate()
   *
   * @param validator the Validator instance this condition has been given to
   * @param input the input data stream to perform validation on
   *
   * @return a successful result if the data in input passes this condition,
   *         else a failed result with a message
   */
  public ValidationResult _validate(Validator validator, Object input)
  throws ValidationException
  {
    // The DTD is checked before the XSD, and a DTD failure returns without trying the XSD.
    if (dtdEntity != null) {
      // Using a non-XML validator is a specification error and throws, instead of producing a
      // failed result.
      if (!(validator instanceof XMLValidator)) {
        throw new InvalidValidationSpecificationException(
          "dtd specified for non-XML stream"); }
      try {
        // The cast is inside the try, so any exception, including a non-Document input, becomes a
        // failed result carrying that exception's message.
        XmlUtility.validateWithDTD(
          (Document) input,
          dtdEntity,
          ((XMLValidator) validator).getErrorHandler(),
          ((XMLValidator) validator).getEntityResolver()); } 
      catch (Exception e) {
	return new ValidationResult(false, 
				    "Document did not " +
				    "validate against " +
				    dtdEntity + " : " +
				    e.getMessage()); } }

    if (xsdEntity != null) {

      if (!(validator instanceof XMLValidator)) {
 	throw new InvalidValidationSpecificationException(
          "xsd specified for non-XML stream"); }

      try {
	XmlUtility.validateWithXSD(
                                   (Document) input,
                                   xsdEntity,
                                   ((XMLValidator) validator).
                                   getErrorHandler(),
                                   ((XMLValidator) validator).
                                   getEntityResolver()); } 
      catch (Exception e) {
	return new ValidationResult(
             false, "Document did not " +
             "validate against " +
             xsdEntity + " : " +
             e.getMessage()); } }

      // Reached when each configured entity validated, or when neither was set.
      return ValidationResult.GENERIC_SUCCESS;
  }

  /**
   * Gets the DTD entity for this instance
   */
  public String getDTDEntity() { return this.dtdEntity; }

  /**
   * Sets the DTD entity for this instance
   */
  public void setDTDEntity(String dtdEntity) { this.dtdEntity = dtdEntity; }

  /**
   * Gets the XSD entity for this instance
   */
  public String getXSDEntity() { return this.xsdEntity; }

  /**
   * Sets the XSD entity for this instance
   */
  public void setXSDEntity(String xsdEntity) { this.xsdEntity = xsdEntity; }

  /**
   * Gets the text description for this object
   */
  public String getDescription()
  {
    // The description is the serialised element; an IOException gives null.
    Document doc = XmlUtility.createDocument();
    Element elem = getElement(doc);

    try
    {
        return XmlUtility.writeXmlToString(
            elem,
            "utf-8",
            false,
            false,
            0);
    } 
    catch (IOException x) { return null; }
  }

  /**
   * Does nothing for document conditions.
   */
  public void
      convertToVersion(Validator validator, String currentVersion, String desiredVersion)
  {}

  /**
   * Constants for XML representation.
   */
  public static final String ELEMENT_NAME = "DocumentCondition";
  private static final String DTD_ATTR = "dtd";
  private static final String XSD_ATTR = "xsd";
} // end DocumentCondition

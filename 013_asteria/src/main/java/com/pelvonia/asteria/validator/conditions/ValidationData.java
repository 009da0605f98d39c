package com.pelvonia.asteria.validator.conditions;

import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.validator.InvalidValidationSpecificationException;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;
import com.pelvonia.asteria.validator.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A ValidationData object represents a full set of validation data for a 
 * particular stream type.
 *
 */
public class ValidationData {
    /**
     * The stream type to which the ValidationData applies.
     */
    private String streamType;

    /**
     * The ConditionSet representing non-document field grouping and validations.
     */
    private ConditionSet conditionSet;

    /**
     * The DocumentCondition representing document field validations.
     */
    private DocumentCondition documentCondition;

    /**
     * The version of the DTD to which this document conforms.
     */
    private String version;

    /**
     * The element name for use in the root element of the XML.
     */
    private static final String ROOT_ELEMENT = "ValidationData";

    /**
     * The name of the streamtype attribute in the XML.
     */
    private static final String STREAMTYPE_ATTR = "streamtype";

    /**
     * The name of the version attribute in the XML.
     */
    private static final String VERSION_ATTR = "version";

    /**
     * The first version of the DTD.
     */
    public static final String VERSION_1 = "1";

    /**
     * The second version of the DTD.
     */
    public static final String VERSION_2 = "2";

    /**
     * The default version of the DTD.
     */
    private static final String VERSION_DEFAULT = VERSION_1;

    /**
     * Constructs a ValidationData by parsing the Document.  The
     * exception is thrown if the the document does not conform to the 
     * DTD.  If the document does not contain a "version" attribute in the
     * root element, the version is defaulted.
     *
     * @param validationSpec The parsed document to treat as the 
     * specification.
     * @throws InvalidValidationSpecificationException Thrown if the
     * document does not conform to the DTD specified in this version of the
     * API.
     */
    public ValidationData(Document validationSpec) throws ValidationException {
        Element root = validationSpec.getDocumentElement();

        // A missing streamtype attribute yields an empty string rather than null.
        streamType = root.getAttribute(STREAMTYPE_ATTR);
        // hasAttribute separates an absent version from an empty one. An empty value is kept as
        // "", not replaced by the default.
        if(root.hasAttribute(VERSION_ATTR)) {
            version = root.getAttribute(VERSION_ATTR);
        }
        else { //default to the default version
            version = VERSION_DEFAULT;
        }

        // The root name must be exactly "ValidationData".
        if(root.getNodeName().equals(ROOT_ELEMENT) && streamType != null) { //correct
            NodeList children = root.getChildNodes();

            for(int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);

                if(child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                // Each of the two known children may appear at most once. Other child elements are
                // ignored.
                if(child.getNodeName().equals("ConditionSet")) {
                    if(conditionSet != null) {
                        throw new InvalidValidationSpecificationException();
                    }

                    conditionSet = new ConditionSet((Element)child);
                }
                else if(child.getNodeName().equals("DocumentCondition")) {
                    if(documentCondition != null) {
                        throw new InvalidValidationSpecificationException();
                    }

                    documentCondition = new DocumentCondition((Element)child);
                }
            }

            // At least one of the two must be present, but either one alone is enough.
            if(conditionSet == null && documentCondition == null) {//make sure that we at least got one of these
                throw new InvalidValidationSpecificationException();
            }
        }
        else {
            throw new InvalidValidationSpecificationException();
        }
    }

    /**
     * Creates a new ValidationData with the give condition set, document condition,
     * stream type, and version.
     * 
     * @param set The condition set to use in validation.
     * @param docCondition The document condition to use in document validation.
     * @param streamType The stream type to use in this validation.
     * @param version The version of the DTD used in this validation.
     */
    public ValidationData(ConditionSet set, DocumentCondition docCondition, String streamType, String version) {
        // Nothing is checked here. Both may be null, in which case validate simply succeeds.
        this.conditionSet = set;
        this.documentCondition = docCondition;
        this.streamType = streamType;
        this.version = version;
    }

    /**
     * Creates a new ValidationData with the give condition set, document condition, and stream type,
     * assuming version DTD version 2.
     * 
     * @param set The condition set to use in validation.
     * @param docCondition The document condition to use in document validation.
     * @param streamType The stream type to use in this validation.
     */
    public ValidationData(ConditionSet set, DocumentCondition docCondition, String streamType) {
        // Objects built in code default to version 2, while parsed XML without a version defaults
        // to version 1.
        this(set, docCondition, streamType, VERSION_2);
    }

    /**
     * Validates the given item against these validation constraints.
     *
     * @param input The Object against which to run this
     * Validatible's validation.  May be <code>null</code>.
     * @return A ValidationResult detailing the results of the validation.
     */
    public ValidationResult validate(Validator validator, Object input) throws ValidationException {
        // The document condition runs first, and its failure stops the condition set from running.
        if(documentCondition != null) {
            ValidationResult res = documentCondition.validate(validator, input);
            if(!res.getResult()) { //failed at the document level, don't move on
                return res;
            }
        }

        if(conditionSet != null) {
            return conditionSet.validate(validator, input);
        }

        // Reached only when neither part exists or the document condition passed with no condition
        // set.
        return new ValidationResult(true);
    }

    /**
     * Converts this ValidationData to a certain version.
     *
     * @param validator The Validator that is running this
     * @param version The version to which to convert this ValidationData.
     */
    public void convertToVersion(Validator validator, String version) {
        if(conditionSet != null) {
            // The condition set needs the old version, so it is converted before the field is
            // overwritten. Only the condition set is converted.
            conditionSet.convertToVersion(validator, this.version, version);
        }

        this.version = version;
    }

    /**
     * Returns the stream type against which to run this ValidationData's
     * validation.
     */
    public String getStreamType() {
        return streamType;
    }

    /**
     * Returns the version of the DTD to which this object conforms.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the condition set for validation.
     */
    public ConditionSet getConditionSet() {
        return conditionSet;
    }

    /**
     * Returns the document condition (for document field validation).
     */
    public DocumentCondition getDocumentCondition() {
        return documentCondition;
    }

    /**
     * Returns the XML document needed to create this ValidationData.
     */
    public Document getValidationDocument() {
        Document doc = XmlUtility.createDocument();
        Element root = doc.createElement(ROOT_ELEMENT);
        root.setAttribute(STREAMTYPE_ATTR, streamType);
        root.setAttribute(VERSION_ATTR, version);

        // The document condition is written before the condition set, although the parser accepts
        // either order.
        if(documentCondition != null) {
            root.appendChild(documentCondition.getElement(doc));
        }
        if(conditionSet != null) {
            root.appendChild(conditionSet.getElement(doc));
        }

        // The root is attached only after all its children have been added.
        doc.appendChild(root);
        return doc;
    }
}

/*
 * Validates an XML DOM Document by treating each condition field as an XPath expression, evaluated
 * through XmlUtility.xpathSelect. Each matching element contributes either its text or, when the
 * condition names an attribute, that attribute's value, and other node kinds are dropped. Under
 * spec version 2, an optional leading "xpath:" prefix is stripped first, and convertToVersion
 * removes that prefix when going back to version 1. The entity resolver and error handler are only
 * stored and returned here.
 */
package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.validator.conditions.Condition;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

public class XMLValidator extends Validator {
	public static final String STREAMTYPE = "XML";
	private static final String XPATH_TOKEN = "xpath:";

	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;
	
	public XMLValidator() { }
	
	public XMLValidator(Document validationSpec) throws ValidationException {
		super(validationSpec);
		
		if (!validationData.getStreamType().equals(STREAMTYPE))
			throw new WrongStreamTypeException(validationData.getStreamType());
	}
	
	public Iterator getFieldItems(Condition condition, Object input) throws ValidationException {	
		/* Skip past the xpath token if xpath specifiers are enabled */
		String field = condition.getField();
		int spos = 0;

		// Only a leading prefix is skipped; under version 1 the prefix would stay part of the
		// expression.
		if (validationData.getVersion().equals("2")) {
			if (field.indexOf(XPATH_TOKEN) == 0)
				spos = XPATH_TOKEN.length();
		}

		String xpath = field.substring(spos);

		List ret = new Vector();

		/* Get the list of nodes */
		NodeList nl = XmlUtility.xpathSelect((Document)input, xpath);
		// A null node list or no matches gives an empty iterator.
		if ((nl == null) || (nl.getLength() == 0))
			return ret.iterator();
		
		/* Translate the node list into a set of strings */
		String attr = condition.getAttribute();
		
		for (int i = 0; i < nl.getLength(); i++) {
			Node thisNode = nl.item(i);

			if (thisNode.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)thisNode;
				
				/* Are we extracting an attribute from the item? */
				String text;
				
				// A DOM Element returns an empty string for a missing attribute, so such elements
				// add "" rather than being skipped.
				if ((attr != null) && (attr.length() > 0))
					text = element.getAttribute(attr);
				else
					text = XmlUtility.getNodeText(thisNode);

				ret.add(text);
			}
		}
		return ret.iterator();
	}
	
	public ErrorHandler getErrorHandler() { return errorHandler; }
	public void setErrorHandler(ErrorHandler errorHandler) { this.errorHandler = errorHandler; }
	
	public EntityResolver getEntityResolver() { return entityResolver; }
	public void setEntityResolver(EntityResolver entityResolver) { this.entityResolver = entityResolver; }

	public String convertToVersion(String field, String currentVersion, String desiredVersion) {
		if (currentVersion.equals("1")) {
			if (desiredVersion.equals("2"))
				return field;
		}
		else if (currentVersion.equals("2")) {
			if (desiredVersion.equals("1")) {
				int spos = 0;
				if (field.indexOf(XPATH_TOKEN) == 0)
					spos = XPATH_TOKEN.length();
				return field.substring(spos);
			}
		}
		
		return field;
	}
}

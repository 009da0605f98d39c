/*
 * Turns a numeric error code and a hint string into a one-line message made of a letter prefix, a
 * four-digit number, a colon and the text from strDescriptions. The code's range picks the prefix
 * and the offset into the one flat array, whose entries are stored range by range in code order.
 * Codes outside the three ranges produce an empty string.
 */
package com.pelvonia.ipex.dom;

import java.text.MessageFormat;

import org.w3c.dom.Node;

public class DOMErrorFormatterImpl implements DOMErrorFormatter {
	// messages for codes 101-150, then 201-221, then 301-303
	private static String[] strDescriptions = {
		"Unexpected character.",
		"Unexpected token ({0}).",
		"Comment has not to appears in this position.",
		"XMLDecl or TextDecl has not to appear in this position.",
		"PI has not to appear in this position.",
		"Element has not to appears in this position.",
		"Character data have not to appears in this position.",
		"Invalid parameter entity reference.",
		"Invalid document type name ({0}).",
		"Invalid element name ({0}).",
		"Invalid contents in the parameter entity.",
		"Invalid element content name ({0}).",
		"Invalid content model.",
		"Invalid attribute enum name ({0}).",
		"Invalid attribute enum value.",
		"Invalid entity name ({0}).",
		"Invalid notation name on the external unparsed entity ({0}).",
		"Invalid notation name ({0}).",
		"Invalid comment ({0}).",
		"Invalid PI name ({0}).",
		"Invalid PI ({0}).",
		"Invalid version number ({0}).",
		"Invalid standalone value ({0}).",
		"Invalid attribute name ({0}).",
		"Invalid character reference ({0}).",
		"Invalid entity reference ({0}).",
		"Invalid public id ({0}).",
		"Invalid parameter entity name ({0}).",
		"Invalid attribute type ({0}).",
		"Invalid element content name ({0}).",
		"Invalid character data ({0}).",
		"No document element.",
		"Undefined parameter entity is refered ({0}).",
		"Unsupported encoding ({0}).",

		"Could not open the external subset ({0}).",
		"Could not open the external parameter entity ({0}).",
		"Recursive parmeter entity reference ({0}).",

		"Invalid element nesting ({0}).",
		"Duplicated attribute ({0}).",
		"Duplicated namespace declaration ({0}).",
		"Invalid attribute value ({0}).",
		"Invalid namespace prefix ({0}).",
		"Invalid namespace uri ({0}).",
		"Invalid namespace reference ({0}).",
		"Undeclared entity is refered ({0}).",
		"Invalid entity refererence ({0}).",
		"Could not open external entity ({0}).",
		"Recursive entity reference ({0}).",
		"Could not load entity ({0}).",
		"Invalid attribute default value ({0}).",

		"Duplicated element definition ({0}).",
		"The content model has more than one same name element tokens ({0}).",
		"Undeclared notation reference ({0}).",
		"Invalid attribute value ({0}).",
		"Invalid enumeration value in the attribute definition ({0}).",
		"Invalid attribute default value type in the attribute definition ({0}).",
		"Invalid attribute value default value ({0}).",
		"The name of the document element does not equal to the document type name ({0}).",
		"Undeclared element ({0}).",
		"Duplicated ID value ({0}).",
		"The element has more than one ID attributes ({0}).",
		"ID value is not declared that refered by IDREF ({0}).",
		"An attribute is not declared that is declared #REQUIRED ({0}).",
		"Invalid contents in element ({0}).",
		"There is no document type declaration.",
		"There is no document element",
		"Element content model is not deteministric ({0}).",
		"The attribute is not declared ({0}).",

		"In standalone document, a default value that is specified in an external DTD is not specified in the document ({0}).",
		"In standalone document, there is an entity reference that is declared in an external DTD ({0}).",

		"The element has more than one NOTATION attributes ({0}).",
		"There is no XML declaration.",
		"There is no text declaration.",
		"Duplicated notation declaration ({0}).",
	};

	/**
	 * Generate an error description from the errorcode and parameters.
	 */
	// format example : DME0006: <message>
	@Override
	public String format(int code, Node node, int nLine, String strHint) {
		String strCode;
		StringBuilder str;
		// nMessage is the index into strDescriptions; the 50 messages for codes 101-150 come
		// first, then the 21 for 201-221, then the 3 for 301-303, 74 in all.
		int nMessage = 0;
		// Codes 101-150 map to indices 0-49: code 106 gives strCode "6" and index 5, the "Element
		// has not to appears" message.
		if (100 < code && code < 151) {
			str = new StringBuilder("DMFE");
			strCode = Integer.toString(code - 100);
			nMessage = code - 100 - 1;
		}else if (200 < code && code < 222) {
			str = new StringBuilder("DME");
			strCode = Integer.toString(code - 200);
			// Simplifies to code - 151, so code 201 lands on index 50, right after the 50 entries
			// of the first range, and 221 on index 70.
			nMessage = code - 200 + 151 - 100 - 2;
		} else if (300 < code && code < 304) {
			str = new StringBuilder("DMW");
			strCode = Integer.toString(code - 300);
			// Simplifies to code - 230, so code 301 lands on index 71, just past the 71 entries of
			// the first two ranges, and 303 on the last entry, 73.
			nMessage = code - 300 + 151 - 100 + 222 - 200 - 3;
		} else
			return "";
		
		// Left-pads the number to four digits: strCode "6" becomes "0006", so code 206 begins
		// "DME0006: ".
		for (int i = strCode.length(); i < 4; ++i)
			str.append('0');
		str.append( strCode );
		str.append(": ");
		Object[] objs = new Object[1];
		objs[0] = strHint;
		// MessageFormat puts strHint in place of {0}; messages without a placeholder appear
		// unchanged.
		str.append(MessageFormat.format(strDescriptions[nMessage], objs));
		return str.substring(0);
	}
}

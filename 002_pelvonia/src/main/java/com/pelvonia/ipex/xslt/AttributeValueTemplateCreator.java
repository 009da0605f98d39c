/*
 * Splits an attribute value into literal strings and XPath expressions in one left-to-right scan,
 * then hands both lists to a new AttributeValueTemplate. Outside braces, characters go into the
 * current literal. An opening brace closes that literal and starts an expression, which is
 * compiled when its closing brace is reached.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.VariableBindingProvider;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

/**
 * AttributeValueTemplateCreator
 * <p>
 * Parses an attribute value into an AttributeValueTemplate: literal strings
 * and the XPath expressions written between { and }. Doubled braces stand
 * for literal braces.
 * <p>
 */
class AttributeValueTemplateCreator {
	public AttributeValueTemplateCreator() { }

	public AttributeValueTemplate create( AttrImpl attr,
                    VariableBindingProvider variableBindingProvider,
                    NamespaceProvider namespaceProvider,
                    FunctionProvider functionProvider )
            throws XSLTException, XPathException {

		ArrayList<String> vecString = new ArrayList<String>();
		ArrayList<Expr> vecExpr = new ArrayList<Expr>();

		// Parse the attribute value splitting out all the {}.
		String strValue = attr.getValue();
		StringBuilder strString = new StringBuilder();
		StringBuilder strExpr = new StringBuilder();
		boolean bExpr = false;

		// Inside an expression, cQuote holds the open quote character, or 0 when there is none, so
		// a } inside a quoted string does not end the expression; for example {concat('}', x)}
		// keeps '}' as part of the XPath text.
		char cQuote = 0;
		for (int it = 0; it != strValue.length(); ++it) {
			if (bExpr) {
				if (cQuote != 0) {
					if (strValue.charAt(it) == cQuote) {
						cQuote = 0;
					}
					strExpr.append(strValue.charAt(it));
				} else if (strValue.charAt(it) == '"' || strValue.charAt(it) == '\'') {
					cQuote = strValue.charAt(it);
					strExpr.append(strValue.charAt(it));
				} else if (strValue.charAt(it) == '}') {
					// XPath
					com.pelvonia.ipex.xpath.Creator creator = new com.pelvonia.ipex.xpath.Creator();
					Expr expr = creator.createExpr(strExpr.substring(0),
						variableBindingProvider, namespaceProvider, functionProvider);
					vecExpr.add(expr);
					bExpr = false;
					strExpr.setLength(0);
				} else {
					strExpr.append(strValue.charAt(it));
				}
			} else {
				// literal
				if (strValue.charAt(it) == '{') {
					if (it + 1 < strValue.length() && strValue.charAt(it + 1) == '{') {
						++it; // skip next {
						strString.append('{');
					} else {
						vecString.add(strString.substring(0));
						strString.setLength(0);
						bExpr = true;
					}
				} else if (strValue.charAt(it) == '}') {
					// A lone } outside an expression is kept as a literal brace, and a doubled }}
					// also yields one brace.
					if (it + 1 < strValue.length() && strValue.charAt(it + 1) == '}') {
						++it; // skip next }
					}
					strString.append('}');
				} else {
					strString.append(strValue.charAt(it));
				}
			}
		}
		// Reaching the end while still inside an expression means a { had no closing }, which is
		// an error.
		if (bExpr) {
			throw new XSLTException((short)9, attr, strValue);
		}
		// The final literal is always added, so there is one more string than expressions; "a{b}"
		// gives the strings "a" and "" and the single expression b.
		vecString.add(strString.substring(0));
		
		return new AttributeValueTemplate(attr, vecString, vecExpr);
	}
}

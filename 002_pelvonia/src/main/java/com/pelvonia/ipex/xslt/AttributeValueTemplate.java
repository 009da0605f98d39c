package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

/**
 * AttributeValueTemplate
 * <p>
 * An alternating sequence of literal strings and XPath expressions. There is
 * always one more string than expressions; the value is the first string
 * followed by the string value of each expression and the string after it.
 * <p>
 * For example, "abc{d}e{f}g" gives the strings "abc", "e", "g" and the
 * expressions d and f.
 * <p>
 */
class AttributeValueTemplate {
	private AttrImpl _attr;
	private ArrayList<String> _vecString; // of String
	private ArrayList<Expr> _vecExpr; // of Expr

	/**
	 * Copies both lists and clears the caller's lists.
	 */
	public AttributeValueTemplate(AttrImpl attr, ArrayList<String>vecString, ArrayList<Expr> vecExpr) {
		_attr = attr;
		_vecString = new ArrayList<String>(vecString);
		vecString.clear();
		_vecExpr = new ArrayList<Expr>(vecExpr);
		vecExpr.clear();
	}

	// evaluate the AttributeValueTemplate given a process context.
	public String value(ProcessContext context)
		throws XPathException {
		// short path
		if (_vecString.size() == 1) {
			// literal
			return _vecString.get(0);
		}

		StringBuilder str = new StringBuilder(_vecString.get(0));

		// itString is pre-incremented, so each expression is followed by the string after it; for
		// "abc{d}e{f}g", d is followed by "e" and f by "g". The loop stops once itString reaches
		// the last string.
		for (int itString = 0, itExpr = 0; ++itString != _vecString.size(); ++itExpr) {
			// context
			ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
			// A new XPath context is built for each expression and released in the finally block.
			XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
			Context c = new Context(context.getNode(), context.getSize(), context.getPosition(),
					context.getNode(), _attr, vbp, fp, null, _attr, context.getContextCache());

			Value value = _vecExpr.get(itExpr).value(c, (short)5);
			ValueString pvs = value.string();
			// The context, the value and its string form are released even if appending fails.
			try {
				String strExpr = pvs.value();
				str.append(strExpr);
				str.append(_vecString.get(itString));
			} finally {
				c.release();
				value.release();
				pvs.release();
			}
		}
		return str.substring(0);
	}
	
	public boolean isLiteral() {
		// True only when there are no expressions, in which case getLiteral returns the whole
		// value.
		return _vecString.size() == 1 && _vecExpr.isEmpty();
	}
	public String getLiteral() {
		return _vecString.get(0);
	}
}

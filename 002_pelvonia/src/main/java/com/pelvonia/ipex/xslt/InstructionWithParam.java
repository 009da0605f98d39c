/*
 * Builds the value of an xsl:with-param element. When a select expression was compiled, getValue
 * evaluates it in an XPath context built from the current process context. Otherwise it runs the
 * child instructions into a DOM fragment of the result document and wraps that fragment as a
 * value. If the compile-time error flag is set, every call to getValue throws. The event connector
 * starts as null and is only assigned through setEventConnector.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueCache;
import com.pelvonia.ipex.xpath.XPathException;

import org.w3c.dom.DocumentFragment;

/**
    XSL-T instruction for with-param.<BR><BR>
*/
class InstructionWithParam extends InstructionHolderImpl implements ElementHolder, InstructionEventConnectorHolder {
	public InstructionWithParam(ElementImpl elemWithParam, Name name, Expr expr, boolean bError) {
		_elem = elemWithParam;
		_eventConnector = null;
		_name = name;
		_expr = expr;
		_bError = bError; }
	public Name getName() { return(_name); }
	public Value getValue(ProcessContext context) throws XSLTException {
		// If the error occured during compile, throw the exception.
		if (_bError) {
			// Error code 160 carries the select attribute text, the same as the evaluation failure
			// below, so both cases report the same way.
			throw new XSLTException((short) 160, getElement(), getElement().getAttribute("select")); }

		if (_expr != null) {
			Context c = null;
			try {
				ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
				XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
				// Variables and functions are resolved through the current process context, and
				// size and position are copied from it, so the select expression sees the caller's
				// state.
				c = new Context(context.getNode(), context.getSize(), context.getPosition(),
					context.getNode(), getElement(), vbp, fp, null, getElement(), context.getContextCache());
				return(_expr.value(c, (short) 0)); }
			catch (XPathException e) {
				throw new XSLTException((short) 160, getElement(), getElement().getAttribute("select"), e); }
			finally {
				// Releasing in finally frees the context whether evaluation returns or throws; c
				// is still null if building a provider failed before the context existed.
				if (c != null) c.release(); } }
		else {
			// The fragment is created against the result document, so the nodes that the
			// instructions produce belong to it.
			DOMResultHandler resultHandler = new DOMResultHandler(context.getResultDocument());
			processInstructions(context, resultHandler);
			DocumentFragment pdf = resultHandler.getDocumentFragment();
			return(ValueCache.getValueCache().getValueFragment(pdf)); } }
	//////////////////////////////////////////////////////////////////////////////
	// Implementation of ElementHolder.
	public ElementImpl getElement() { return(_elem); }
	//////////////////////////////////////////////////////////////////////////////
	// Implementation of InstructionEventConnectorHolder.
	public InstructionEventConnector getEventConnector() { return(_eventConnector); }
	public void setEventConnector(InstructionEventConnector eventConnector) { _eventConnector = eventConnector; }
	//////////////////////////////////////////////////////////////////////////////
	private Name _name;
	private Expr _expr;
	private boolean _bError;
	private ElementImpl _elem;
	private InstructionEventConnector _eventConnector; }

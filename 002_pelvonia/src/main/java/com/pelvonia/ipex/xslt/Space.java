/*
 * Pairs a compiled match step with a strip flag and a declaration order, and reports the step's
 * priority so competing entries can be ranked.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Step;
import com.pelvonia.ipex.xpath.XPathException;

import org.w3c.dom.Element;

class Space {
	private ElementImpl _elemSpace;
	private Step _step;
	private boolean _bStrip;
	private int _nOrder;
	
	public Space(Element elemSpace, Step step, boolean bStrip) {
		_elemSpace = (ElementImpl)elemSpace;
		_step = step;
		_bStrip = bStrip;
		// Stays -1, meaning no order assigned, until setOrder is called.
		_nOrder = -1;
	}
	
	public void setOrder(int nOrder) {
		_nOrder = nOrder;
	}
	public double getPriority() {
		return _step.getPriority();
	}
	public int getOrder() {
		return _nOrder;
	}
	public boolean match(
			Element elem,
			Context context) throws XPathException {
		
		// The context is shared, so its namespace and base-URI providers are pointed at the
		// declaring element before every match to resolve the pattern's prefixes there.
		context.setNamespaceProvider(_elemSpace);
		context.setBaseURIProvider(_elemSpace);
		return _step.match(context);
	}
	public boolean isStrip() {
		return _bStrip;
	}
};

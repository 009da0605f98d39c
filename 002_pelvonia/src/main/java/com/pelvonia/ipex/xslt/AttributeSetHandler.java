/*
 * Applies a list of attribute sets, in order, to a result handler. process starts each set in its
 * own AttributeSetContext over the caller's context and releases it even when processing fails.
 * processRecursive shares the given context, so nested sets can see which sets are already in
 * progress.
 */
package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

/**
 * AttributeSetHandler
 * <p>
 * Holds a list of AttributeSets and processes them in order.
 * <p>
 */
class AttributeSetHandler {
	private ArrayList<AttributeSet> _listAttributeSet;

	public AttributeSetHandler(ArrayList<AttributeSet> listAttributeSet) {
		_listAttributeSet = new ArrayList<AttributeSet>(listAttributeSet);
		// The caller's list is emptied after it is copied.
		listAttributeSet.clear();
	}
	
	public void process(ProcessContext context, ResultHandler resultHandler)
		throws XSLTException {
		for (int it = 0; it != _listAttributeSet.size();) {
			AttributeSetContext contextThis = new AttributeSetContext(context);
			try {
				_listAttributeSet.get(it).process(contextThis, resultHandler);
			} finally {
				contextThis.release();
			}
			++it;
		}
	}

	public void processRecursive(AttributeSetContext context, ResultHandler resultHandler)
		throws XSLTException {
		for (int it = 0; it != _listAttributeSet.size(); ++it) {
			_listAttributeSet.get(it).process(context, resultHandler);
		}
	}
}

/*
 * Axis over a given step that reuses the base axis value and match logic unchanged, but never
 * reports its results as ordered.
 */
package com.pelvonia.ipex.xpath;

class AxisFilter extends Axis {

	public AxisFilter(Step step) {
		super(step);
	}

	public Value value(Context context, short type) throws XPathException {
		return super.value(context, type);
	}

	public int match(Context context) throws XPathException {
		return super.match(context);
	}

	/**
	 * Position dependence is answered by the step check alone.
	 */
	public boolean isContextPositionRelated(Context context) {return isContextPositionRelatedStep(context);}
	
	public boolean isOrdered(Context context) {return false;}
}

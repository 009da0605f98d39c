/*
 * Computes the numeric division of two sub-expressions, asking each for number type 4. The left
 * number's flags can short-circuit the result before the right side is evaluated, and the left
 * number is divided in place and handed to the caller.
 */
package com.pelvonia.ipex.xpath;

///////////////////////////////////////////////////////////////////////////////
// [class]
// Div
//-----------------------------------------------------------------------------
// expr div expr
///////////////////////////////////////////////////////////////////////////////
class Div extends Multi {
///////////////////////////////////////////////////////////////////////////////
// Constructions/Destructions
///////////////////////////////////////////////////////////////////////////////
public Div(Expr pLhs, Expr pRhs) {
	_pLhs = pLhs;
	_pRhs = pRhs;
}

///////////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////////
public Value value(Context context, short type) throws XPathException {

	Value valueLhs = null;
	ValueNumber pvnLhs = null;

	Value valueRhs = null;
	ValueNumber pvnRhs = null;

	try {
		valueLhs = _pLhs.value(context, (short) 4);
		// A null from either operand is passed on as the result instead of a number.
		if (valueLhs == null) {
			return null;
		}
		pvnLhs = valueLhs.number();

		// the left operand's flags decide whether the division is skipped
		if (pvnLhs.flags() == 1) {
			// When the flags equal 1, the left number is returned as it is and the right operand
			// is never evaluated.
			Value valueRet = pvnLhs;
			// Clearing the local hands ownership to the caller, so the finally block does not
			// release the returned value.
			pvnLhs = null;
			return valueRet;
		}

		valueRhs = _pRhs.value(context, (short) 4);
		if (valueRhs == null) {
			return null;
		}
		pvnRhs = valueRhs.number();

		// div changes pvnLhs in place, so the left number object itself carries the quotient.
		pvnLhs.div(pvnRhs);

		Value valueRet = pvnLhs;
		pvnLhs = null;
		return valueRet;

	} finally {
		// The finally block releases whatever the caller was not given, including both evaluated
		// operand values.
		if (valueLhs != null) {
			valueLhs.release();
		}
		if (pvnLhs != null) {
			pvnLhs.release();
		}
		if (valueRhs != null) {
			valueRhs.release();
		}
		if (pvnRhs != null) {
			pvnRhs.release();
		}
	}
}

public int getFilterIndex() {
	return Integer.MAX_VALUE;
}

public short getResultType(Context context) {
	return 4;
}

public boolean isContextPositionRelated(Context context) {
	// The division depends on context position if either operand does.
	return (_pLhs.isContextPositionRelated(context) || _pRhs.isContextPositionRelated(context));
}

///////////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////////
private Expr _pLhs;
private Expr _pRhs;
}

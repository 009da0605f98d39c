package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////
// [class]
// DefaultFunction
//-----------------------------------------------------------------------------
// Default Function
///////////////////////////////////////////////////////////////////////////////
public abstract class DefaultFunction implements Function {
///////////////////////////////////////////////////////////////////////////////
// Constructions/Destructions
///////////////////////////////////////////////////////////////////////////////
protected DefaultFunction() {
}

///////////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////////
/**
 *	Called when the function is invoked
 */
public abstract Value invoke(Context context, ArrayList<Value> params) throws XPathException;

/**
 *	Called when the return type of the function is asked for
 */
public short getResultType() {
	// The default result type code is 1, which the codes listed in Compare name as node-set. A
	// function returning any other type must override this.
	return 1;
}

/**
 *	Called when the maximum number of arguments is asked for
 */
public int getMaxArgSize() {
	// Zero arguments unless overridden.
	return 0;
}

/**
 *	Called when the type of an argument is asked for
 */
public short getArgType(int n) {
	return 0;
}

/**
 *	Called when the function being polled returns true if the 
 *	function is position related
 */
public boolean isContextPositionRelated() {
	// True by default, so a function that does not override this is treated as depending on
	// context position.
	return true;
}


protected ValueCache getValueCache() {
	return ValueCache.getValueCache();
}
}

/*
 * Evaluates a less-than or greater-than comparison between two sub-expressions, optionally
 * inclusive, and returns a boolean taken from the value cache. When a node-set operand can be
 * walked in order through selectNode, its nodes are streamed one at a time and the scan stops at
 * the first node that satisfies the comparison. Otherwise both operands are evaluated in full and
 * passed by runtime type to the private compare overloads. Each node is compared through the
 * number of its XPath string value, while a node-set set against a boolean is judged only by
 * whether it is empty. Pooled values are released in finally blocks, and each scan's hint is
 * released after its loop.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Node;

class Compare extends Relational {
///////////////////////////////////////////////////////////////////////////////
// Constructions/Destructions
///////////////////////////////////////////////////////////////////////////////
public Compare(boolean bLess, Expr pLhs, Expr pRhs, boolean bIncludeEqual) {
	// _bLess chooses less over greater, and _bIncludeEqual makes the test inclusive, so true and
	// true together mean less-or-equal.
	_bLess = bLess;
	_pLhs = pLhs;
	_pRhs = pRhs;
	_bIncludeEqual = bIncludeEqual;
}

///////////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////////
public Value value(Context context, short type) throws XPathException {
	// type codes: 0 none, 1 node-set, 2 fragment, 3 boolean, 4 number, 5 string

	boolean bLhsOrdered = false;
	boolean bRhsOrdered = false;

	// Result types are read statically here, before either operand is evaluated, to choose the
	// evaluation strategy.
	short typeLhs = _pLhs.getResultType(context);
	short typeRhs = _pRhs.getResultType(context);

	if (typeLhs == 1 || typeRhs == 1) {
		// context node를 기준으로 해서 node가 정렬되어 있는가?

		bLhsOrdered = (typeLhs != 1 || _pLhs.isOrdered(context));
		// A side that is not a node-set counts as ordered. So when exactly one operand is a
		// node-set, the streaming branch is always taken, and the final else runs only when there
		// is no node-set operand or when both are unordered node-sets.
		bRhsOrdered = (typeRhs != 1 || _pRhs.isOrdered(context));
	}
	boolean bRet = false;

	if (bLhsOrdered || bRhsOrdered) {

		// Equal types here mean both operands are node-sets, since at least one of them is type 1.
		if (typeLhs == typeRhs) {

			if (bLhsOrdered && bRhsOrdered) {

				// For every left node the right side is rescanned from its start with a fresh
				// hint. For example, with left values 1 and 5, right value 3 and strict less, the
				// pair 1 < 3 holds on the first pass and both loops stop.
				HintHolder pHintLhs = new HintHolder();
				NodeImpl nodeLhs = null;

				while ((nodeLhs = _pLhs.selectNode(context, pHintLhs)) != null) {

					ValueString vsLhs = getValueCache().getValueString(nodeLhs.getXPathValue());
					ValueNumber pvnLhs = vsLhs.number();

					try {
						HintHolder pHintRhs = new HintHolder();
						NodeImpl nodeRhs = null;

						while ((nodeRhs = _pRhs.selectNode(context, pHintRhs)) != null) {

							ValueString vsRhs = getValueCache().getValueString(nodeRhs.getXPathValue());
							ValueNumber pvnRhs = vsRhs.number();

							try {
								if ((_bLess && pvnLhs.less(pvnRhs, _bIncludeEqual))
										|| (!_bLess && pvnLhs.greater(pvnRhs, _bIncludeEqual))) {
									break;
								}
							} finally {
								vsRhs.release();
								pvnRhs.release();
							}
						}
						pHintRhs.hint.release();

						// nodeRhs is non-null only when the inner loop broke on a match, so the
						// outer loop stops too and nodeLhs stays non-null, which makes bRet true.
						if (nodeRhs != null) {
							break;
						}
					} finally {
						vsLhs.release();
						pvnLhs.release();
					}
				}
				pHintLhs.hint.release();

				bRet = (nodeLhs != null);

			} else {
				// Only one side is ordered, so the unordered side is built once as a node vector,
				// and the ordered side is streamed and checked against every node in it.
				Expr eval = (bLhsOrdered) ? _pRhs : _pLhs;
				Expr evalNodeSet = (bLhsOrdered) ? _pLhs : _pRhs;

				Value value = eval.value(context, (short) 0);

				try {
					ArrayList<Node> pvec = ((ValueNodeSet)value).nodeset();

					HintHolder pHint = new HintHolder();
					NodeImpl node = null;

					while ((node = evalNodeSet.selectNode(context, pHint)) != null) {

						ValueString vs = getValueCache().getValueString(node.getXPathValue());
						ValueNumber pvn = vs.number();

						try {
							int it;
							for (it = 0; it != pvec.size(); it++) {
								// Passing !bLhsOrdered as the reverse flag keeps source order:
								// when the left side is streamed, pvn stays the left operand.
								if (compare(pvn, pvec.get(it), !bLhsOrdered)) {
									break;
								}
							}
							if (it != pvec.size()) {
								break;
							}
						} finally {
							vs.release();
							pvn.release();
						}
					}
					pHint.hint.release();

					bRet = (node != null);
				} finally {
					value.release();
				}
			}

		} else {
			// A boolean beside a node-set: type 3 is requested from both operands, and the results
			// are then compared by value.
			if (typeLhs == 3 || typeRhs == 3) {
				Value valueLhs = null;
				Value valueRhs = null;

				try {
					valueLhs = _pLhs.value(context, (short) 3);
					valueRhs = _pRhs.value(context, (short) 3);

					bRet = compare(valueLhs, valueRhs);
				} finally {
					if (valueLhs != null) {
						valueLhs.release();
					}
					if (valueRhs != null) {
						valueRhs.release();
					}
				}

			} else {
				boolean bLhsNodeSet = (typeLhs == 1);
				Expr evalNodeSet = (bLhsNodeSet ? _pLhs : _pRhs);
				Expr evalValue = (bLhsNodeSet ? _pRhs : _pLhs);

				Value value = evalValue.value(context, (short) 0);
				Value valueNodeSet = null;

				try {
					// Only the node-set side's own flag matters here, because the other side's
					// flag is always true.
					if ((typeLhs == 1 && bLhsOrdered)
						|| (typeRhs == 1 && bRhsOrdered)) {

						HintHolder pHint = new HintHolder();
						NodeImpl node = null;

						// Stops at the first node for which the comparison holds. bLhsNodeSet as
						// the reverse flag puts the node on the left when the node-set was the
						// left operand.
						do {
							node = evalNodeSet.selectNode(context, pHint);
						} while (node != null && !compare(value, node, bLhsNodeSet));
						pHint.hint.release();

						bRet = (node != null);

					} else {

						// An unordered node-set is evaluated in full and dispatched by runtime
						// type, with operands kept in source order.
						valueNodeSet = evalNodeSet.value(context, (short) 0);

						bRet = (typeLhs == 1
									? compare(valueNodeSet, value) : compare(value, valueNodeSet));
					}
				} finally {
					if (value != null) {
						value.release();
					}
					if (valueNodeSet != null) {
						valueNodeSet.release();
					}
				}
			}
		}
	} else {
		Value valueLhs = null;
		Value valueRhs = null;

		try {
			valueLhs = _pLhs.value(context, (short) 0);
			// A null from either operand makes the whole comparison return null instead of a
			// boolean.
			if (valueLhs == null) {
				return null;
			}
			valueRhs = _pRhs.value(context, (short) 0);
			if (valueRhs == null) {
				return null;
			}

			bRet = compare(valueLhs, valueRhs);
		} finally {
			if (valueLhs != null) {
				valueLhs.release();
			}
			if (valueRhs != null) {
				valueRhs.release();
			}
		}
	}
	return getValueCache().getValueBoolean(bRet);
}

public int getFilterIndex() {
	return Integer.MAX_VALUE;
}

/**
 * Always reports boolean, code 3.
 */
public short getResultType(Context context) {
	return 3;
}

public boolean isContextPositionRelated(Context context) {
	// The comparison depends on context position if either operand does.
	return (_pLhs.isContextPositionRelated(context) || _pRhs.isContextPositionRelated(context));
}


/**
 * A node-set paired with anything goes to an overload whose reverse flag is true when the node-set
 * was on the right. Every other pairing, including two strings or two fragments, is converted to
 * numbers.
 */
private boolean compare(Value valueLhs, Value valueRhs) {
	// 순수하게 값으로 해서만 비교!

	boolean bRet = false;

	short typeLhs = valueLhs.type();
	short typeRhs = valueRhs.type();

	if (typeLhs == 1 && typeRhs == 1) {

		bRet = compare((ValueNodeSet)valueLhs, (ValueNodeSet)valueRhs);

	} else if (typeLhs == 1 && typeRhs == 2) {

		bRet = compare((ValueNodeSet)valueLhs, (ValueFragment)valueRhs, false);

	} else if (typeLhs == 2 && typeRhs == 1) {

		bRet = compare((ValueNodeSet)valueRhs, (ValueFragment)valueLhs, true);

	} else if (typeLhs == 1 && typeRhs == 4) {

		bRet = compare((ValueNodeSet)valueLhs, (ValueNumber)valueRhs, false);

	} else if (typeLhs == 4 && typeRhs == 1) {

		bRet = compare((ValueNodeSet)valueRhs, (ValueNumber)valueLhs, true);

	} else if (typeLhs == 1 && typeRhs == 5) {

		bRet = compare((ValueNodeSet)valueLhs, (ValueString)valueRhs, false);

	} else if (typeLhs == 5 && typeRhs == 1) {

		bRet = compare((ValueNodeSet)valueRhs, (ValueString)valueLhs, true);

	} else if (typeLhs == 1 && typeRhs == 3) {

		bRet = compare((ValueNodeSet)valueLhs, (ValueBoolean)valueRhs, false);

	} else if (typeLhs == 3 && typeRhs == 1) {

		bRet = compare((ValueNodeSet)valueRhs, (ValueBoolean)valueLhs, true);

	} else {
		ValueNumber pvnLhs = null;
		ValueNumber pvnRhs = null;

		try {
			pvnLhs = valueLhs.number();
			pvnRhs = valueRhs.number();

			// Even strings compare numerically, so "10" < "9" becomes 10 < 9 and is false.
			bRet = (_bLess ? pvnLhs.less(pvnRhs, _bIncludeEqual)
							   : pvnLhs.greater(pvnRhs, _bIncludeEqual));
		} finally {
			if (pvnLhs != null) {
				pvnLhs.release();
			}
			if (pvnRhs != null) {
				pvnRhs.release();
			}
		}
	}
	return bRet;
}

/**
 * The test is existential: it returns true at the first pair that satisfies it, and false if
 * either set is empty.
 */
private boolean compare(ValueNodeSet valueLhs, ValueNodeSet valueRhs) {

	ArrayList<Node> pvecLhs = valueLhs.nodeset();
	ArrayList<Node> pvecRhs = valueRhs.nodeset();

	for (int itLhs = 0; itLhs < pvecLhs.size(); itLhs++) {

		ValueString pvsLhs = getValueCache().getValueString(
										((NodeImpl)pvecLhs.get(itLhs)).getXPathValue());
		ValueNumber pvnLhs = pvsLhs.number();

		try {
			for (int itRhs = 0; itRhs < pvecRhs.size(); itRhs++) {

				ValueString pvsRhs = getValueCache().getValueString(
										((NodeImpl)pvecRhs.get(itRhs)).getXPathValue());
				ValueNumber pvnRhs = pvsRhs.number();

				try {
					if ((_bLess && pvnLhs.less(pvnRhs, _bIncludeEqual))
						|| (!_bLess && pvnLhs.greater(pvnRhs, _bIncludeEqual))) {
						return true;
					}
				} finally {
					pvsRhs.release();
					pvnRhs.release();
				}
			}
		} finally {
			pvsLhs.release();
			pvnLhs.release();
		}
	}

	return false;
}


/**
 * The fragment is converted to a number once, before the scan, and released in the outer finally.
 */
private boolean compare(ValueNodeSet valueLhs, ValueFragment valueRhs, boolean bReverse) {

	ArrayList<Node> pvec = valueLhs.nodeset();
	ValueNumber valueNumber = valueRhs.number();

	try {
		for (int it = 0; it < pvec.size(); it++) {

			ValueString vs = getValueCache().getValueString(((NodeImpl)pvec.get(it)).getXPathValue());
			ValueNumber pvn = vs.number();

			try {
				if (_bLess) {
					// bReverse swaps which number is the receiver, so the fragment stays on the
					// left when it was the left operand.
					if ((!bReverse && pvn.less(valueNumber, _bIncludeEqual))
						|| (bReverse && valueNumber.less(pvn, _bIncludeEqual))) {
						return true;
					}

				} else {
					if ((!bReverse && pvn.greater(valueNumber, _bIncludeEqual))
						|| (bReverse && valueNumber.greater(pvn, _bIncludeEqual))) {
						return true;
					}
				}
			} finally {
				vs.release();
				pvn.release();
			}
		}

		return false;
	} finally {
		valueNumber.release();
	}
}

private boolean compare(ValueNodeSet valueLhs, ValueNumber valueRhs, boolean bReverse) {

	// The number operand is not released here, because the caller still owns it.
	ArrayList<Node> pvec = valueLhs.nodeset();

	for (int it = 0; it < pvec.size(); it++) {

		ValueString vs = getValueCache().getValueString(((NodeImpl)pvec.get(it)).getXPathValue());
		ValueNumber pvn = vs.number();

		try {
			if (_bLess) {
				if ((!bReverse && pvn.less(valueRhs, _bIncludeEqual))
					|| (bReverse && valueRhs.less(pvn, _bIncludeEqual))) {
					return true;
				}

			} else {
				if ((!bReverse && pvn.greater(valueRhs, _bIncludeEqual))
					|| (bReverse && valueRhs.greater(pvn, _bIncludeEqual))) {
					return true;
				}
			}
		} finally {
			vs.release();
			pvn.release();
		}
	}

	return false;
}

private boolean compare(ValueNodeSet valueLhs, ValueString valueRhs, boolean bReverse) {

	ArrayList<Node> pvec = valueLhs.nodeset();
	// The string is converted to a number once and released in the outer finally after the scan.
	ValueNumber valueNumber = valueRhs.number();

	try {
		for (int it = 0; it < pvec.size(); it++) {

			ValueString vs = getValueCache().getValueString(((NodeImpl)pvec.get(it)).getXPathValue());
			ValueNumber pvn = vs.number();

			try {
				if (_bLess) {
					if ((!bReverse && pvn.less(valueNumber, _bIncludeEqual))
						|| (bReverse && valueNumber.less(pvn, _bIncludeEqual))) {
						return true;
					}

				} else {
					if ((!bReverse && pvn.greater(valueNumber, _bIncludeEqual))
						|| (bReverse && valueNumber.greater(pvn, _bIncludeEqual))) {
						return true;
					}
				}
			} finally {
				vs.release();
				pvn.release();
			}
		}

		return false;
	} finally {
		valueNumber.release();
	}
}

private boolean compare(ValueNodeSet valueLhs, ValueBoolean valueRhs, boolean bReverse) {

	boolean bRet;

	// The node-set counts as true when it is non-empty. For inclusive less, non-reversed, set <= b
	// holds when the set is empty or b is true. Strict less needs both, so an empty set < true()
	// is true.
	ArrayList<Node> pvec = valueLhs.nodeset();

	if (_bLess) {
		if (!bReverse) {
			bRet = ((_bIncludeEqual && (pvec.isEmpty() || valueRhs.value()))
						|| (!_bIncludeEqual && (pvec.isEmpty() && valueRhs.value())));

		} else {
			// Reversed, the boolean is on the left, so b <= set holds when b is false or the set
			// is non-empty.
			bRet = ((_bIncludeEqual && (!pvec.isEmpty() || !valueRhs.value()))
						|| (!_bIncludeEqual && (!pvec.isEmpty() && !valueRhs.value())));
		}

	} else {
		// Greater mirrors less: set >= b is the same test as b <= set.
		if (!bReverse) {
			bRet = ((_bIncludeEqual && (!pvec.isEmpty() || !valueRhs.value()))
						|| (!_bIncludeEqual && (!pvec.isEmpty() && !valueRhs.value())));

		} else {
			bRet = ((_bIncludeEqual && (pvec.isEmpty() || valueRhs.value()))
						|| (!_bIncludeEqual && (pvec.isEmpty() && valueRhs.value())));
		}
	}
	return bRet;
}

private boolean compare(Value pLhs, Node pRhs, boolean bReverse) {

	// The value is converted to a number, and the node goes through its XPath string value first.
	// All three temporaries are released afterwards.
	ValueNumber valueLhs = pLhs.number();
	ValueString pvsRhs = getValueCache().getValueString(((NodeImpl)pRhs).getXPathValue());
	ValueNumber valueRhs = pvsRhs.number();

	try {
		if (_bLess) {
			return ((!bReverse && valueLhs.less(valueRhs, _bIncludeEqual))
						|| (bReverse && valueRhs.less(valueLhs, _bIncludeEqual)));
		} else {
			return ((!bReverse && valueLhs.greater(valueRhs, _bIncludeEqual))
						|| (bReverse && valueRhs.greater(valueLhs, _bIncludeEqual)));
		}
	} finally {
		valueLhs.release();
		pvsRhs.release();
		valueRhs.release();
	}
}


//=============================================================================
// Attributes
//=============================================================================

private boolean _bLess;
private Expr _pLhs;
private Expr _pRhs;
private boolean _bIncludeEqual;
}

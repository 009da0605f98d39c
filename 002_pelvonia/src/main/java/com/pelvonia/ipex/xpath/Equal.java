/*
 * Evaluates an XPath equality test between two operand expressions, or the inequality test when
 * _bNot is set, and returns a boolean from the value cache. value() chooses a strategy from the
 * operands' result types. Node-set operands that report isOrdered are streamed node by node
 * through selectNode and a HintHolder, so a found pair ends the scan. Other operands are evaluated
 * in full and passed to the overloaded equal methods. Values, converted values and hints taken
 * along the way are released after use.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Node;

class Equal extends Equality {
	private Expr				_pLhs;
	private Expr				_pRhs;
	/**
	 * When true each comparison is inverted, so a node set succeeds if any value differs: values
	 * "a" and "b" tested against "a" give true because of "b".
	 */
	private boolean				_bNot;

    public Equal(Expr pLhs, Expr pRhs, boolean bNot) {
		_pLhs = pLhs;
		_pRhs = pRhs;
		_bNot = bNot;
	}

	public Value value(Context context, short type)
		throws XPathException {
		// The flags are set only when some operand is a node set (type 1); in that case a side
		// that is not a node set counts as ordered.
		boolean bLhsOrdered = false;
		boolean bRhsOrdered = false;
		short typeLhs = _pLhs.getResultType(context);
		short typeRhs = _pRhs.getResultType(context);
		if(typeLhs == 1 ||
		   typeRhs == 1)
		{
			bLhsOrdered = typeLhs != 1 ||
						  _pLhs.isOrdered(context);
			bRhsOrdered = typeRhs != 1 ||
						  _pRhs.isOrdered(context);
		}
		boolean bRet = false;
		// Reached when neither operand is a node set, or both are node sets that are not ordered;
		// a null from either evaluation returns null instead of a boolean.
		if(!bLhsOrdered && !bRhsOrdered) {
			Value valueLhs = null;
			Value valueRhs = null;
			try {
				valueLhs = _pLhs.value(context, (short)0);
				if(valueLhs == null)
					return null;
				valueRhs = _pRhs.value(context, (short)0);
				if(valueRhs == null)
					return null;
				bRet = equal(valueLhs, valueRhs);
			}
			finally {
				if(valueLhs != null)
					valueLhs.release();
				if(valueRhs != null)
					valueRhs.release();
			}
		}
		else if(typeLhs == typeRhs) {
			// Matching types with a flag set mean two node sets. When both stream, each left node
			// gets a fresh right-hand HintHolder, which restarts the right scan, until a pair
			// matches (or differs when _bNot is set).
			if(bLhsOrdered && bRhsOrdered) {
				HintHolder pHintLhs = new HintHolder();
				NodeImpl nodeLhs = null;
				do {
					nodeLhs = _pLhs.selectNode(context, pHintLhs);
					if(nodeLhs == null)
						break;
					String strValue = nodeLhs.getXPathValue();
					HintHolder pHintRhs = new HintHolder();
					NodeImpl nodeRhs = null;
					do {
						nodeRhs = _pRhs.selectNode(context, pHintRhs);
						if(nodeRhs == null)
							break;
					} while(!_bNot &&
							!nodeRhs.getXPathValue().equals(strValue) ||
							_bNot &&
							nodeRhs.getXPathValue().equals(strValue));
					pHintRhs.hint.release();
					if(nodeRhs != null)
						break;
				} while(true);
				pHintLhs.hint.release();
				// The outer loop leaves nodeLhs non-null only when it broke on a found pair.
				bRet = nodeLhs != null;
			}
			else {
				// The unordered node set is evaluated once into a list and searched for each
				// streamed node.
				Expr eval = bLhsOrdered ? _pRhs : _pLhs;
				Expr evalNodeSet = bLhsOrdered ? _pLhs : _pRhs;
				Value value = eval.value(context, (short)0);
				try {
					ArrayList<Node> pvec = ((ValueNodeSet)value).nodeset();
					HintHolder pHint = new HintHolder();
					NodeImpl node = null;
					do {
						node = evalNodeSet.selectNode(context, pHint);
						if(node == null)
							break;
						String strValue = node.getXPathValue();
						int it;
						for(it = 0;it != pvec.size();it++) {
							if(!_bNot &&
							   ((NodeImpl)pvec.get(it)).getXPathValue().equals(strValue) ||
							   _bNot &&
							   !((NodeImpl)pvec.get(it)).getXPathValue().equals(strValue))
								break;
						}
						if(it != pvec.size())
							break;
					} while(true);
					pHint.hint.release();
					bRet = node != null;
				}
				finally { value.release(); }
			}
		}
		else if(typeLhs != 3 && typeRhs != 3) {
			// The types differ here, so exactly one operand is a node set and the other is neither
			// a node set nor a boolean; that other operand is evaluated once.
			Expr evalNodeSet = typeLhs == 1 ? _pLhs : _pRhs;
			Expr evalValue = typeLhs == 1 ? _pRhs : _pLhs;
			Value value = evalValue.value(context, (short)0);
			Value valueNodeSet = null;
			try {
				if(typeLhs == 1 && bLhsOrdered ||
				   typeRhs == 1 && bRhsOrdered)
				{
					HintHolder pHint = new HintHolder();
					NodeImpl node = null;
					do {
						node = evalNodeSet.selectNode(context, pHint);
						if(node == null)
							break;
					} while(!equal(value, node));
					pHint.hint.release();
					bRet = node != null;
				}
				else {
					valueNodeSet = evalNodeSet.value(context, (short)0);
					bRet = equal(valueNodeSet, value);
				}
			}
			finally {
				if(value != null)
					value.release();
				if(valueNodeSet != null)
					valueNodeSet.release();
			}
		}
		else {
			// Left over: a node set against type 3, the code this class reports for its own
			// boolean result; both sides are evaluated with type argument 3.
			Value valueLhs = null;
			Value valueRhs = null;
			try {
				valueLhs = _pLhs.value(context, (short)3);
				valueRhs = _pRhs.value(context, (short)3);
				bRet = equal(valueLhs, valueRhs);
			}
			finally {
				if(valueLhs != null)
					valueLhs.release();
				if(valueRhs != null)
					valueRhs.release();
			}
		}
		return (Value)getValueCache().getValueBoolean(bRet);
	}

	public int getFilterIndex() { return Integer.MAX_VALUE; }

	public short getResultType(Context context) {
		return 3;
	}

	public boolean isContextPositionRelated(Context context) {
		return _pLhs.isContextPositionRelated(context) || _pRhs.isContextPositionRelated(context);
	}

	/**
	 * Checks the node-set pairings first, then boolean if either side has type 3, then number if
	 * either has type 4, else string. A node set against a boolean therefore takes the boolean
	 * branch, and two fragments (type 2) compare as strings.
	 */
	private boolean equal(Value valueLhs, Value valueRhs) {
		boolean bRet = false;
		short typeLhs = valueLhs.type();
		short typeRhs = valueRhs.type();
		if(typeLhs == 1 &&
		   typeRhs == 1)
			bRet = equal((ValueNodeSet)valueLhs, (ValueNodeSet)valueRhs);
		else if(typeLhs == 1 &&
				typeRhs == 2)
			bRet = equal((ValueNodeSet)valueLhs, (ValueFragment)valueRhs);
		else if(typeLhs == 2 &&
				typeRhs == 1)
			bRet = equal((ValueNodeSet)valueRhs, (ValueFragment)valueLhs);
		else if(typeLhs == 1 &&
				typeRhs == 4)
			bRet = equal((ValueNodeSet)valueLhs, (ValueNumber)valueRhs);
		else if(typeLhs == 4 &&
				typeRhs == 1)
			bRet = equal((ValueNodeSet)valueRhs, (ValueNumber)valueLhs);
		else if(typeLhs == 1 &&
				typeRhs == 5)
			bRet = equal((ValueNodeSet)valueLhs, (ValueString)valueRhs);
		else if(typeLhs == 5 &&
				typeRhs == 1)
			bRet = equal((ValueNodeSet)valueRhs, (ValueString)valueLhs);
		else if(typeLhs == 3 ||
				typeRhs == 3)
		{
			ValueBoolean pvbLhs = valueLhs.bool();
			ValueBoolean pvbRhs = valueRhs.bool();
			bRet = _bNot ? !pvbLhs.equal(pvbRhs) : pvbLhs.equal(pvbRhs);
			pvbLhs.release();
			pvbRhs.release();
		}
		else if(typeLhs == 4 ||
				typeRhs == 4)
		{
			ValueNumber pvnLhs = valueLhs.number();
			ValueNumber pvnRhs = valueRhs.number();
			bRet = _bNot ? !pvnLhs.equal(pvnRhs) : pvnLhs.equal(pvnRhs);
			pvnLhs.release();
			pvnRhs.release();
		}
		else {
			ValueString pvsLhs = valueLhs.string();
			ValueString pvsRhs = valueRhs.string();
			bRet = _bNot ? !pvsLhs.equal(pvsRhs) : pvsLhs.equal(pvsRhs);
			pvsLhs.release();
			pvsRhs.release();
		}
		return bRet;
	}

	/**
	 * True when some left value equals some right value, or differs from it when _bNot is set; an
	 * empty set on either side gives false. Example: {"1","2"} against {"2"} matches at the second
	 * left node.
	 */
	private boolean equal(ValueNodeSet valueLhs, ValueNodeSet valueRhs) {
		ArrayList<Node> pvecLhs = valueLhs.nodeset();
		ArrayList<Node> pvecRhs = valueRhs.nodeset();
		for(int itLhs = 0;itLhs < pvecLhs.size();itLhs++) {
			String strValueLhs = ((NodeImpl)pvecLhs.get(itLhs)).getXPathValue();
			int itRhs = 0;
			for(;itRhs < pvecRhs.size();itRhs++) {
				if(!_bNot && strValueLhs.equals(((NodeImpl)pvecRhs.get(itRhs)).getXPathValue()))
					break;
				if(_bNot && !strValueLhs.equals(((NodeImpl)pvecRhs.get(itRhs)).getXPathValue()))
					break;
			}
			if(itRhs != pvecRhs.size())
				return true;
		}
		return false;
	}

	private boolean equal(ValueNodeSet valueLhs, ValueFragment valueRhs) {
		ValueString pvs = valueRhs.string();
		try {
			return equal(valueLhs, pvs);
		}
		finally { pvs.release(); }
	}

	private boolean equal(ValueNodeSet valueLhs, ValueNumber valueRhs) {
		ArrayList<Node> pvec = valueLhs.nodeset();
		int it;
		// The loop stops at the first node that passes, so it != size means a hit.
		for(it = 0;it != pvec.size();it++) {
			if(equal(valueRhs, pvec.get(it)))
				break;
		}
		return it != pvec.size();
	}

	private boolean equal(ValueNodeSet valueLhs, ValueString valueRhs) {
		ArrayList<Node> pvec = valueLhs.nodeset();
		int it;
		for(it = 0;it != pvec.size();it++) {
			if(equal(valueRhs, pvec.get(it)))
				break;
		}
		return it != pvec.size();
	}

	/**
	 * Routes the value to the per-node comparison for its type; other types return a constant
	 * without reading the node.
	 */
	private boolean equal(Value value, Node node) {
		short type = value.type();
		switch(type) {
			case 1:
				return false;
			case 2:
				return equal((ValueFragment)value, node);
			case 3:
				return true;
			case 4:
				return equal((ValueNumber)value, node);
			case 5:
				return equal((ValueString)value, node);
			default:
				return false;
		}
	}

	private boolean equal(ValueFragment value, Node node) {
		ValueString pvs = value.string();
		try {
			return equal(pvs, node);
		}
		finally { pvs.release(); }
	}

	private boolean equal(ValueString value, Node node) {
		ValueString vs = getValueCache().getValueString(((NodeImpl)node).getXPathValue());
		try {
			return !_bNot && value.equal(vs) || _bNot && !value.equal(vs);
		}
		finally { vs.release(); }
	}

	/**
	 * The node's string value is converted to a number first, so the test is numeric, not textual;
	 * both temporaries are released.
	 */
	private boolean equal(ValueNumber value, Node node) {
		ValueString vs = getValueCache().getValueString(((NodeImpl)node).getXPathValue());
		ValueNumber pvn = vs.number();
		try {
			return !_bNot && value.equal(pvn) || _bNot && !value.equal(pvn);
		}
		finally {
			vs.release();
			pvn.release();
		}
	}

}

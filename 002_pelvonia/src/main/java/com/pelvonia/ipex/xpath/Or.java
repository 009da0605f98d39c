/*
 * Evaluates XPath or with short-circuiting: the left operand is converted to a boolean and, if
 * true, returned at once; otherwise the right operand's boolean is the result.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

public class Or extends Expr {
    private Expr _pLhs;
    private Expr _pRhs;

    public Or(Expr pLhs, Expr pRhs) {
        _pLhs = pLhs;
        _pRhs = pRhs;
    }

    public Value value(Context context, short returnValue) throws XPathException {
        Value valueLhs = null;
        ValueBoolean pvbLhs = null;
        Value valueRhs = null;

        try {
            Value valueRet = null;

            // Both operands receive the caller's returnValue unchanged; a null from either yields
            // null.
            valueLhs = _pLhs.value(context, returnValue);

            if (valueLhs == null)
                return null;

            pvbLhs = valueLhs.bool();

            valueRhs = null;

            if (pvbLhs.value()) {
                // Nulling pvbLhs hands it to the caller and keeps the finally block from releasing
                // the returned value.
                valueRet = pvbLhs;
                pvbLhs = null;

                return valueRet;
            }

            valueRhs = _pRhs.value(context, returnValue);

            if (valueRhs == null)
                return null;

            return valueRhs.bool();
        }
        finally {
            if (valueLhs != null)
                valueLhs.release();

            if (pvbLhs != null)
                pvbLhs.release();

            if (valueRhs != null)
                valueRhs.release();
        }
    }

    /**
     * Returns no node for any context.
     */
    public NodeImpl selectNode(Context context, HintHolder pHint) {
        return null;
    }

    public int getFilterIndex() {
        return java.lang.Integer.MAX_VALUE;
    }

    /**
     * Code 3 is also what Predicate requests for non-numeric expressions before calling bool().
     */
    public short getResultType(Context context) {
        return 3;
    }

    public boolean isContextPositionRelated(Context context) {
        return _pLhs.isContextPositionRelated(context) ||
               _pRhs.isContextPositionRelated(context);
    }

    public boolean isOrdered(Context context) {
        return false;
    }
}

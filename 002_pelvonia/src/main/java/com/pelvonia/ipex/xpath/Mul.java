/*
 * Multiplies two XPath operands: each is requested as a number with code 4, and the left
 * ValueNumber is multiplied in place by the right and returned as the result.
 */
package com.pelvonia.ipex.xpath;

class Mul extends Multi {
    private Expr _pLhs;
    private Expr _pRhs;

    public Mul(Expr pLhs, Expr pRhs) {
        _pLhs = pLhs;
        _pRhs = pRhs;
    }

    /**
     * When the left number's flags() equal 1, it is returned as is and the right operand is never
     * evaluated; a null operand value makes the result null. Setting pvnLhs to null before
     * returning passes ownership to the caller, so the finally block frees only intermediates.
     */
    public Value value(Context context, short returnValue) throws XPathException {
        Value valueLhs = null;
        ValueNumber pvnLhs = null;
        Value valueRhs = null;
        ValueNumber pvnRhs = null;

        try {
            Value valueRet = null;

            valueLhs = _pLhs.value(context, (short)4);

            if (valueLhs == null) {
                return null;
            }

            pvnLhs = valueLhs.number();

            if (pvnLhs.flags() == 1) {
                valueRet = pvnLhs;
                pvnLhs = null;

                return valueRet;
            }

            valueRhs = _pRhs.value(context, (short)4);

            if (valueRhs == null) {
                return null;
            }

            pvnRhs = valueRhs.number();

            pvnLhs.mul(pvnRhs);

            valueRet = pvnLhs;
            pvnLhs = null;

            return valueRet;
        }
        finally {
            if (valueLhs != null)
                valueLhs.release();

            if (pvnLhs != null)
                pvnLhs.release();

            if (valueRhs != null)
                valueRhs.release();

            if (pvnRhs != null)
                pvnRhs.release();
        }
    }

    public int getFilterIndex() {
        return java.lang.Integer.MAX_VALUE;
    }

    public short getResultType(Context context) {
        return 4;
    }

    /**
     * The product depends on context position if either operand does.
     */
    public boolean isContextPositionRelated(Context context) {
        return _pLhs.isContextPositionRelated(context) ||
               _pRhs.isContextPositionRelated(context);
    }
}

/*
 * Applies an XPath predicate expression to node sets. filter evaluates the expression once per
 * node, with that node's position and the set size in its Context. It keeps a node when a numeric
 * result equals its 1-based position, or when a non-numeric result converts to true. match
 * evaluates the expression once against a given context.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

class Predicate extends Base {
    private Expr _expr;

    public Predicate(Expr expr) {
        _expr = expr;
    }

    public ValueNodeSet filter(ValueNodeSet value, Context context) throws XPathException {
        ValueNodeSet valueNodeSet = getValueCache().getValueNodeSet();

        try {
        	ArrayList<Node> pvec = value.nodeset();

            // The result never holds more nodes than the input, so space for all input nodes is
            // reserved up front.
            valueNodeSet.reserve(pvec.size());

            for (int n = 0; n < pvec.size(); n++) {
                Context c = new Context(pvec.get(n), pvec.size(), n, context);

                // The result type is read from the outer context and decides whether the value is
                // requested as code 4 or code 3.
                short type = _expr.getResultType(context);

                Value valueOr = _expr.value(c, (type == 4) ? (short)4 : (short)3);

                try {
                    if (valueOr == null) {
                        // A null from any node aborts the filter with null, and the finally block
                        // releases the partially built set.
                        return null;
                    }

                    // a numeric predicate selects the node at that position
                    if (valueOr.type() == 4) {
                        // Example: with three nodes, [2] yields 2, which equals n + 1 only for n =
                        // 1, so only the second node is kept.
                        ValueNumber pvn = getValueCache().getValueNumber(n + 1);

                        try {
                            if (((ValueNumber)valueOr).equal(pvn)) {
                                valueNodeSet.add(pvec.get(n));
                            }
                        }
                        finally {
                            pvn.release();
                        }
                    }
                    else {
                        ValueBoolean pvbTrue = getValueCache().getValueBoolean(true);
                        ValueBoolean pvb = valueOr.bool();

                        try {
                            if (pvb.equal(pvbTrue))
                                valueNodeSet.add(pvec.get(n));
                        }
                        finally {
                            pvbTrue.release();
                            pvb.release();
                        }
                    }
                }
                finally {
                    c.release();

                    if (valueOr != null) {
                        valueOr.release();
                    }
                }
            }

            ValueNodeSet valueRet = valueNodeSet;
            valueNodeSet = null;

            return valueRet;
        }
        finally {
            if (valueNodeSet != null) {
                valueNodeSet.release();
            }
        }        
    }

    public boolean match(Node node, Context context) throws XPathException {
        Value value = _expr.value(context, (short)3);
        ValueBoolean pvb = null;

        try {
            if (value == null) {
                return false;
            }

            pvb = value.bool();

            return pvb.value();
        }
        finally {
            if (value != null) {
                value.release();
            }

            if (pvb != null) {
                pvb.release();
            }
        }
    }

    public int getFilterIndex() {
        return _expr.getFilterIndex();
    }

    public boolean isContextPositionRelated(Context context) {
        // A numeric predicate is compared against the node's position, so it always depends on
        // context position whatever the expression itself reports.
        return (_expr.getResultType(context) == 4) ? true : _expr.isContextPositionRelated(context);
    }
}

/*
 * Evaluates a location path made of one or more Axis steps applied left to right. With one step,
 * value hands the work to that axis. With several steps it either applies each step to every node
 * of the previous step's node set and merges the results, or, when every axis is ordered and
 * returnValue is neither 0 nor 2, walks depth-first and returns the first non-empty result of the
 * last step. selectNode runs the same walk with its stacks kept in a HintPath so each call yields
 * the next node, and match tests a node by walking the steps from last to first through its XPath
 * ancestors.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodePositionComp;
import com.pelvonia.ipex.util.IPEXAlgorithm;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

public class Path extends Expr {
    /**
     * Steps in application order; the constructor always adds one, so the list is never empty and
     * the get(0) and last-element reads are valid.
     */
    private ArrayList<Axis> _vecAxis;

    private HintPathFactory _hintPathFactory;

    /**
     * Ancestor candidates that match gathers after a step reports bit 2; every call to match
     * reuses this list.
     */
    private ArrayList<Node> _vecCandidate;

    /**
     * Depth-first stacks for value: entry i of _stackCurrent is the context node handed to axis i,
     * and entry i of _stackPrevious is the last node that axis returned from it, with null meaning
     * start from the beginning.
     */
    private ArrayList<Node> _stackCurrent;

    private ArrayList<Node> _stackPrevious;

    public Path(Axis axis) {
        _vecAxis = new ArrayList<Axis>();
        _vecAxis.add(axis);

        _hintPathFactory = new HintPathFactory();
        _vecCandidate = new ArrayList<Node>();

        _stackCurrent = new ArrayList<Node>(10);
        _stackPrevious = new ArrayList<Node>(10);
    }

    public void addFront(Axis axis) {
        _vecAxis.add(0, axis);
    }

    public void addBack(Axis axis) {
        _vecAxis.add(axis);
    }

    /**
     * A path of more than one step gets a fixed priority of 0.5; a single step keeps its axis's
     * own priority.
     */
    public double getPriority() {
        if (_vecAxis.size() > 1)
            return 0.5;

        return _vecAxis.get(0).getPriority();
    }

    public short getMatchNodeType() {
        return _vecAxis.get(_vecAxis.size() - 1).getMatchNodeType();
    }

    public Name getMatchName() {
        return _vecAxis.get(_vecAxis.size() - 1).getMatchName();
    }

    public Value value(Context context, short returnValue) throws XPathException {
        if (_vecAxis.size() == 1) {
            return _vecAxis.get(0).value(context, returnValue);
        }
        else {
            if (returnValue == 0 || returnValue == 2 || !isOrdered(context)) {
                Value value = null;

                for (int it = 0; it < _vecAxis.size(); it++) {
                    // Intermediate steps are always asked with code 2 so they feed node sets to
                    // the next step; only the last receives the caller's returnValue.
                    boolean bLast = it == _vecAxis.size() - 1;

                    if (it != 0) {
                        if (value.type() != 1) {
                            XPathException e = new XPathException((short)1 /*filter_does_not_evaluate_to_a_node_set*/);
                            throw e;
                        }

                        // An empty intermediate set can produce nothing further, so it is returned
                        // as the result at once.
                        if (((ValueNodeSet)value).empty()) {
                            return value;
                        }

                        ArrayList<Node> pvecRefs = ((ValueNodeSet)value).nodeset();

                        ValueNodeSet valueNodeSet = getValueCache().getValueNodeSet();

                        try {
                            for (int n = 0; n < pvecRefs.size(); n++) {
                                Context c = new Context(pvecRefs.get(n), pvecRefs.size(), n, context);

                                Value valueOne = _vecAxis.get(it).value(c, bLast ? returnValue : 2);

                                try {
                                    if (valueOne == null) {
                                        return null;
                                    }

                                    // Only the last step may produce a non-node-set; that value is
                                    // returned directly, and nulling valueOne hands it to the
                                    // caller.
                                    if (valueOne.type() != 1) {
                                        if (bLast) {
                                            Value valueRet = valueOne;
                                            valueOne = null;

                                            return valueRet;
                                        }

                                        XPathException e = new XPathException((short)1 /*filter_does_not_evaluate_to_a_node_set*/);
                                        throw e;
                                    }

                                    // Per-node results are merged into one set. For example, a
                                    // step that gives {x} from node a and {y, z} from node b
                                    // leaves valueNodeSet holding x, y and z.
                                    valueNodeSet.merge((ValueNodeSet)valueOne);
                                }
                                finally {
                                    c.release();

                                    if (valueOne != null)
                                        valueOne.release();
                                }
                            }

                            // The previous set is released only after all its nodes have served as
                            // contexts; the merged set then replaces it and nulling valueNodeSet
                            // keeps it alive.
                            if (value != null)
                                value.release();

                            value = valueNodeSet;
                            valueNodeSet = null;
                        }
                        finally {
                            if (valueNodeSet != null)
                                valueNodeSet.release();
                        }
                    }
                    else {
                        if (value != null) {
                            value.release();
                            value = null;
                        }

                        value = _vecAxis.get(it).value(context, bLast ? returnValue : 2);

                        if (value == null) {
                            return null;
                        }
                    }
                }

                return value;
            }
            else {
                // depth-first walk over the axes; the first non-empty result of the last axis is returned
                _stackCurrent.clear();
                // The walk starts at the context node with a null previous marker, so the first
                // axis begins from its start.
                _stackCurrent.add(context.getNode());

                _stackPrevious.clear();
                _stackPrevious.add(null);

                for (;;) {
                    Axis axis = _vecAxis.get(_stackCurrent.size() - 1);

                    // At full depth the top node is the context for the final step, which is
                    // evaluated as a whole; an empty result pops one level so the parent step can
                    // move to its next node.
                    if (_stackCurrent.size() == _vecAxis.size()) {
                        Context c = new Context(_stackCurrent.get(_stackCurrent.size() - 1), 1, 0, context);

                        Value value = axis.value(c, returnValue);

                        try {
                            if (!((ValueNodeSet)value).empty()) {
                                Value valueRet = value;
                                value = null;

                                return valueRet;
                            }

                            _stackCurrent.remove(_stackCurrent.size() - 1);
                            _stackPrevious.remove(_stackPrevious.size() - 1);
                        }
                        finally {
                            c.release();

                            if (value != null)
                                value.release();
                        }
                    }
                    else {
                        // Intermediate steps advance one node at a time: selectNode returns the
                        // node after the remembered previous one, and a hit is recorded as that
                        // level's previous and pushed with a fresh null marker. Trace for steps
                        // [A, B] from r: [r]/[null] becomes [r, n1]/[n1, null], B is evaluated on
                        // n1, and if that is empty the stacks return to [r]/[n1] so A resumes
                        // after n1.
                        Node node = axis.selectNode(new Context(_stackCurrent.get(_stackCurrent.size() - 1), 1, 0, context),
                                                   _stackPrevious.get(_stackPrevious.size() - 1));

                        if (node != null) {
                            _stackCurrent.add(node);
                            _stackPrevious.set(_stackPrevious.size() - 1, node);
                            _stackPrevious.add(null);
                        }
                        else {
                            // Running out of nodes at the first step ends the search, and an empty
                            // node set from the value cache is returned.
                            if (_stackCurrent.size() == 1) {
                                break;
                            }

                            _stackCurrent.remove(_stackCurrent.size() - 1);
                            _stackPrevious.remove(_stackPrevious.size() - 1);
                        }
                    }
                }

                return getValueCache().getValueNodeSet();
            }
        }
    }

    /**
     * Resumable form of the depth-first walk: the HintPath in pHint carries the stacks between
     * calls. It is taken from the pool on first use and seeded with the context node when empty.
     */
    public NodeImpl selectNode(Context context, HintHolder pHint) {
        if (pHint.hint == null) {
            pHint.hint = _hintPathFactory.createInstance();
        }

        HintPath hintPath = (HintPath)pHint.hint;

        if (hintPath.currentEmpty()) {
            hintPath.currentPush(context.getNode());
            hintPath.previousPush(null);
        }

        for (;;) {
            Axis axis = _vecAxis.get(hintPath.currentSize() - 1);

            Node node = axis.selectNode(new Context(hintPath.currentTop(), 1, 0, context),
                                       hintPath.previousTop());

            if (node != null) {
                // At the final step the found node is stored as that level's previous but not
                // pushed, so the next call asks the final axis for the node after it.
                if (hintPath.currentSize() == _vecAxis.size()) {
                    hintPath.previousTop(node);

                    return (NodeImpl)node;
                }

                hintPath.currentPush(node);
                hintPath.previousTop(node);
                hintPath.previousPush(null);
            }
            else {
                // When the first step runs out, no further node exists and null is returned.
                if (hintPath.currentSize() == 1)
                    break;

                hintPath.currentPop();
                hintPath.previousPop();
            }
        }

        return null;
    }

    public int getFilterIndex() {
        return _vecAxis.size() == 1 ? _vecAxis.get(0).getFilterIndex() : java.lang.Integer.MAX_VALUE;
    }

    public short getResultType(Context context) {
        return _vecAxis.get(_vecAxis.size() - 1).getResultType(context);
    }

    public boolean isContextPositionRelated(Context context) {
        return _vecAxis.get(0).isContextPositionRelated(context);
    }

    public boolean isOrdered(Context context) {
        int it = 0;

        for ( ; it != _vecAxis.size() && _vecAxis.get(it).isOrdered(context); it++) {
        }

        return it == _vecAxis.size();
    }

    public boolean match(Context context) throws XPathException {
        Context c = new Context(null, 0, 0, context);

        try {
            int nMatch = 0;

            if (_vecAxis.size() == 1) {
                c.set(context.getNode(), 1, 0);

                nMatch = _vecAxis.get(0).match(c);

                if ((nMatch & 1) != 0) {
                    return true;
                }

                return false;
            }

            Node node = context.getNode();

            Node nodeNextCandidate = node;

            // Steps are tested from last to first, starting with the node itself. Bit 1 moves on
            // to the node's XPath parent for the previous step. Bit 2 makes every node from
            // XPathNodeParentIterator a candidate and sets nodeNextCandidate to null, which
            // switches to candidate mode.
            for (int nAxis = _vecAxis.size(); nAxis > 0; nAxis--) {
                Axis axis = _vecAxis.get(nAxis - 1);

                if (nodeNextCandidate == null) {
                    // In candidate mode the list is ordered with NodePositionComp and passed to
                    // IPEXAlgorithm.unique before each candidate is tested against the current
                    // step.
                    if (_vecCandidate.size() > 1) {
                        Collections.sort(_vecCandidate, new NodePositionComp());

                        IPEXAlgorithm.unique(_vecCandidate, new NodePositionComp());
                    }

                    int nSize = _vecCandidate.size();

                    // nSize fixes how many old candidates are tested, and nodes appended during
                    // the loop become the candidates for the next step. A candidate matching with
                    // bit 1 whose parent is null ends the whole test with false.
                    for (int n = 0; n < nSize; n++) {
                        NodeImpl nodeCandidate = (NodeImpl)_vecCandidate.get(n);

                        c.set(nodeCandidate, 1, 0);

                        nMatch = axis.match(c);

                        if ((nMatch & 2) != 0) {
                            XPathNodeParentIterator xpnpit = new XPathNodeParentIterator(nodeCandidate);

                            while (xpnpit.currentNode() != null) {
                                _vecCandidate.add(xpnpit.currentNode());
                                xpnpit.nextNode();
                            }
                        }
                        else if ((nMatch & 1) != 0) {
                            if (nAxis == 1) {
                                return true;
                            }

                            Node parent = nodeCandidate.getXPathParentNode();

                            if (parent == null) {
                                return false;
                            }

                            _vecCandidate.add(parent);
                        }
                    }

                    // If no new candidates were added, the loop ends and false is returned.
                    // Exactly one new candidate returns the walk to single-node mode. Otherwise
                    // the old candidates are dropped and the new ones kept.
                    if (_vecCandidate.size() == nSize) {
                        break;
                    }

                    if (_vecCandidate.size() == nSize + 1) {
                        nodeNextCandidate = _vecCandidate.get(_vecCandidate.size() - 1);

                        _vecCandidate.clear();
                    }
                    else {
                        for (int n = 0; n < nSize; n++) {
                            _vecCandidate.remove(0);
                        }
                    }

                    continue;
                }

                c.set(nodeNextCandidate, 1, 0);

                nMatch = axis.match(c);

                if ((nMatch & 2) != 0) {
                    _vecCandidate.clear();

                    XPathNodeParentIterator xpnpit = new XPathNodeParentIterator(nodeNextCandidate);

                    while (xpnpit.currentNode() != null) {
                        _vecCandidate.add(xpnpit.currentNode());
                        xpnpit.nextNode();
                    }

                    nodeNextCandidate = null;
                }
                else if ((nMatch & 1) != 0) {
                    if (nAxis == 1) {
                        return true;
                    }

                    nodeNextCandidate = ((NodeImpl)nodeNextCandidate).getXPathParentNode();

                    if (nodeNextCandidate == null) {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }

            return false;
        }
        finally {
            c.release();
        }
    }
}

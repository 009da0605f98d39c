/*
 * Sorts a list of DOM nodes by an ordered series of sort keys, each taken from an InstructionSort.
 * sort() first resolves every key's order, data type, optional ValueComparator and case order
 * against the ProcessContext into SortInfo objects. It then copies the input nodes into the output
 * list and sorts that list with a NodeComparator. The comparator evaluates key values lazily and
 * caches them per node in a map shared across all comparisons of one sort call. Once sorting ends,
 * every cached value is released. Keys must be registered with addSort before sort is called.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.NodePositionComp;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.ValueString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Node;

class Sorter {
	/**
	 * Keys in priority order; index n here matches SortInfo index n and cached value index n in
	 * each node's list.
	 */
	private ArrayList<InstructionSort> _listSort;

    /**
     * Per-key settings resolved once per sort call, so compare does not re-query the
     * InstructionSort for every pair of nodes.
     */
    class SortInfo {
        private short _order;
        private short _dataType;
        private ValueComparator _valueComparator;
        private short _caseOrder;

        SortInfo(short order, short dataType, ValueComparator valueComparator, short caseOrder) {
            _order = order;
            _dataType = dataType;
            _valueComparator = valueComparator;
            _caseOrder = caseOrder;
        }

        short getOrder() {
            return _order;
        }

        short getDataType() {
            return _dataType;
        }

        ValueComparator getValueComparator() {
            return _valueComparator;
        }

        short getCaseOrder() {
            return _caseOrder;
        }
    };

    /**
     * Compares two nodes key by key and returns at the first key that tells them apart; if every
     * key ties, NodePositionComp decides.
     */
    class NodeComparator implements Comparator<Node> {
        private static final short TYPE_STRING = 1;
        private static final short TYPE_NUMBER = 2;
        private static final short TYPE_OTHER = 3;

        private Sorter _sorter;
        private ArrayList<Node> _vecRefs;
        private ProcessContext _context;
        private ArrayList<SortInfo> _listSortInfo;
        private Comparator<Node> _nodePositionComp;
        /**
         * Per node, the converted key values in key order; a list holds entry n only after entries
         * 0 to n-1 have been added.
         */
        private HashMap<Node, ArrayList<Value> > _mapValue;

        public NodeComparator(Sorter sorter, ArrayList<Node> vecRefs, ProcessContext context,
                ArrayList<SortInfo> listSortInfo, HashMap<Node, ArrayList<Value> > mapValue) {
            _sorter = sorter;
            _vecRefs = vecRefs;
            _context = context;
            _listSortInfo = listSortInfo;
            _mapValue = mapValue;
            _nodePositionComp = new NodePositionComp();
        }

        @Override
        public int compare(Node nodeLhs, Node nodeRhs) {
            for (int n = 0; n < _sorter._listSort.size(); n++) {
            	InstructionSort sort = _sorter._listSort.get(n);
                SortInfo sortInfo = _listSortInfo.get(n);
                ElementImpl elemSort = sort.getElement();
                int type;
                // A ValueComparator from the data type overrides the built-in handling; otherwise
                // data type 2 means numeric and every other value means string.
                if (sortInfo.getValueComparator() != null)
                    type = TYPE_OTHER;
                else
                    type = (sortInfo.getDataType() == 2) ? TYPE_NUMBER : TYPE_STRING;

                Node[] nodes = {nodeLhs, nodeRhs};
                Value[] pValues = {null, null};
                boolean[] cached = {false, false};
                Context ctx = null;
                try {
                    for (int m = 0; m < 2; m++) {
                    	// sort key values are evaluated once per node and key, then cached
                    	ArrayList<Value> values = _mapValue.get(nodes[m]);
                        // Keys are reached in order, and compare returns early, so a node's list
                        // has exactly n entries when key n is first needed; the new value is
                        // appended at index n.
                        if (values != null && values.size() > n) {
                            pValues[m] = values.get(n);
                            cached[m] = true;
                        }
                        else {
                            // The node's index in the original input list serves as the context
                            // position, with the list size as the context size.
                            int nRef = _vecRefs.indexOf(nodes[m]);
                            ProcessVariableBindingProvider varBindings = new ProcessVariableBindingProvider(_context);
                            XSLTFunctionProvider funcProvider =
	                            new XSLTFunctionProvider(_context, _context.getProcessor().getFunctionProvider());
                            ctx = new Context(nodes[m], _vecRefs.size(), nRef, nodes[m],
	                            elemSort, varBindings, funcProvider, null,
	                            elemSort, _context.getContextCache());
                            pValues[m] = sort.value(ctx);
                            // The converted value replaces the raw one, which is released; only
                            // converted values go into the cache and into the comparison below.
                            if (type == TYPE_NUMBER) {
                                Value converted = pValues[m].number();
                                pValues[m].release();
                                pValues[m] = converted;
                            }
                            else if (type == TYPE_STRING) {
                                Value converted = pValues[m].string();
                                pValues[m].release();
                                pValues[m] = converted;
                            }

                            if (values == null) {
                                values = new ArrayList<Value>();
                                _mapValue.put(nodes[m], values);
                            }
                            values.add(pValues[m]);

                            // Nulling ctx after release keeps the finally block from releasing it
                            // a second time.
                            ctx.release();
                            ctx = null;
                        }
                    }

                    if (type == TYPE_OTHER) {
                        // A result of zero falls through to the next key. With order 1, the
                        // comparator's sign is kept; any other order flips it.
                        int cmp = sortInfo.getValueComparator().compare(pValues[0], pValues[1], elemSort);
                        if (cmp < 0)
                            return (sortInfo.getOrder() == 1) ? -1 : 1;
                        else if (cmp > 0)
                            return (sortInfo.getOrder() == 1) ? 1 : -1;
                    }
                    else if (type == TYPE_NUMBER) {
                        ValueNumber pvnLhs = (ValueNumber) pValues[0];
                        ValueNumber pvnRhs = (ValueNumber) pValues[1];
                        // A number whose flags() is 1 sorts before every other number when order
                        // is 1. Two such numbers tie on this key, and continue moves on to the
                        // next key.
                        if (pvnLhs.flags() == 1) {
                        	if (pvnRhs.flags() == 1)
                        		continue;
                        	else
                        		return (sortInfo.getOrder() == 1) ? -1 : 1;
                        }
                        else if (pvnRhs.flags() == 1) {
                        	return (sortInfo.getOrder() == 1) ? 1 : -1;
                        }

                        // When neither less nor greater holds, the values tie and the loop goes on
                        // to the next key.
                        if (pvnLhs.less(pvnRhs, false))
                            return (sortInfo.getOrder() == 1) ? -1 : 1;
                        else if (pvnLhs.greater(pvnRhs, false))
                            return (sortInfo.getOrder() == 1) ? 1 : -1;
                    }
                    else {
                        ValueString pvsLhs = (ValueString) pValues[0];
                        ValueString pvsRhs = (ValueString) pValues[1];
                        String strLhs = pvsLhs.value();
                        String strRhs = pvsRhs.value();
                        // Strings are compared first by their toLower forms, and only an exact tie
                        // there reaches the case-order step.
                        String strLhsLower = com.pelvonia.ipex.util.Character.toLower(strLhs);
                        String strRhsLower = com.pelvonia.ipex.util.Character.toLower(strRhs);;
                        if (strLhsLower.compareTo(strRhsLower) < 0)
                            return (sortInfo.getOrder() == 1) ? -1 : 1;
                        if (strRhsLower.compareTo(strLhsLower) < 0)
                            return (sortInfo.getOrder() == 1) ? 1 : -1;

                        // Example: "A" against "a" ties after lowering, and "A".compareTo("a") is
                        // negative because 'A' is 65 and 'a' is 97. With case order 1 and order 1,
                        // "A" sorts first; with any other case order, "a" sorts first.
                        if (sortInfo.getCaseOrder() == 1)
                        {
                            if (strLhs.compareTo(strRhs) < 0)
                                return (sortInfo.getOrder() == 1) ? -1 : 1;
                            if (strRhs.compareTo(strLhs) < 0)
                                return (sortInfo.getOrder() == 1) ? 1 : -1;
                        }
                        else {
                            if (strLhs.compareTo(strRhs) < 0)
                                return (sortInfo.getOrder() == 1) ? 1 : -1;
                            if (strRhs.compareTo(strLhs) < 0)
                                return (sortInfo.getOrder() == 1) ? -1 : 1;
                        }
                    }
                }
                finally {
                    // Releases a context left open if evaluating or converting a key threw.
                    if (ctx != null)
                        ctx.release();
                }
            }
            // Reached only when every key ties.
            return _nodePositionComp.compare(nodeLhs, nodeRhs);
        }
        
        public void release() {
            // Releases every value cached during the sort, including the raw-to-converted
            // replacements kept in each list.
            Iterator<ArrayList<Value>> iterator = _mapValue.values().iterator();
            while (iterator.hasNext()) {
            	ArrayList<Value> values = iterator.next();
                for (int i = 0; i < values.size(); i++)
                    values.get(i).release();
            }
        }
    };

	public Sorter() {
		_listSort = new ArrayList<InstructionSort>();
	}

	public void addSort(InstructionSort sort) {
		_listSort.add(sort);
	}

    /**
     * Appends the sorted nodes of vecNode to vecNodeOut; whatever vecNodeOut already holds is
     * sorted along with them.
     */
    public void sort(ArrayList<Node> vecNode, ArrayList<Node> vecNodeOut, ProcessContext context) throws XSLTException {
        ArrayList<SortInfo> sortInfos = new ArrayList<SortInfo>();
        for (int i = 0; i < _listSort.size(); i++) {
        	InstructionSort instructionSort = _listSort.get(i);
            short order = instructionSort.getOrder(context);
            // getDataType stores a ValueComparator, or null, in the pair's first slot.
            Pair valueComparatorHolder = new Pair();
            short dataType = instructionSort.getDataType(context, valueComparatorHolder);
            ValueComparator valueComparator = (ValueComparator) valueComparatorHolder.first;
            short caseOrder = instructionSort.getCaseOrder(context);
            instructionSort.getLang(context);
            
            sortInfos.add(new SortInfo(order, dataType, valueComparator, caseOrder));
        }

        HashMap<Node, ArrayList<Value> > mapValue = new HashMap<Node, ArrayList<Value> >();
        // The comparator keeps vecNode, not vecNodeOut, as its reference list for key positions.
        Comparator<Node> comparator = new NodeComparator(this, vecNode, context, sortInfos, mapValue);
        
        vecNodeOut.addAll(vecNode);
        // Collections.sort is stable, so nodes that compare equal keep their relative order from
        // vecNode.
        Collections.sort(vecNodeOut, comparator);
        
        ((NodeComparator)comparator).release();
    }
};

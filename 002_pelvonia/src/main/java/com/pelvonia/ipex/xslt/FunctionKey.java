/*
 * Evaluates key lookups. The first argument names a key, which is expanded through the context
 * namespaces, and every key declaration registered under that name is fetched from the processing
 * context. The second argument supplies the lookup values: the string value of each node in a
 * node-set, or else the argument's own string value. Each declaration appends its matches to one
 * shared list. That list is sorted and stripped of repeats only when several lookups may have
 * contributed, and then it becomes the returned node-set.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodePositionComp;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.DefaultFunction;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

class FunctionKey extends DefaultFunction {
    public FunctionKey( ProcessContext context) {
        _context = context;
    }

    public Value invoke( Context context, ArrayList<Value> vecArgs) throws XPathException {
        if( vecArgs.size() != 2) {
            throw new XPathException( (short) 5);
        }
        ValueString vs = vecArgs.get(0).string();
        try {
            String strName = vs.value();
            NamespaceProvider namespaceProvider = context.getNamespaceProvider();
            Name name = new Name();
            if( !namespaceProvider.expandQName( strName, name, false)) {
                throw new XPathException( (short) 7);
            }
            ArrayList<Key> vecKey = new ArrayList<Key>();
            // Several declarations can share one name, so they are collected into a list. A name
            // with none is error 7.
            _context.getKey( name, vecKey);
            if( vecKey.isEmpty()) {
                throw new XPathException( (short) 7);
            }
            Value value = vecArgs.get(1);
            ArrayList<Node> vecNode = new ArrayList<Node>();
            // Set when more than one lookup may have added nodes, so the result must be put back in
            // document order without repeated nodes
            boolean bSort = false; 
            if( value.type() == 1) {
                ArrayList<Node> pvec = ((ValueNodeSet)value).nodeset();
                // With more than one lookup node, matches for different values may interleave or
                // repeat, so sorting is switched on from the start.
                bSort = pvec.size() > 1;
                for( int it=0; it<pvec.size(); it++) {
                    String strValue = ((NodeImpl)pvec.get(it)).getXPathValue();
                    // nSize records the list length after the first declaration. If a later
                    // declaration changes that length, it has added nodes that may be out of
                    // order. For example, with two declarations that add 3 and then 2 nodes, the
                    // sizes 3 and 5 differ, so bSort becomes true.
                    int nSize = Integer.MAX_VALUE;
                    for( int itKey=0; itKey<vecKey.size(); itKey++) {
                        // getNode appends to vecNode rather than replacing it, and a false return
                        // is error 7.
                        if( !vecKey.get(itKey).getNode( context, strValue, vecNode)) {
                            throw new XPathException( (short) 7);
                        }
                        if( nSize == Integer.MAX_VALUE) {
                            nSize = vecNode.size();
                        }
                        else if( vecNode.size() != nSize) {
                            bSort = true;
                        }
                    }
                }
            }
            else {
                ValueString pvs = value.string();
                try {
                    String strValue = pvs.value();
                    int nSize = Integer.MAX_VALUE;
                    for( int itKey=0; itKey<vecKey.size(); itKey++) {
                        if( !vecKey.get(itKey).getNode( context, strValue, vecNode)) {
                            throw new XPathException( (short) 7);
                        }
                        if( nSize == Integer.MAX_VALUE) {
                            nSize = vecNode.size();
                        }
                        else if( vecNode.size() != nSize) {
                            bSort = true;
                        }
                    }
                }
                finally {
                    pvs.release();
                }
            }
            if( bSort) {
                // After sorting with NodePositionComp, the backward loop drops any node that is
                // the same object as the one before it. Walking from the end keeps the indexes
                // still to visit valid after each remove.
                Collections.sort( vecNode, new NodePositionComp());
                for( int i=vecNode.size()-1; i>0; i--) {
                    if( vecNode.get(i) == vecNode.get(i-1)) {
                        vecNode.remove(i);
                    }
                }
            }
            return getValueCache().getValueNodeSet( vecNode);
        }
        finally {
            // The key-name string is released on every exit, including the error paths above.
            vs.release();
        }
    }

    public void destroy() {
    }
    
    public int getMaxArgSize() {
        return 2;
    }
    
    /**
     * The key name is declared with type 5 and the value argument with type 0.
     */
    public short getArgType(int n) {
        return n == 0 ? (short) 5 : (short) 0;
    }
    
    public boolean isContextPositionRelated() {
        return false;
    }

    private ProcessContext _context;
}

/*
 * Produces an identifier string for a node. With no argument it uses the context node, and with a
 * node-set argument it uses that set's first node. The id is a fixed prefix followed by the node
 * id from the DOM implementation.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.DefaultFunction;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

import org.w3c.dom.Node;

class FunctionGenerateId extends DefaultFunction {
    public FunctionGenerateId() {
    }

    public Value invoke( Context context, ArrayList<Value> vecArgs) throws XPathException {
        if( vecArgs.size() > 1) {
            throw new XPathException( (short) 5);
        }
        Node node = null;
        if( vecArgs.size() == 0) {
            node = context.getNode();
        }
        else {
            // An argument of any type other than 1, the node-set type cast below, raises error 6.
            if( vecArgs.get(0).type() != 1) {
                throw new XPathException( (short) 6);
            }
            ArrayList<Node> pvec = ((ValueNodeSet)vecArgs.get(0)).nodeset();
            // An empty node-set leaves node null, so the result is the empty string rather than an
            // error.
            if( !pvec.isEmpty()) {
                node = pvec.get(0);
            }
        }
        String strId = "";
        if( node != null) {
            // The node must be a NodeImpl. A node whose id is 42, for example, gives 'ixslt42'.
            strId = "ixslt" + ((NodeImpl)node).getNodeId();
        }
        return getValueCache().getValueString( strId);
    }

    public void destroy() {
    }
    
    public short getResultType() {
        return 5;
    }
    
    public int getMaxArgSize() {
        return 1;
    }
    
    public short getArgType(int n) {
        return 2;
    }
    
    public boolean isContextPositionRelated() {
        return false;
    }
}

/*
 * Evaluates XPath expressions against DOM nodes with the ipex XPath engine, with one public method
 * for each result kind. Each evaluating method takes the same steps: cast the context to NodeImpl,
 * choose a namespace provider, compile the string with a new Creator, build a Context on the node,
 * then evaluate and convert the result. Every Value obtained is released in a finally block, and
 * XPathException is rethrown as ProcessorException. A context node that is not a NodeImpl fails
 * the cast with ClassCastException.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.VectorNodeList;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Creator;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueBoolean;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.VariableBindingProvider;
import com.pelvonia.ipex.xpath.XPathException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtilIPEX extends XPathUtil {

    public NodeList selectNodes(Node context, String expr) throws ProcessorException {
        try {
            NodeImpl node = (NodeImpl)context;
            VariableBindingProvider vbp = getIPEXVariableBindingProvider();
            NamespaceProvider np = getNamespaceProvider();
            // With no configured provider, prefixes resolve through the context node itself, which
            // must therefore also implement NamespaceProvider.
            if (np == null)
                np = (NamespaceProvider)node;

            Creator creator = new Creator();
            Expr expr2 = creator.createExpr(expr, vbp, np, null);
            Context c = new Context(node, 1, 0, node, np, vbp, null, null, node);

            Value value = expr2.value(c, (short)2);
            try {
                // A result whose type code is not 1, the only code cast to ValueNodeSet here,
                // gives null rather than an empty list.
                if (value == null || value.type() != 1)
                    return null;
                return new VectorNodeList(((ValueNodeSet)value).nodeset());
            }
            finally {
                if (value != null)
                    value.release();
            }
        }
        catch (XPathException e) {
            throw new ProcessorException(e);
        }
    }

    public Node selectSingleNode(Node context, String expr) throws ProcessorException {
        try {
            NodeImpl node = (NodeImpl)context;
            VariableBindingProvider vbp = getIPEXVariableBindingProvider();
            NamespaceProvider np = getNamespaceProvider();
            if (np == null)
                np = (NamespaceProvider)node;

            Creator creator = new Creator();
            Expr expr2 = creator.createExpr(expr, vbp, np, null);
            Context c = new Context(node, 1, 0, node, np, vbp, null, null, node);

            Value value = expr2.value(c, (short)1);
            try {
                if (value == null || value.type() != 1)
                    return null;
                ValueNodeSet nodeSet = (ValueNodeSet)value;
                // An empty node set gives null.
                if (nodeSet.empty())
                    return null;
                // Sorted first, so the node returned is the first in the set's sorted order, not
                // whatever order evaluation left.
                nodeSet.sort();
                return nodeSet.nodeset().get(0);
            }
            finally {
                if (value != null)
                    value.release();
            }
        }
        catch (XPathException e) {
            throw new ProcessorException(e);
        }
    }

    public boolean nodeTest(Node context, String expr) throws ProcessorException {
        try {
            NodeImpl node = (NodeImpl)context;
            VariableBindingProvider vbp = getIPEXVariableBindingProvider();
            NamespaceProvider np = getNamespaceProvider();
            if (np == null)
                np = (NamespaceProvider)node;

            Creator creator = new Creator();
            Expr expr2 = creator.createExpr(expr, vbp, np, null);
            Context c = new Context(node, 1, 0, node, np, vbp, null, null, node);

            Value value = expr2.value(c, (short)0);
            try {
                if (value == null)
                    return false;
                // The conversion makes a second Value that is released here; the original is
                // released in the finally block.
                ValueBoolean vb = value.bool();
                boolean ret = vb.value();
                vb.release();
                return ret;
            }
            finally {
                if (value != null)
                    value.release();
            }
        }
        catch (XPathException e) {
            throw new ProcessorException(e);
        }
    }

    public String evalString(Node context, String expr) throws ProcessorException {
        try {
            NodeImpl node = (NodeImpl)context;
            VariableBindingProvider vbp = getIPEXVariableBindingProvider();
            NamespaceProvider np = getNamespaceProvider();
            if (np == null)
                np = (NamespaceProvider)node;

            Creator creator = new Creator();
            Expr expr2 = creator.createExpr(expr, vbp, np, null);
            Context c = new Context(node, 1, 0, node, np, vbp, null, null, node);

            Value value = expr2.value(c, (short)5);
            try {
                // A null result gives a null string, not an empty one.
                if (value == null)
                    return null;
                ValueString vs = value.string();
                String ret = vs.value();
                vs.release();
                return ret;
            }
            finally {
                if (value != null)
                    value.release();
            }
        }
        catch (XPathException e) {
            throw new ProcessorException(e);
        }
    }

    public double evalNumber(Node context, String expr) throws ProcessorException {
        try {
            NodeImpl node = (NodeImpl)context;
            VariableBindingProvider vbp = getIPEXVariableBindingProvider();
            NamespaceProvider np = getNamespaceProvider();
            if (np == null)
                np = (NamespaceProvider)node;

            Creator creator = new Creator();
            Expr expr2 = creator.createExpr(expr, vbp, np, null);
            Context c = new Context(node, 1, 0, node, np, vbp, null, null, node);

            Value value = expr2.value(c, (short)4);
            try {
                // A null result gives NaN, the same value a failed number conversion would give.
                if (value == null)
                    return Double.NaN;
                ValueNumber vn = value.number();
                double ret = vn.value();
                vn.release();
                return ret;
            }
            finally {
                if (value != null)
                    value.release();
            }
        }
        catch (XPathException e) {
            throw new ProcessorException(e);
        }
    }

    /**
     * Only compiles the expression: a syntax error becomes a ProcessorException, so this method
     * returns true or throws and never returns false. With no context node, the dummy provider
     * stands in when none is configured.
     */
    public boolean isValidXPath(String expr) throws ProcessorException {
        try {
            VariableBindingProvider vbp = getIPEXVariableBindingProvider();
            NamespaceProvider np = getNamespaceProvider();
            if (np == null)
                np = (NamespaceProvider)new NamespaceProviderDummy();

            Creator creator = new Creator();
            creator.createExpr(expr, vbp, np, null);
            return true;
        }
        catch (XPathException e) {
            throw new ProcessorException(e);
        }
    }

    private VariableBindingProvider getIPEXVariableBindingProvider() {
        VariableProvider vbp = getVariableProvider();
        if (vbp == null)
            return null;
        // 変数プロバイダの有無にかかわらずnullを返す
        return null;
    }
}

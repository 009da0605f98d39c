/*
 * Implements the document() lookup. A string argument is resolved against a base URI into an
 * absolute URL, and the document that the root processor context supplies for it comes back as a
 * one-node node-set. A node-set argument runs that string path once per node through a recursive
 * invoke and merges the results. Temporary values from the value cache are released in finally
 * blocks, and only the returned node-set passes to the caller.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.BaseURIProvider;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.DefaultFunction;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class FunctionDocument extends DefaultFunction {
    /**
     * Keeps the processing context so that documents can be fetched through its root context.
     */
    public FunctionDocument( ProcessContext context) {
        _context = context;
    }

    /**
     * Accepts one or two arguments. A second argument must be of type 1, the node-set kind that
     * the code casts to ValueNodeSet, and it supplies the base URI.
     */
    public Value invoke( Context context, ArrayList<Value> vecArgs) throws XPathException {
        if( vecArgs.size() != 1 && vecArgs.size() != 2) {
            throw new XPathException( (short) 5);
        }
        if( vecArgs.size() == 2 && vecArgs.get(1).type() != 1) {
            throw new XPathException( (short) 6);
        }
        if( vecArgs.get(0).type() == 1) {
            // Node-set argument: load the document named by each node's string value and merge the results
            ValueNodeSet pvns = getValueCache().getValueNodeSet();
            try {
                ArrayList<Node> pvec = ((ValueNodeSet)vecArgs.get(0)).nodeset();
                for( int it=0; it<pvec.size(); it++) {
                    // Each node is wrapped in its own one-node set, and its string value becomes
                    // the URI. When no second argument was given, the node itself becomes the
                    // base-URI argument, so relative URIs resolve against the node that held them.
                    ValueNodeSet pArg1 = getValueCache().getValueNodeSet( pvec.get(it));
                    ValueString pArg0 = pArg1.string();
                    Value value = null;
                    try {
                        ArrayList<Value> vecArgsCall = new ArrayList<Value>();
                        vecArgsCall.add( pArg0);
                        if( vecArgs.size() == 1) {
                            vecArgsCall.add( pArg1);
                        }
                        else {
                            vecArgsCall.add( vecArgs.get( 1));
                        }
                        // The recursive call always takes the string branch, because pArg0 is a
                        // string, and it returns a node-set that is merged into the result. If it
                        // throws, the finally block still releases the per-node values.
                        value = invoke( context, vecArgsCall);
                        pvns.merge( (ValueNodeSet)value);
                    }
                    finally {
                        pArg1.release();
                        pArg0.release();
                        if( value != null) {
                            value.release();
                        }
                    }
                }
                Value valueRet = pvns;
                // Clearing the local hands ownership to the caller, so the outer finally does not
                // release the returned set. On an exception, the partly built set is released
                // instead.
                pvns = null;
                return valueRet;
            }
            finally {
                if( pvns != null) {
                    pvns.release();
                }
            }
        }
        else {
            // The base URI comes from the evaluation context unless the second argument holds at
            // least one node. In that case its first node, cast to BaseURIProvider, is used, and
            // an empty node-set leaves the context's base in place.
            BaseURIProvider baseURIProvider = context.getBaseURIProvider();
            if( vecArgs.size() == 2) {
                ArrayList<Node> pvec = ((ValueNodeSet)vecArgs.get(1)).nodeset();
                if( !pvec.isEmpty()) {
                    baseURIProvider = (BaseURIProvider)pvec.get(0);
                }
            }
            ValueString pvs = vecArgs.get(0).string();
            String strUrl = null;
            try {
                String strBaseURI = baseURIProvider.getBaseURI() == null ? "" : baseURIProvider.getBaseURI();
                URL url = null;
                // An empty URI string names the base itself, and a null base counts as empty.
                // Otherwise the string is resolved against the base: 'b.xml' against
                // 'file:/x/a.xsl' gives 'file:/x/b.xml'.
                if( pvs.value().length() == 0) {
                    url = new URI(strBaseURI).toURL();
                }
                else  {
                    URI uriBase = new URI(strBaseURI);
                    url = uriBase.resolve( pvs.value()).toURL();
                }
                strUrl = url.toString();
            }
            catch( MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
                throw new XPathException( (short) 7);
            }
            finally {
                pvs.release();
            }
            ProcessorContext pc = _context.getRootContext();
            // The root processor context supplies the document, and a null result is treated as a
            // load failure with the same error 7.
            Document doc = pc.getDocument( strUrl);
            if( doc == null) {
                throw new XPathException( (short) 7);
            }
            return getValueCache().getValueNodeSet( doc);
        }
    }

    public void destroy() {
    }

    public int getMaxArgSize() {
        return 2;
    }

    public short getArgType(int n) {
        return n == 0 ? (short) 0 : (short) 2;
    }

    public boolean isContextPositionRelated() {
        return false;
    }

    private ProcessContext _context;
}

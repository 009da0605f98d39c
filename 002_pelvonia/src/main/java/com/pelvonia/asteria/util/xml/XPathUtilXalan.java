/*
 * Evaluates XPath expressions with the Apache Xalan XPath API. Each public method compiles and
 * runs through eval and converts the XObject it returns; compile and runtime failures, including
 * runtime exceptions, are rethrown as ProcessorException. Prefixes resolve through the configured
 * NamespaceProvider, or else from the context node's in-scope namespaces. setVariableProvider
 * stores the provider's names in _vec, whose order gives each variable its index, and
 * VariableStackEx reads the current value for that index each time an expression runs.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.VariableStack;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XBoolean;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtilXalan extends XPathUtil {
    /**
     * Null until a provider is set; eval and VariableStackEx must see the same order.
     */
    private Vector<QName> _vec = null;

    public NodeList selectNodes(Node context, String expr) throws ProcessorException {
        XObject list = eval(context, expr);
        try {
            return list.nodelist();
        }
        catch (TransformerException e) {
            throw new ProcessorException(e);
        }
    }

    public Node selectSingleNode(Node context, String expr) throws ProcessorException {
        XObject list = eval(context, expr);
        try {
            // The DOM NodeIterator gives null when the set is empty, so an empty result gives
            // null.
            return list.nodeset().nextNode();
        }
        catch (TransformerException e) {
            throw new ProcessorException(e);
        }
    }

    public boolean nodeTest(Node context, String expr) throws ProcessorException {
        try {
            XObject ret = eval(context, expr);
            return ret.bool();
        }
        catch (TransformerException e) {
            throw new ProcessorException(e);
        }
    }

    public String evalString(Node context, String expr) throws ProcessorException {
        // No try block, because str() declares no TransformerException.
        XObject ret = eval(context, expr);
        return ret.str();
    }

    public double evalNumber(Node context, String expr) throws ProcessorException {
        try {
            XObject ret = eval(context, expr);
            return ret.num();
        }
        catch (TransformerException e) {
            throw new ProcessorException(e);
        }
    }

    public boolean isValidXPath(String expr) throws ProcessorException {
        try {
            NamespaceProvider np = getNamespaceProvider();
            if (np == null)
                np = (NamespaceProvider)new NamespaceProviderDummy();

            new XPath(expr, null, new PrefixResolverByNamespaceProvider(np), 0, null);
            return true;
        }
        catch (TransformerException e) {
            throw new ProcessorException(e);
        }
        catch (RuntimeException e) {
            throw new ProcessorException(e);
        }
    }

    public void setVariableProvider(VariableProvider vbp) {
        super.setVariableProvider(vbp);
        // The names are taken once, when the provider is set; names added to the provider later
        // get no index until this is called again.
        _vec = vbp == null ? null : new Vector<QName>(vbp.keySet());
    }

    private XObject eval(Node context, String expr) throws ProcessorException {
        try {
            PrefixResolver prefixResolver = getPrefixResolver(context);

            XPath xpath = new XPath(expr, null, prefixResolver, 0, null);
            XPathContext xpathContext = new XPathContext();
            if (_vec != null) {
                // Gives the names to the compiled expression so that its variable references
                // resolve to positions in _vec; the custom stack then serves those positions.
                xpath.fixupVariables(_vec, _vec.size());
                xpathContext.setVarStack(new VariableStackEx());
            }

            return xpath.execute(xpathContext, context, prefixResolver);
        }
        catch (TransformerException e) {
            throw new ProcessorException(e);
        }
        catch (RuntimeException e) {
            throw new ProcessorException(e);
        }
    }

    private PrefixResolver getPrefixResolver(Node namespaceNode) {
        NamespaceProvider np = getNamespaceProvider();
        if (np != null)
            return new PrefixResolverByNamespaceProvider(np);

        // A Document node holds no namespace declarations of its own, so its document element is
        // used.
        if (namespaceNode.getNodeType() == Node.DOCUMENT_NODE)
            return new PrefixResolverDefault(((Document)namespaceNode).getDocumentElement());
        else
            return new PrefixResolverDefault(namespaceNode);
    }

    private class VariableStackEx extends VariableStack {

        /**
         * The destructive flag is ignored; each call reads the provider again.
         */
        public XObject getGlobalVariable(XPathContext xctxt, int index, boolean destructiveOK) throws TransformerException {
            return getGlobalVariable(xctxt, index);
        }

        public XObject getGlobalVariable(XPathContext xctxt, int index) throws TransformerException {
            QName qname = _vec.get(index);
            Value v = getVariableProvider().getValue(qname);
            // A variable with no value reads as an empty string.
            if (v == null)
                return new XString("");
            // 値の型インデックスに応じてXPathの型へ変換する
            switch (v.getType().getIndex()) {
                case 1:
                    return new XBoolean(v.booleanValue());
                case 2:
                case 3:
                case 4:
                    return new XNumber(v.doubleValue());
                case 5:
                case 6:
                case 7:
                    return new XString(v.strValue());
                default:
                    throw new IllegalStateException();
            }
        }
    }
}

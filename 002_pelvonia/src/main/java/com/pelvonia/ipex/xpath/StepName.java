/*
 * Implements a name-test step. Each constructor turns a qualified name into a namespace URI and a
 * local name using the NamespaceProvider, or marks a bare "*" as a full wildcard. match reads the
 * context node's namespace URI and local name for elements, for non-namespace attributes and for
 * namespace nodes, then compares them with the stored test. getPriority and getMatchName expose
 * the same test for ranking and lookup.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.util.NameCharacter;

import org.w3c.dom.Node;

class StepName extends Step
{
    public StepName(NamespaceProvider npp, String strPrefix, String strLocalName) throws XPathException
    {
        // A local name of "*" leaves _strLocalName null, which match reads as "any local name
        // within the namespace". For example, prefix "a" with local "*" builds "a:*".
        if (!strLocalName.equals("*"))
            _strLocalName = strLocalName;

        // Create qualified name
        StringBuilder strQName = new StringBuilder(strPrefix);
        // The colon is added only when there is a prefix, so an empty prefix yields the bare local
        // name.
        if (strPrefix.length() != 0)
            strQName.append(':');
        strQName.append(strLocalName);
        Name name = new Name();

        // Expand qualified name
        if (!npp.expandQName(strQName.substring(0), name, false))
        {
            // Thrown with code 3 when the provider cannot expand the qualified name.
            XPathException e = new XPathException((short) 3);
            throw e;
        }
        
        // Without a namespace the URI stays null, and match then pairs it with nodes that also
        // have a null URI.
        if (name.first != null)
            _strNamespaceURI = (String)name.first;
    }

    public StepName(NamespaceProvider npp, String strQName) throws XPathException
    {
        if (strQName.equals("*")) {
            _bWildcard = true;
        } else {
            Name pairQName = new Name(null, "");
            // The QName syntax is checked before expansion, so a malformed name fails without
            // asking the provider.
            if (!NameCharacter.validQName(strQName) || !npp.expandQName(strQName,pairQName,false) ) {
                XPathException e = new XPathException((short) 3);
                throw e;
            }

            if (pairQName.first != null)
                _strNamespaceURI = (String)pairQName.first;

            // The local name comes from the expanded result, not from splitting the input string.
            _strLocalName = (String)pairQName.second;
        }
    }

    public boolean match(Context context) throws XPathException
    {
        String strNamespaceURI = null;
        String strLocalName = null;

        Node node = context.getNode();
        short type = node.getNodeType();

        // Each branch picks the node's URI and local name. Namespace attributes are excluded from
        // the attribute branch. A namespace node supplies its prefix as the local name and has no
        // URI.
        if (type==Node.ELEMENT_NODE) {
            strNamespaceURI = ((ElementImpl)node).getNamespaceURIBuffer();
            strLocalName = ((ElementImpl)node).getLocalNameBuffer();
        } else if (type==Node.ATTRIBUTE_NODE && !((AttrImpl)node).isNamespace()) {
            strNamespaceURI = ((AttrImpl)node).getNamespaceURIBuffer();
            strLocalName = ((AttrImpl)node).getLocalNameBuffer();
        } else if (type==10007) {
            // namespace node
            strLocalName = ((Namespace)node).getPrefixBuffer();
        } else {
            return false;
        }

        // The wildcard is tested only after the type filter, so "*" still rejects text, comments
        // and other node types.
        if (_bWildcard)
            return true;

        if (_strLocalName == null)
            return   (strNamespaceURI != null ) && _strNamespaceURI.equals(strNamespaceURI);

        // The == test covers the case where both URIs are null; otherwise both must be non-null
        // and equal.
        return _strLocalName.equals(strLocalName)
            && (
                // consider node as reference
                _strNamespaceURI == strNamespaceURI || 
                //consider node as value
                ((_strNamespaceURI != null) && (strNamespaceURI != null) && _strNamespaceURI.equals(strNamespaceURI))
                );
    }

    public short getResultType(Context cTxt) { return Value.NODESET; }

    public double getPriority()
    {
        // "*" gives -0.5, "a:*" gives -0.25 and "a:b" gives 0.
        return _bWildcard ? -0.5 : ( _strLocalName==null ? -0.25 : 0 );
    }

    public short getMatchNodeType()
    {
        return Node.ELEMENT_NODE;
    }

    public Name getMatchName() 
    {
        return new Name(_strNamespaceURI, _strLocalName);
    }

    private String _strNamespaceURI = null;
    private String _strLocalName = null;
    private boolean _bWildcard = false;
}

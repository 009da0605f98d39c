/*
 * Abstract base for this package's DOM nodes. It stores each node's parent, owner document,
 * position among its siblings, source line, a caller-supplied object and a process-wide unique id,
 * and gives childless defaults for the tree methods. Sibling navigation goes through the parent's
 * getChild and getChildCount together with the index set by setIndex, so a parent must keep each
 * child's index equal to its position. Namespace lookups climb the parent chain to the owner
 * document, while fitNamespaceReference pushes and pops entries on an in-scope list held by that
 * document. XPath calls compile the expression with Creator and evaluate it against a Context
 * rooted at this node. XSLT calls compile an element into a Processor with DOMCreator and send its
 * output to a DOM or stream result handler.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.OutputStream;
import com.pelvonia.ipex.stream.OutputStreamByString;
import com.pelvonia.ipex.xpath.BaseURIProvider;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Creator;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.NormalizeInfoProvider;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.VariableBindingProvider;
import com.pelvonia.ipex.xpath.XPathException;
import com.pelvonia.ipex.xslt.DOMCreator;
import com.pelvonia.ipex.xslt.DOMResultHandler;
import com.pelvonia.ipex.xslt.InstructionExtensionElementProvider;
import com.pelvonia.ipex.xslt.MessageListener;
import com.pelvonia.ipex.xslt.Processor;
import com.pelvonia.ipex.xslt.StreamResultHandler;
import com.pelvonia.ipex.xslt.ValueComparatorProvider;
import com.pelvonia.ipex.xslt.XSLTException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

public abstract class NodeImpl implements org.w3c.dom.Node, NamespaceProvider, BaseURIProvider
{
    /** @see {@link org.w3c.dom.Node} */
    public final static short ELEMENT_NODE                = (short)1;

    /** @see {@link org.w3c.dom.Node} */
    public final static short ATTRIBUTE_NODE              = (short)2;

    /** @see {@link org.w3c.dom.Node} */
    public final static short TEXT_NODE                   = (short)3;

    /** @see {@link org.w3c.dom.Node} */
    public final static short CDATA_SECTION_NODE          = (short)4;

    /** @see {@link org.w3c.dom.Node} */
    public final static short ENTITY_REFERENCE_NODE       = (short)5;

    /** @see {@link org.w3c.dom.Node} */
    public final static short ENTITY_NODE                 = (short)6;

    /** @see {@link org.w3c.dom.Node} */
    public final static short PROCESSING_INSTRUCTION_NODE = (short)7;

    /** @see {@link org.w3c.dom.Node} */
    public final static short COMMENT_NODE                = (short)8;

    /** @see {@link org.w3c.dom.Node} */
    public final static short DOCUMENT_NODE               = (short)9;

    /** @see {@link org.w3c.dom.Node} */
    public final static short DOCUMENT_TYPE_NODE          = (short)10;

    /** @see {@link org.w3c.dom.Node} */
    public final static short DOCUMENT_FRAGMENT_NODE      = (short)11;

    /** @see {@link org.w3c.dom.Node} */
    public final static short NOTATION_NODE               = (short)12;

    /**
     * Codes from 10000 up lie outside the standard DOM range of 1 to 12 and mark node kinds
     * internal to this library; ALL_NODE is the value the static type() returns.
     */
    public final static short ALL_NODE                  = (short)10000;

    public final static short ELEMENT_DEFINITION_NODE   = (short)10001;

    public final static short PCDATA_TOKEN_NODE         = (short)10004;

    public final static short ELEMENT_TOKEN_NODE        = (short)10005;

    public final static short MODELGROUP_NODE           = (short)10006;

    public final static short ATTRIBUTE_DEFINITION_NODE = (short)10002;

    public final static short CHARACTER_REFERENCE_NODE  = (short)10003;

    /** Internal used for namespace node (attribute by another name). */
    public final static short NAMESPACE_NODE = (short)10007;

    /**
     * Space modes returned by getSpaceType. NONE_SPACE means the node sets no mode and inherits
     * one, PRESERVE_SPACE turns whitespace preservation on and DEFAULT_SPACE turns it off; both
     * normalizeXPath overloads read them.
     */
    static public short NONE_SPACE = 0;

    static public short PRESERVE_SPACE = 1;

    static public short DEFAULT_SPACE = 2;


    /** XML namespace. */
    public final static String XML_NAMESPACE =
            "http://www.w3.org/XML/1998/namespace";

    /** XMLNS namespace. */
    public final static String XMLNS_NAMESPACE =
            "http://www.w3.org/2000/xmlns/";

    /** iPEX extension namespace. */
    public final static String IPEX_NAMESPACE =
            "http://www.pelvonia.com/ipex";


    //
    // Public methods
    //

    protected NodeImpl(Document doc)
    {
        // The cast requires doc to be a DocumentImpl or null; any other Document implementation
        // throws ClassCastException.
        _doc = (DocumentImpl)doc;
        _parent = null;
        // Integer.MAX_VALUE marks a node that has not yet been placed under a parent; sibling
        // lookups only use the index while _parent is set.
        _index = Integer.MAX_VALUE;
        _objParam = null;
        _nLine = 0;

        // Ids are taken under the class lock so that nodes built on different threads never
        // receive the same number.
        synchronized (NodeImpl.class) {
            // Once the long counter reaches Long.MAX_VALUE it stops moving and counting continues
            // in a BigInteger seeded from it. For example, the node created at that point gets
            // _iNodeId = Long.MAX_VALUE and a _biNodeId of the same value. The next node gets a
            // _biNodeId one higher, while its _iNodeId still reads Long.MAX_VALUE.
            if (_iTotalNodeCount >= Long.MAX_VALUE) {
                if (_biTotalNodeCount == null)
                    _biTotalNodeCount = BigInteger.valueOf(_iTotalNodeCount);

                _iNodeId = _iTotalNodeCount;
                // add(ZERO) gives this node the current big count, and the next line replaces the
                // shared counter with a new BigInteger holding the following value.
                _biNodeId = _biTotalNodeCount.add(BigInteger.ZERO);
                _biTotalNodeCount = _biTotalNodeCount.add(BigInteger.ONE);
            } else {
                _iNodeId = _iTotalNodeCount;
                _iTotalNodeCount++;
            }
        }
    }

    public abstract String getNodeName();

    @Override
    public abstract String getNodeValue() throws DOMException;

    public void setNodeValue(String nodeValue) throws DOMException
    {
    }

    public abstract short getNodeType();

    public Node getParentNode()
    {
        return _parent;
    }

    public NodeList getChildNodes()
    {
        // A new list object is built around this node on every call.
        return new ChildNodeList(this);
    }


    public Node getFirstChild()
    {
        return null;
    }


    public Node getLastChild()
    {
        return null;
    }


    /**
     * The position comes from the index the parent stored through setIndex. A detached node, or
     * the child at index 0, has no previous sibling.
     */
    public Node getPreviousSibling()
    {
        return ( _parent != null && getIndex() > 0 ) ?
                _parent.getChild(getIndex() - 1) : null;
    }


    public Node getNextSibling()
    {
        // For the last child the index equals getChildCount() - 1, so null is returned; for
        // example, index 2 among 3 children gives null.
        return ( _parent != null && getIndex() < _parent.getChildCount() - 1 ) ?
                _parent.getChild(getIndex() + 1) : null;
    }


    public NamedNodeMap getAttributes()
    {
        return null;
    }


    public Document getOwnerDocument()
    {
        return _doc;
    }

    public Node insertBefore(Node newChild, Node refChild)
            throws DOMException
    {
        return insertBefore(newChild, refChild, true);
    }

    /**
     * The base version rejects every insert with HIERARCHY_REQUEST_ERR, so appendChild fails the
     * same way on such a node; bValidate is not consulted here.
     */
    public Node insertBefore(Node newChild, Node refChild, boolean bValidate)
            throws DOMException
    {
        // This node cannot have children.
        DOMException eException = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
        throw eException;
    }

    /**
     * No child can match oldChild here, so replacing or removing reports NOT_FOUND_ERR.
     */
    public Node replaceChild(Node newChild, Node oldChild)
            throws DOMException
    {
        // This node does not have children.
        DOMException eException = new DOMException(DOMException.NOT_FOUND_ERR, "");
        throw eException;
    }

    public Node removeChild(Node oldChild)
            throws DOMException
    {
        // This node does not have children.
        DOMException eException = new DOMException(DOMException.NOT_FOUND_ERR, "");
        throw eException;
    }

    public Node appendChild(Node newChild)
            throws DOMException
    {
        return appendChild(newChild, true);
    }

    public Node appendChild(Node newChild, boolean bValidate)
            throws DOMException
    {
        // An append is an insert with a null reference child, so overriding insertBefore alone
        // changes both calls.
        return insertBefore(newChild, null, bValidate);
    }


    public boolean hasChildNodes()
    {
        return false;
    }


    public Node cloneNode(boolean deep)
    {
        // Passing a null document leaves the choice of target document to the two-argument form.
        return cloneNode(deep, null);
    }

    public abstract Node cloneNode(boolean deep, Document doc);

    public void normalize()
    {
        // textPrev holds the first text node of the current run of adjacent text; later text and
        // character references in the run are folded into it.
        TextImpl textPrev = null;

        for (NodeImpl nodeCurrent = (NodeImpl)getFirstChild(), nodeNext; nodeCurrent != null;)
        {
            boolean bRemove = false;

            if (nodeCurrent.getNodeType() == TEXT_NODE) {
                // An empty text node is dropped even when no run is open.
                if (nodeCurrent.getNodeValue().length() == 0) {
                    // Remove if text content is empty.
                    bRemove = true;
                } else if (textPrev != null) {
                    // Non-first adjacent text content merges into first text content.
                    textPrev.appendData(nodeCurrent.getNodeValue());
                    bRemove = true;
                } else {
                    textPrev = (TextImpl)nodeCurrent;
                }
            } else if (nodeCurrent.getNodeType() == CHARACTER_REFERENCE_NODE) {
                // Treated as text node.
                if (textPrev != null) {
                    textPrev.appendData(nodeCurrent.getNodeValue());
                    bRemove = true;
                } else {
                    // A character reference that opens a run is replaced by a new text node
                    // holding its value, inserted in front of it, so later text in the same run
                    // merges into that new node.
                    textPrev = (TextImpl)getOwnerDocument().
                            createTextNode(nodeCurrent.getNodeValue());
                    insertBefore(textPrev, nodeCurrent);
                    bRemove = true;
                }
            } else {
                // Reset previous text content.
                textPrev = null;
            }

            // For example, the children text "a", an empty text node and a character reference
            // with value "b" end up as a single text node "ab".
            if (bRemove) {
                // The next sibling is read before removal because it is derived from the node's
                // parent and index, and removal changes both.
                nodeNext = (NodeImpl)nodeCurrent.getNextSibling();

                removeChild(nodeCurrent);

                nodeCurrent = nodeNext;

            } else {
                nodeCurrent = (NodeImpl)nodeCurrent.getNextSibling();
            }
        }

        // Normalize attribute node.
        if (getNodeType() == ELEMENT_NODE)
        {
            // Attribute nodes are normalized as well, which can merge their own text children.
            ElementImpl elem = (ElementImpl)this;

            for (int n = 0; n < elem.getAttributeCount(); n++)
                elem.getAttributeNode(n).normalize();
        }

        // Normalize child nodes.
        for (NodeImpl nodeCurrent = (NodeImpl)getFirstChild();
             nodeCurrent != null;
             nodeCurrent = (NodeImpl)nodeCurrent.getNextSibling())
        {
            // The merge pass over this node's children is finished before each remaining child is
            // normalized recursively.
            nodeCurrent.normalize();
        }
    }


    public boolean isSupported(String feature, String version)
    {
        // Feature checks are delegated to the owner document's implementation; supports() does
        // exactly the same.
        return getOwnerDocument().getImplementation().hasFeature(feature, version);
    }

    /** @see {@link Node.isSupported()} */
    public boolean supports(String feature, String version)
    {
        return getOwnerDocument().getImplementation().hasFeature(feature, version);
    }

    public String getNamespaceURI()
    {
        return null;
    }


    public String getPrefix()
    {
        return null;
    }


    public void setPrefix(String prefix) throws DOMException
    {
        // Do nothing.
    }


    public String getLocalName()
    {
        // The base local name is the full node name.
        return getNodeName();
    }


    public boolean hasAttributes()
    {
        return false;
    }

    /** Return child node specified(index) */
    public Node getChild(int nIndex)
    {
        return null;
    }


    public int getChildCount()
    {
        return 0;
    }


    public Node getChild(int nIndex, short type)
    {
        return null;
    }


    public Node getChild(int nIndex, String strName) throws DOMException
    {
        return null;
    }

    /** @see {@link org.w3c.dom.Element.getElementsByTagNameNS()} */
    public Node getChildNS(int nIndex, String strNamespaceURI, String strLocalName) throws DOMException
    {
        return null;
    }

    public boolean isNamespaceURI(String strNamespaceURI)
    {
        // A null URI matches only a node that has no namespace; for example, isNamespaceURI(null)
        // is true when getNamespaceURI() returns null.
        return ( getNamespaceURI() != null ) ?
                getNamespaceURI().equals(strNamespaceURI) :strNamespaceURI == null;
    }

    public boolean isLocalName(String strLocalName)
    {
        // equals is called on strLocalName, so a null argument throws NullPointerException rather
        // than returning false.
        return strLocalName.equals(getLocalName());
    }

    public void setOwnerDocument(Document doc) throws DOMException
    {
        // When the document is already the owner, the method returns without walking the subtree.
        if (doc == getOwnerDocument())
            return;

        // Only a parentless node, or one whose parent already belongs to doc, may change owner;
        // otherwise WRONG_DOCUMENT_ERR is thrown and nothing changes.
        if (getParentNode() != null && getParentNode().getOwnerDocument() != doc) {
            // This node belongs to foreign document.
            DOMException eException = new DOMException(DOMException.WRONG_DOCUMENT_ERR, "");
            throw eException;
        }

        _doc = (DocumentImpl)doc;

        // Children are moved one at a time. Each child's parent now belongs to doc, so the check
        // above passes for them.
        for (NodeImpl child = (NodeImpl)getFirstChild();
             child != null;
             child = (NodeImpl)child.getNextSibling())
            child.setOwnerDocument(doc);
    }

    public int getLevel()
    {
        // Counts ancestors. A node with no parent is level 0, and a child of an element that sits
        // directly under a document is level 2.
        int n = 0;

        for (NodeImpl node  = (NodeImpl)getParentNode();
             node != null;
             node = (NodeImpl)node.getParentNode(), n++);
        return n;
    }

    public int getLine()
    {
        return _nLine;
    }

    public Object getParam()
    {
        return _objParam;
    }

    /**
     * Stores any caller object and returns the one it replaces, which is null on first use.
     */
    public Object setParam(Object objParam)
    {
        Object objOld = _objParam;
        _objParam = objParam;
        return objOld;
    }

    public boolean checkEntityReference()
    {
        return checkEntityReference(false);
    }

    public boolean checkEntityReference(boolean bInternal)
    {
        // Stops at the first descendant that reports false; a node with no children returns true.
        for (NodeImpl child = (NodeImpl)getFirstChild();
             child != null;
             child = (NodeImpl)child.getNextSibling())
        {
            // Descendants.
            if (!child.checkEntityReference())
                return false;
        }

        return true;
    }

    public boolean validate(boolean bDeep, DOMErrorHandler pDOMErrorHandler)
    {
        // Validation starts with no id map and no IDREF list; the base validateInternal accepts
        // every node.
        return validateInternal(bDeep, pDOMErrorHandler, null, null);
    }

    public boolean write(OutputStream stream)
    {
        // Serializes this node and its subtree through XMLWriter and returns the writer's success
        // flag.
        XMLWriter writer = new XMLWriter(stream, "", true);

        return writer.write(this, true);
    }

    /**
     * @see {@link NamespaceProvider.getInscopeNamespaceByPrefix}
     */
    public Namespace getInscopeNamespaceByPrefix(String strPrefix)
    {
        // Resolution climbs parents until one answers; a detached node goes straight to its owner
        // document.
        return getParentNode() != null ?
                ((NodeImpl)getParentNode()).getInscopeNamespaceByPrefix(strPrefix) :
                ((NodeImpl)getOwnerDocument()).getInscopeNamespaceByPrefix(strPrefix);
     }

    /**
     * @see {@link NamespaceProvider.getInscopeNamespaceByURI}
     */
    public Namespace getInscopeNamespaceByURI(String strNamespaceURI, boolean bUseDefaultNamespace)
    {
        return getParentNode() != null ?
                ((NodeImpl)getParentNode()).getInscopeNamespaceByURI(strNamespaceURI, bUseDefaultNamespace) :
                ((NodeImpl)getOwnerDocument()).getInscopeNamespaceByURI(strNamespaceURI, bUseDefaultNamespace);
    }

    /** @see {@link NamespaceProvider.getInscopeNamespaces} */
    public NamedNodeMap getInscopeNamespaces()
    {
        return getParentNode() != null ?
                ((NodeImpl)getParentNode()).getInscopeNamespaces() :
                ((NodeImpl)getOwnerDocument()).getInscopeNamespaces();
    }

    public void fitNamespaceReference()
    {
        fitNamespaceReference(true);
    }

    public void fitNamespaceReference(boolean bLookupParent)
    {
        // The fitting uses an in-scope list held by the owner document, so two fittings on the
        // same document must not run at once.
        DocumentImpl doc = (DocumentImpl)getOwnerDocument();

        // The xml namespace goes in first, whatever else is in scope.
        doc.addInscopeNamespace(doc.getXmlNamespace());

        if (bLookupParent) {
            // Starting at this node, each element's own declarations are added, innermost element
            // first; reverseInscopeNamespace is then called on the collected list.
            for (NodeImpl node = this; node != null;
                 node = (NodeImpl)node.getParentNode())
            {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    ElementImpl elem = (ElementImpl)node;

                    for (int n = 0; n < elem.getNamespaceCount(); n++) {
                        Namespace namespace = elem.getNamespaceNode(n);

                        doc.addInscopeNamespace(namespace);
                    }
                }
            }

            doc.reverseInscopeNamespace();
        }

        // The recursive pass runs with the list primed, and the list is cleared afterwards whether
        // or not bLookupParent was set.
        fitNamespaceReferenceInternal();

        doc.clearInscopeNamespace();
    }

    public NamedNodeMap getNamespaces()
    {
        return null;
    }

    /**
     * @see {@link NamespaceProvider.expandQName}
     */
    public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace)
    {
        // first receives the namespace URI and second the local part; first stays null when no
        // namespace applies.
        name.first = null;

        int nIndex = strQName.indexOf(':'); // colon index
        // prefix of QName (including null)
        String strPrefix;

        if (nIndex == -1) {
            strPrefix = null;
            name.second = strQName;
        } else {
            // A leading colon gives an empty prefix, which is treated as no prefix. For example,
            // ":foo" yields local part "foo" with prefix null, while "x:foo" gives prefix "x".
            strPrefix = (nIndex == 0) ? null /* NCName :NCName */ : strQName.substring(0, nIndex);
            name.second = strQName.substring(nIndex + 1);
        }

        // Function name has not default namespace.
        if (!bUseDefaultNamespace) {
            // When the default namespace is not used, an unprefixed name resolves to no namespace
            // without any lookup; for example, "count" returns true with first null.
            if (strPrefix == null)
                return true;
        }

        // A null prefix looks up the default namespace.
        Namespace namespace = getInscopeNamespaceByPrefix(strPrefix);
        if (namespace != null) {
            name.first = namespace.getURI();
        } else if (strPrefix == null ) {
            // Default namespace prefix has not been defined in this scope.
        } else {
            // The prefix is not bound to any declaration.
            return false;
        }

        return true;
    }

    /** @see {@link BaseURIProvider.getBaseURI} */
    public String getBaseURI()
    {
        // The base URI is inherited up the XPath parent chain and ends at the owner document's
        // base URI.
        NodeImpl parent = (NodeImpl)getXPathParentNode();

        if (parent != null)
            return parent.getBaseURI();

        return ((DocumentImpl)getOwnerDocument()).getBaseURI();
    }

    public void normalizeXPath(NormalizeInfoProvider provider)
    {
        // Inherit the space mode of the nearest ancestor that declares one.
        boolean bPreserve = false;

        // Ancestors are scanned nearest first. The first one with PRESERVE_SPACE turns
        // preservation on, the first with DEFAULT_SPACE leaves it off, and NONE_SPACE ancestors
        // are passed over. For example, a NONE_SPACE parent under a PRESERVE_SPACE grandparent
        // gives true.
        for (NodeImpl parent = (NodeImpl)getParentNode(); parent != null;
             parent = (NodeImpl)parent.getParentNode())
        {
            int type = parent.getSpaceType();

            if (type == PRESERVE_SPACE) {
                bPreserve = true;
                break;
            }

            if (type == DEFAULT_SPACE)
                break;
        }

        normalizeXPath(provider, bPreserve);
    }

    public String getXPathName()
    {
        return "";
    }

    public String getXPathLocalName()
    {
        return "";
    }

    public String getXPathValue()
    {
        // The base XPath value is the DOM node value.
        return getNodeValue();
    }

    public Node getXPathParentNode()
    {
        return getParentNode();
    }

    public Value evalXPath(String strExpr) throws XPathException
    {
        return evalXPath(strExpr, (short)0, this, null, null, null);
    }

    public Value evalXPath(String strExpr, VariableBindingProvider variableBindingProvider)
            throws XPathException
    {
        return evalXPath(strExpr, (short)0, this, variableBindingProvider, null, null);
    }

    public Value evalXPath(String strExpr, VariableBindingProvider variableBindingProvider,
            FunctionProvider functionProvider) throws XPathException
    {
        return evalXPath(strExpr, (short)0, this, variableBindingProvider, functionProvider, null);
    }

    public Value evalXPath(String strExpr, short type) throws XPathException
    {
        return evalXPath(strExpr, type, null, null, null, null);
    }

    public Value evalXPath(String strExpr, short type, NamespaceProvider namespaceProvider)
            throws XPathException
    {
        return evalXPath(strExpr, type, namespaceProvider, null, null, null);
    }

    public Value evalXPath(String strExpr, short type, NamespaceProvider namespaceProvider,
            VariableBindingProvider variableBindingProvider) throws XPathException
    {
        return evalXPath(strExpr, type, namespaceProvider, variableBindingProvider, null, null);
    }

    public Value evalXPath(String strExpr, short type, NamespaceProvider namespaceProvider,
            VariableBindingProvider variableBindingProvider, FunctionProvider functionProvider,
            BaseURIProvider baseURIProvider) throws XPathException
    {
        // Only node types that can be an XPath context node are evaluated.
        if (getNodeType() != DOCUMENT_NODE && getNodeType() != ELEMENT_NODE &&
            getNodeType() != ATTRIBUTE_NODE && getNodeType() != NAMESPACE_NODE &&
            getNodeType() != DOCUMENT_FRAGMENT_NODE && getNodeType() != PROCESSING_INSTRUCTION_NODE &&
            getNodeType() != COMMENT_NODE && getNodeType() != TEXT_NODE)
            return null;

        // Without explicit providers, prefixes resolve against this node's in-scope namespaces and
        // the base URI comes from this node.
        if (namespaceProvider == null)
            namespaceProvider = this;

        if (baseURIProvider == null)
            baseURIProvider = this;

        Creator creator = new Creator();
        Expr expr = creator.createExpr(strExpr, variableBindingProvider, namespaceProvider, functionProvider);
        // This node is the context node at position 1. The context is released in the finally
        // block even when evaluation throws.
        Context context = new Context(this, 1, 0, this, namespaceProvider, variableBindingProvider,
                functionProvider, null, baseURIProvider, null);

        try {
            return expr.value(context, type);
        } finally {
            context.release();
        }
    }

    public NodeList selectNodes(String strExpr) throws XPathException
    {
        Creator creator = new Creator();
        // Only this node is supplied, as namespace and base URI provider; no variable or function
        // providers are passed.
        Expr expr = creator.createExpr(strExpr, null, this, null);
        Context context = new Context(this, 1, 0, this, this, null, null, null, this, null);
        Value value = expr.value(context, (short)2);

        try {
            // Any result whose type code is not 1 yields null. A code-1 result is read as a
            // ValueNodeSet and its nodes are wrapped in a VectorNodeList before the value is
            // released.
            if (value == null || value.type() != 1)
                return null;

            return new VectorNodeList(((ValueNodeSet)value).nodeset());
        } finally {
            if (value != null)
                value.release();
        }
    }

    public Node selectSingleNode(String strExpr) throws XPathException
    {
        Creator creator = new Creator();
        Expr expr = creator.createExpr(strExpr, null, this, null);
        Context context = new Context(this, 1, 0, this, this, null, null, null, this, null);
        Value value = expr.value(context, (short)1);

        try {
            if (value == null || value.type() != 1)
                return null;

            ValueNodeSet nodeSet = (ValueNodeSet)value;

            // An empty node set gives null.
            if (nodeSet.empty())
                return null;

            // Return the first node in document order.
            nodeSet.sort();
            return nodeSet.nodeset().get(0);
        } finally {
            if (value != null)
                value.release();
        }
    }

    class EvalXSLTArguments
    {
        Writer writer;
        DocumentType doctype;
        DocumentInfo documentInfo;
    }

    public Node evalXSLT(Element elemXsl, Document docOut) throws XSLTException
    {
        return evalXSLT(elemXsl, docOut, null, null, null, null, null, null);
    }

    public Node evalXSLT(Element elemXsl, Document docOut, DOMErrorHandler pDOMErrorHandler)
            throws XSLTException
    {
        return evalXSLT(elemXsl, docOut, pDOMErrorHandler, null, null, null, null, null);
    }

    public Node evalXSLT(Element elemXsl, Document docOut, DOMErrorHandler pDOMErrorHandler,
            TreeMap<Name, Value> mapParameter) throws XSLTException
    {
        return evalXSLT(elemXsl, docOut, pDOMErrorHandler, mapParameter, null, null, null, null);
    }

    public Node evalXSLT(Element elemXsl, Document docOut, DOMErrorHandler pDOMErrorHandler,
            TreeMap<Name, Value> mapParameter, MessageListener messageListener) throws XSLTException
    {
        return evalXSLT(elemXsl, docOut, pDOMErrorHandler, mapParameter, messageListener, null, null, null);
    }

    public Node evalXSLT(Element elemXsl, Document docOut, DOMErrorHandler pDOMErrorHandler,
            TreeMap<Name, Value> mapParameter, MessageListener messageListener,
            FunctionProvider functionProvider) throws XSLTException
    {
        return evalXSLT(elemXsl, docOut, pDOMErrorHandler, mapParameter, messageListener,
                functionProvider, null, null);
    }

    public Node evalXSLT(Element elemXsl, Document docOut, DOMErrorHandler pDOMErrorHandler,
            TreeMap<Name, Value> mapParameter, MessageListener messageListener,
            FunctionProvider functionProvider,
            InstructionExtensionElementProvider instructionExtensionElementProvider) throws XSLTException
    {
        return evalXSLT(elemXsl, docOut, pDOMErrorHandler, mapParameter, messageListener,
                functionProvider, instructionExtensionElementProvider, null, null);
    }

    public Node evalXSLT(Element elemXsl, Document docOut, DOMErrorHandler pDOMErrorHandler,
            TreeMap<Name, Value> mapParameter, MessageListener messageListener,
            FunctionProvider functionProvider,
            InstructionExtensionElementProvider instructionExtensionElementProvider,
            ValueComparatorProvider valueComparatorProvider) throws XSLTException
    {
        return evalXSLT(elemXsl, docOut, pDOMErrorHandler, mapParameter, messageListener,
                functionProvider, instructionExtensionElementProvider, valueComparatorProvider, null);
    }

    public Node evalXSLT(Element elemXsl, Document docOut, DOMErrorHandler pDOMErrorHandler,
            TreeMap<Name, Value> mapParameter, MessageListener messageListener,
            FunctionProvider functionProvider,
            InstructionExtensionElementProvider instructionExtensionElementProvider,
            ValueComparatorProvider valueComparatorProvider, EvalXSLTArguments arg) throws XSLTException
    {
        // The extension-element provider goes to the creator because it is used while the
        // stylesheet is compiled; the other providers are set on the compiled processor.
        DOMCreator creator = new DOMCreator();
        creator.setDOMErrorHandler(pDOMErrorHandler);
        creator.setInstructionExtensionElementProvider(instructionExtensionElementProvider);

        // elemXsl is compiled into a new Processor on every call; nothing is cached between calls.
        Processor processor = creator.createProcessor(elemXsl, true);
        processor.setDOMErrorHandler(pDOMErrorHandler);
        processor.setFunctionProvider(functionProvider);
        processor.setMessageListener(messageListener);
        processor.setValueComparatorProvider(valueComparatorProvider);

        DOMResultHandler resultHandler = new DOMResultHandler(docOut);
        // The output is built from nodes of docOut, and the returned node is whatever the handler
        // produced, which may be null.
        processor.process(this, resultHandler, mapParameter, true);

        return resultHandler.getNode();
    }

    public String transformNode(Node nodeStylesheet) throws XSLTException
    {
        // Stream output is collected in a string-backed stream, and its text is returned.
        OutputStreamByString os = new OutputStreamByString();

        transformNodeToObject(nodeStylesheet, os);

        return os.getString();
    }

    public void transformNodeToObject(Node nodeStylesheet, DocumentFragment documentFragment)
            throws XSLTException
    {
        Element elemXsl = null;

        // A document stylesheet contributes its document element. Any other node type that is not
        // an element returns with nothing produced.
        if (nodeStylesheet.getNodeType() == DOCUMENT_NODE) {
            elemXsl = ((Document)nodeStylesheet).getDocumentElement();
        } else if (nodeStylesheet.getNodeType() == ELEMENT_NODE) {
            elemXsl = (Element)nodeStylesheet;
        } else {
            return;
        }

        DOMCreator creator = new DOMCreator();
        Processor processor = creator.createProcessor(elemXsl, true);
        // Result nodes are created in the fragment's owner document so that they can be appended
        // to the fragment.
        DOMResultHandler resultHandler = new DOMResultHandler(documentFragment.getOwnerDocument());

        processor.process(this, resultHandler, null, true);

        Node node = resultHandler.getNode();

        // When there is no result node, the fragment is left unchanged.
        if (node == null)
            return;

        documentFragment.appendChild(node);

        if (node.getNodeType() == DOCUMENT_FRAGMENT_NODE) {
        }
    }

    public void transformNodeToObject(Node nodeStylesheet, OutputStream stream) throws XSLTException
    {
        Element elemXsl = null;

        if (nodeStylesheet.getNodeType() == DOCUMENT_NODE) {
            elemXsl = ((Document)nodeStylesheet).getDocumentElement();
        } else if (nodeStylesheet.getNodeType() == ELEMENT_NODE) {
            elemXsl = (Element)nodeStylesheet;
        } else {
            return;
        }

        DOMCreator creator = new DOMCreator();
        Processor processor = creator.createProcessor(elemXsl, true);
        // Output is written straight to the given stream.
        StreamResultHandler resultHandler = new StreamResultHandler(stream);

        processor.process(this, resultHandler, null, true);
    }

    //
    // Protected methods and properties
    //

    public void setIndex(int nIndex)
    {
        // Set by the parent container. It must match the child's position, or getPreviousSibling
        // and getNextSibling return the wrong nodes.
        _index = nIndex;
    }


    public int getIndex()
    {
        return _index;
    }


    public void setParentNode(Node parent)
    {
        // The cast requires a NodeImpl or null.
        _parent = (NodeImpl)parent;
    }


    public void deleteAllChildren()
    {

    }


    public void setLine(int nLine)
    {
        _nLine = nLine;
    }


    public boolean validateInternal(boolean bDeep,
            DOMErrorHandler pDOMErrorHandler,
            java.util.TreeMap<String, ElementImpl> mapId,
            java.util.ArrayList<NodeImpl> vecAttrIdRef)
    {
        return true;
    }


    public void updateIdMap(java.util.TreeMap<String, ElementImpl> pmapId)
    {
        // Walks each child subtree so that descendants can register their ids; the base class adds
        // nothing itself.
        for (Node node = getFirstChild(); node != null; node = node.getNextSibling())
            ((NodeImpl)node).updateIdMap(pmapId);
    }

    //
    // Internal methods
    //

    /**
     * Return 0 means that don't need remember the namespaces added.
     * The actual count of namespaces added will be return if does not
     * call self removeInscopeNamespace().
     */
    protected int fitNamespaceReferenceInternal()
    {
        // Running total of namespaces that the attribute and child calls report as pushed.
        int nAdded = 0;

        if (getNodeType() == ELEMENT_NODE) {
            ElementImpl elem = (ElementImpl)this;

            for (int n = 0; n < elem.getAttributeCount(); n++)
                nAdded += ((NodeImpl)elem.getAttributeNode(n)).fitNamespaceReferenceInternal();
        }

        for (NodeImpl node = (NodeImpl)getFirstChild(); node != null;
             node = (NodeImpl)node.getNextSibling())
           nAdded += node.fitNamespaceReferenceInternal();

        // Pops exactly as many entries as the subtree reported, which restores the document's list
        // to its state on entry. Returning 0 tells the caller that nothing remains for it to pop.
        while (nAdded-- > 0)
            ((DocumentImpl)getOwnerDocument()).removeInscopeNamespace();

        return 0;
    }

    protected int getSpaceType()
    {
        return NONE_SPACE;
    }

    protected void normalizeXPath(NormalizeInfoProvider provider, boolean bPreserve)
    {
        // Parsing volatile space mode.
        int type = getSpaceType();
        // A node's own mode overrides the inherited one; NONE_SPACE keeps the bPreserve passed in.
        if (type == PRESERVE_SPACE)
            bPreserve = true;
        else if (type == DEFAULT_SPACE)
            bPreserve = false;


        // Normalize attribute value.
        if (getNodeType() == ELEMENT_NODE) {
            ElementImpl elem = (ElementImpl)this;

            for (int n = 0; n < elem.getAttributeCount(); n++) {
                Attr attr = elem.getAttributeNode(n);

                // COMMENT_REVIEW: Is there a better method to normalize whitespace
                //     (nontext chars like #xd, #xa)?
                attr.setValue(attr.getValue());
            }
        }


        // Normalize text content
        TextImpl text = null;
        NodeImpl node = null;
        // The next sibling is captured first because the branches below remove, replace or insert
        // nodes around the current one.
        for (node = (NodeImpl)getFirstChild(); node != null;)
        {
            NodeImpl nodeNext = (NodeImpl)node.getNextSibling();

            if (node.getNodeType() == TEXT_NODE) {
                // For example, text "a", a CDATA section "b" and text "c" become one text node
                // "abc".
                if (text != null) {
                    // Non-first adjacent text content merges into first text content.
                    text.appendData(node.getNodeValue());
                    removeChild(node);
                } else
                    text = (TextImpl)node;
            } else if (node.getNodeType() == CHARACTER_REFERENCE_NODE ||
                       node.getNodeType() == CDATA_SECTION_NODE) {
                // Treated as text node.
                if (text != null) {
                    text.appendData(node.getNodeValue());
                    removeChild(node);
                } else {
                    // A character reference or CDATA section that opens a run is replaced in place
                    // by a plain text node with the same value, so following text merges into it.
                    text = (TextImpl)getOwnerDocument().createTextNode(node.getNodeValue());
                    replaceChild(text, node);
                }
            } else if (node.getNodeType() == ENTITY_REFERENCE_NODE) {
                // The expansion is gathered into a list before any node is moved, because
                // inserting the nodes before the reference takes them out of the sibling chain
                // being walked.
                ArrayList<Node> vec = new ArrayList<Node>();
                vec.ensureCapacity(node.getChildCount());
                EntityReferenceExpandSiblingIterator itSib =
                        new EntityReferenceExpandSiblingIterator((NodeImpl)node.getFirstChild());

                for (; itSib.currentNode() != null; itSib.nextNode())
                    vec.add(itSib.currentNode());
                for (int it = 0; it < vec.size(); it++) {
                    NodeImpl child = (NodeImpl)vec.get(it);
                    // Each expanded node is normalized with the mode in effect here before it is
                    // moved.
                    child.normalizeXPath(provider, bPreserve);

                    if (child.getNodeType() == TEXT_NODE) {
                        // Adjacent text content must be merged.
                        if (text != null) {
                            // Text that continues a run is merged into it, and the node itself
                            // goes away with the reference.
                            text.appendData(child.getNodeValue());
                        } else {
                            insertBefore(child, node);
                            text = (TextImpl)child;
                        }
                    } else {
                        insertBefore(child, node);

                        // Non-text content ends the run. An expansion that ends in text leaves the
                        // run open, so text after the reference merges into it.
                        text = null;
                    }
                }

                // The reference is removed once all its content has been placed before it.
                removeChild(node);
            } else if (node.getNodeType() == ATTRIBUTE_NODE ||
                       node.getNodeType() == NAMESPACE_NODE ||
                       node.getNodeType() == NOTATION_NODE ||
                       node.getNodeType() == ENTITY_NODE) {
                // Ignore
            } else if (node.getNodeType() == PROCESSING_INSTRUCTION_NODE ||
                       node.getNodeType() == COMMENT_NODE) {
                // Ignore
                text = null;
            } else if (node.getNodeType() == DOCUMENT_TYPE_NODE) {
                // Ignore
                text = null;
            } else {
                // All other types, elements among them, end the run and are normalized recursively
                // with the current mode.
                text = null;

                node.normalizeXPath(provider, bPreserve);
            }

            node = nodeNext;
        }

        // Strip.
        if (provider != null) {
            // Stripping runs after merging, so the provider judges whole text runs; it decides
            // each child using this node's final mode.
            for (node = (NodeImpl)getFirstChild(); node != null;)
            {
                NodeImpl nextStripNode = (NodeImpl)node.getNextSibling();

                if (provider.isStrip(node, bPreserve))
                    removeChild(node);

                node = nextStripNode;
            }
        }
    }

    /* Node Type */

    /** Node Type: all nodes */
    public static short type()
    {
        return ALL_NODE;
    }

    /*
     * Node ID
     */

    public String getNodeId() {
        // Ids at or beyond Long.MAX_VALUE come from the BigInteger set in the constructor; all
        // others are printed as a decimal long.
        return (_iNodeId >= Long.MAX_VALUE) ?
                _biNodeId.toString() :
                Long.toString(_iNodeId);
    }

    //
    // Internal properties
    //
    private NodeImpl        _parent;

    private DocumentImpl    _doc;

    /**
     * Position among the parent's children as set by setIndex; Integer.MAX_VALUE while unattached.
     */
    private int             _index;

    /**
     * Source line set through setLine; 0 until then.
     */
    private int             _nLine;

    /**
     * Opaque slot read and written only through getParam and setParam.
     */
    private Object          _objParam;

    /*
     * Node ID
     */

    private static long _iTotalNodeCount = 0; // System-wide unique counter.

    /**
     * Holds Long.MAX_VALUE for every node created after the long counter ran out; getNodeId then
     * uses _biNodeId.
     */
    private long _iNodeId; // DOM Node ID

    /**
     * Null until the long counter reaches Long.MAX_VALUE; read and changed only under the class
     * lock.
     */
    private static BigInteger _biTotalNodeCount = null; // Big number counter

    /**
     * Set only for nodes created after the long counter ran out.
     */
    private BigInteger _biNodeId;

    // Not support operations

    @Override
    public Object getUserData(String key) {
        // These DOM operations throw UnsupportedOperationException rather than DOMException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getFeature(String feature, String version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEqualNode(Node arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short compareDocumentPosition(Node other) throws DOMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTextContent() throws DOMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSameNode(Node other) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Parses a stream of entity text and builds the resulting nodes under a chosen root in an existing
 * document. Every constructor funnels into the last one, filling in defaults. read then derives
 * document-handler and parser flags from the read flags, wires a DOMDocumentHandler2 and its error
 * handler to a Parser, and runs it. The entity resolver must be set before read, since read
 * fetches it for both the handler and the parser.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.parser.Parser;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.xpath.NormalizeInfoProvider;

import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EntityReader extends Reader
{
    private String _strEntityName;
    private TreeSet<String> _setEntityName;
    private int _nReadFlags;
    private boolean _bInternal;
    private DOMErrorHandler _pDOMErrorHandler;
    private NodeImpl _nodeNamespace;
    private int _nBaseLine;
    private EntityResolver _entityResolver;
    private NormalizeInfoProvider _normalizeInfoProvider;

    public EntityReader(String strEntityName)
    {
        this(strEntityName, null, 1, false, null, null, null, 0);
    }

    public EntityReader(String strEntityName, InputStream stream)
    {
        this(strEntityName, stream, 1, false, null, null, null, 0);
    }

    public EntityReader(String strEntityName, InputStream stream, int nReadFlags)
    {
        this(strEntityName, stream, nReadFlags, false, null, null, null, 0);
    }

    public EntityReader(String strEntityName, InputStream stream, int nReadFlags, boolean bInternal)
    {
        this(strEntityName, stream, nReadFlags, bInternal, null, null, null, 0);
    }

    public EntityReader(String strEntityName, InputStream stream, int nReadFlags, boolean bInternal, Node nodeNamespace)
    {
        this(strEntityName, stream, nReadFlags, bInternal, nodeNamespace, null, null, 0);
    }

    public EntityReader(String strEntityName, InputStream stream, int nReadFlags, boolean bInternal, Node nodeNamespace,
                        DOMErrorHandler pDOMErrorHandler)
    {
        this(strEntityName, stream, nReadFlags, bInternal, nodeNamespace, pDOMErrorHandler, null, 0);
    }

    public EntityReader(String strEntityName, InputStream stream, int nReadFlags, boolean bInternal, Node nodeNamespace,
                        DOMErrorHandler pDOMErrorHandler, NormalizeInfoProvider normalizeInfoProvider)
    {
        this(strEntityName, stream, nReadFlags, bInternal, nodeNamespace, pDOMErrorHandler, normalizeInfoProvider, 0);
    }

    public EntityReader(String strEntityName, InputStream stream, int nReadFlags, boolean bInternal, Node nodeNamespace,
                        DOMErrorHandler pDOMErrorHandler, NormalizeInfoProvider normalizeInfoProvider, int nBaseLine)
    {
        // A fresh name set is made here; passing one to the last constructor instead lets several
        // readers share it through their document handlers.
        this(strEntityName, stream, nReadFlags, bInternal, nodeNamespace, pDOMErrorHandler, normalizeInfoProvider,
             nBaseLine, new TreeSet<String>());
    }

    public EntityReader(String strEntityName, InputStream stream, int nReadFlags, boolean bInternal, Node nodeNamespace,
                        DOMErrorHandler pDOMErrorHandler, NormalizeInfoProvider normalizeInfoProvider, int nBaseLine,
                        TreeSet<String> setEntityName)
    {
        super(stream);
        _strEntityName = strEntityName;
        _nReadFlags = nReadFlags;
        _bInternal = bInternal;
        _nodeNamespace = (NodeImpl) nodeNamespace;
        _pDOMErrorHandler = pDOMErrorHandler;
        _normalizeInfoProvider = normalizeInfoProvider;
        _nBaseLine = nBaseLine;
        _setEntityName = setEntityName;
        _entityResolver = null;

        // Unless bit 8 is set, bit 1 is forced on, so flags 0 become 1 and flags 4 become 5.
        if ((_nReadFlags & 8) == 0)
            _nReadFlags |= 1;
    }

    public boolean read(Document doc, Node nodeRoot)
    {
        // A null root means the document itself; a root owned by another document is rejected
        // before any parsing.
        if (nodeRoot == null)
            nodeRoot = doc;
        else
        {
            if (nodeRoot.getOwnerDocument() != doc)
                return false;
        }

        // Handler flags start at 1 if read bit 1 is set, otherwise 8. For example, read flags 5
        // give 1 and then 5, and read flags 7 give 5 and then 3, because the bits-1-and-2 case
        // below wins.
        int n = (_nReadFlags & 1) != 0 ? 1 : 8;

        if ((_nReadFlags & 5) == 5)
            n |= 5;
        DOMParserErrorHandler2 eh2 = new DOMParserErrorHandler2(_pDOMErrorHandler);

        if ((_nReadFlags & 3) == 3)
            n = 3;
        if ((_nReadFlags & 3) == 3)
            n = 3;

        DOMDocumentHandler2 dh2 = new DOMDocumentHandler2(_strEntityName, _setEntityName, (DocumentImpl) doc,
                                                          (NodeImpl) nodeRoot, eh2, n, _normalizeInfoProvider,
                                                          _pDOMErrorHandler, _nodeNamespace, getEntityResolver());
        Parser parser;
        int nParserFlags = 0;

        // The parser gets flags 3 only when read flag bit 1 is set, otherwise 0.
        if ((_nReadFlags & 1) != 0)
            nParserFlags |= 3;

        // The first argument is 2 for an internal entity and 3 otherwise; nBaseLine is passed
        // through unchanged.
        parser = new Parser(_bInternal ? (short) 2 : (short) 3, stream(), dh2, eh2, getEntityResolver(),
                            nParserFlags, _nBaseLine, null);

        // On failure every child of the root is removed, so a document root is emptied entirely;
        // on success the parsed nodes stay in place.
        if (!parser.parse())
        {
            ((NodeImpl) nodeRoot).deleteAllChildren();
            return false;
        }
        return true;
    }

    public EntityResolver getEntityResolver()
    {
        return _entityResolver;
    }

    public void setEntityResolver(EntityResolver entityResolver)
    {
        _entityResolver = entityResolver;
    }
}

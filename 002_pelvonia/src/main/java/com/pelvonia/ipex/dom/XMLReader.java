package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.parser.Parser;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.xpath.NormalizeInfoProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  Class extracting DOM Document from the XML source.
 */
public class XMLReader extends Reader {
    /** read flags */
    private int _nReadFlags;

    /** external DOM Error Handler */
    private DOMErrorHandler _pDOMErrorHandler;

    /** external Entity Resolver */
    private EntityResolver _entityResolver;

    /** external Normalize Information Provider */
    private NormalizeInfoProvider _normalizeInfoProvider;


    /**
     *  Constructor while generating the object.
     *  @param  stream	Stream from which DOM Document is extracted
     *  @param  nReadFlags  flags indicating the source for parsing the
     *			DOM Document
     *  @param  pDOMErrorHandler  external DOM Error Handler. It can be null.
     *  @param  normalizeInfoProvider Normalize Information Provider on which
     *			to refer for normalizing DOM Document.
     *			It can be null.
     */
    public XMLReader(InputStream stream, int nReadFlags, DOMErrorHandler pDOMErrorHandler, NormalizeInfoProvider normalizeInfoProvider) {
        super(stream);
        _nReadFlags = nReadFlags;
        _pDOMErrorHandler = pDOMErrorHandler;
        _entityResolver = null;
        _normalizeInfoProvider = normalizeInfoProvider;

        // unless flag 8 is given, flag 1 is set by default
        if ((_nReadFlags & 8)==0) {
            // E.g. flags 0 become 1 and flags 0x100 become 0x101, while flags 8 stay 8.
            _nReadFlags |= 1;
        }
    }

    /**
     *  Constructor while generating the object.
     *  @param  stream	Stream from which DOM Document is extracted
     *  @param  nReadFlags  flags indicating the source for parsing the
     *			DOM Document
     *  @param  pDOMErrorHandler  external DOM Error Handler. It can be null.
     */
    public XMLReader(InputStream stream, int nReadFlags, DOMErrorHandler pDOMErrorHandler) {
        this(stream, nReadFlags, pDOMErrorHandler, null);
    }

    /**
     *  Constructor while generating the object.
     *  @param  stream	Stream from which DOM Document is extracted
     *  @param  nReadFlags  flags indicating the source for parsing the
     *			DOM Document
     */
    public XMLReader(InputStream stream, int nReadFlags) {
        this(stream, nReadFlags, null, null);
    }

    /**
     *  Constructor while generating the object.
     *  @param  stream	Stream from which DOM Document is extracted
     */
    public XMLReader(InputStream stream) {
        this(stream, 0, null, null);
    }

    /**
     *  Constructor while generating the object.
     */
    public XMLReader() {
        this(null, 0, null, null);
    }

    /**
     *  Parse the XML source and extract the DOM Document.
     *  @param  doc	target DOM Document to be extracted
     *  @param  nodeRoot  Node within doc to read. null to read the Document.
     *  @return		whether reading succeeded
     */
    @Override
    public boolean read(Document doc, Node nodeRoot) {
        // check input parameters
        if (nodeRoot == null) {
            // A null nodeRoot reads into the whole document. A node owned by another document is
            // refused before any parsing.
            nodeRoot = doc;
        } else if (nodeRoot.getOwnerDocument() != doc) {
            return false;
        }

        // validate only when a whole document is read and the flags request it
        boolean bValidate = false;
        // Validation needs a Document root and all three bits 0x1000, 0x200 and 0x100. E.g. 0x1301
        // validates and 0x1101 does not.
        if (nodeRoot.getNodeType()==Node.DOCUMENT_NODE &&
        (_nReadFlags&0x1300)==0x1300) {
            bValidate = true;
        }

        // flags for the document handler
        int n = (_nReadFlags&1)!=0 ? 1 : 8;
        // Bit values 1 and 4 pass on only together. Since bit 1 is forced on unless 8 is given,
        // read flags 5 give n = 5, while 12 give n = 8.
        if ((_nReadFlags&5)==5) {
            n |= 5;
        }

        if ((_nReadFlags&0x100) != 0) {
            n |= 0x100;
        }

        if ((_nReadFlags&0x200)!=0) {
            n |= 0x200;
        }

        // create nodeHandler for parsing
        DOMParserErrorHandler2 eh2 = new DOMParserErrorHandler2(_pDOMErrorHandler);
        // Likewise, bit value 2 passes on only together with bit 1.
        if ((_nReadFlags&3) == 3) {
            n |= 3;
        }
        DOMDocumentHandler2 dh2 = new DOMDocumentHandler2((DocumentImpl)doc, eh2, n, bValidate, _normalizeInfoProvider, _pDOMErrorHandler, getEntityResolver());

        // create Document by parsing the XML specified
        int nParserFlags = 0;
        // E.g. validating read flags 0x1301 give parser flags 4 | 3 | 8 = 15.
        if ((_nReadFlags&0x100)!=0) {
            nParserFlags |= 4;
        }
        if ((_nReadFlags&1)!=0) {
            nParserFlags |= 3;
        }
        if (bValidate) {
            nParserFlags |= 8;
        }

        /* set all parameters to parser and parse them - parse() method returns
         * true if parsing completes successfully */
        Parser parser = new Parser((short)1, stream(), dh2, eh2, 
            getEntityResolver(), nParserFlags, 0, null);
        // On a failed parse nodeRoot's children are cleared, so no partly built content remains.
        if (!parser.parse()) {
            ((NodeImpl)nodeRoot).deleteAllChildren();
            return false;
        }

        // validate document
        if (bValidate && !((NodeImpl)nodeRoot).validate(true, _pDOMErrorHandler)) {
            ((NodeImpl)nodeRoot).deleteAllChildren();
            // Validation runs only after a successful parse. When it fails, the children are
            // cleared the same way.
            return false;
        }
       return true;
    }

    /**
     * The resolver is fetched at each read(), so setEntityResolver affects later reads. It is null
     * until set.
     */
    public EntityResolver getEntityResolver() {
        return _entityResolver;
    }

    public void setEntityResolver(EntityResolver entityResolver) {
        _entityResolver = entityResolver;
    }
}

/*
 * DOM Entity node for a DTD entity declaration, in one of three identifier kinds fixed by the
 * constructor used: internal text, system identifier, or public plus system identifier. The kind
 * then gates the setters, so identifiers and notations can only be changed on external entities.
 * It also decides how getStream opens the content. validateInternal checks that a named notation
 * is declared in the owner document's doctype and reports a missing one through the error handler.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByString;
import com.pelvonia.ipex.stream.InputStreamByURL;
import com.pelvonia.ipex.util.NameCharacter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

public class EntityImpl extends DTDNode implements Entity
{
    public static final short INTERNAL = 0x01;
    public static final short SYSTEM = 0x02;
    public static final short PUBLIC = 0x03;

    private short _identifierType;
    private String _strSystemId;
    private String _strPublicId;
    private String _strNotation;
    private String _strContent;

    /**
     * Internal entity whose content stays empty until setContent; when bValidate is set, the name
     * must be a valid NCName or INVALID_CHARACTER_ERR is thrown.
     */
    protected EntityImpl(Document doc, String strName, boolean bInternal, boolean bValidate)
        throws DOMException
    {
        super(doc, strName, bInternal);
        _identifierType = INTERNAL;
        _strContent = "";
        if (bValidate && !isValidName(strName))
        {
            DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
            throw e;
        }
    }

    /**
     * External entity known only by its system identifier; the name check is the same as in the
     * internal constructor.
     */
    protected EntityImpl(Document doc, String strName, String strSystemId, boolean bInternal, boolean bValidate)
        throws DOMException
    {
        super(doc, strName, bInternal);
        _identifierType = SYSTEM;
        _strSystemId = strSystemId;
        _strContent = "";
        if (bValidate && !isValidName(strName))
        {
            DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
            throw e;
        }
    }

    /**
     * External entity with both identifiers; the public identifier is not checked here, unlike in
     * setPublicId.
     */
    protected EntityImpl(Document doc, String strName, String strPublicId, String strSystemId, boolean bInternal,
                         boolean bValidate)
        throws DOMException
    {
        super(doc, strName, bInternal);
        _identifierType = PUBLIC;
        _strPublicId = strPublicId;
        _strSystemId = strSystemId;
        _strContent = "";
        if (bValidate && !isValidName(strName))
        {
            DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
            throw e;
        }
    }

    public String getInputEncoding()
    {
    	throw new UnsupportedOperationException();
    }

    public String getPublicId()
    {
        return _strPublicId;
    }

    public String getSystemId()
    {
        return _strSystemId;
    }

    public String getNotationName()
    {
        return _strNotation;
    }

    public short getNodeType()
    {
        return NodeImpl.ENTITY_NODE;
    }

    public Node cloneNode(boolean bDeep, Document doc)
    {
        return null;
    }

    public short getIdentifierType()
    {
        return _identifierType;
    }

    /**
     * Ignored on internal entities, which have no identifier to replace.
     */
    public void setSystemId(String str)
    {
        if (_identifierType != INTERNAL)
            _strSystemId = str;
    }

    public void setPublicId(String str)
        throws DOMException
    {
        // Only PUBLIC entities accept a new value, and only if NameCharacter.validPubid accepts
        // it; other kinds ignore the call without error.
        if (_identifierType == PUBLIC)
        {
            if (!NameCharacter.validPubid(str))
            {
                DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
                throw e;
            }
            _strPublicId = str;
        }
    }

    public void setNotationName(String str)
    {

        // Internal entities cannot carry a notation, so the call is ignored for them.
        if (_identifierType != INTERNAL)
            _strNotation = str;
    }

    public String getContent()
    {
        return _strContent;
    }

    public void setContent(String str)
    {
        _strContent = str;
    }

    public String getXmlEncoding()
    {
        throw new UnsupportedOperationException();
    }

    public String getXmlVersion()
    {
        throw new UnsupportedOperationException();
    }

    public InputStream getStream()
    {
        try
        {
            // The base URI comes from the node rather than from stored data, and no entity
            // resolver is consulted. For example, with no base URI, a system identifier 'a.ent' is
            // resolved against the working directory's file URL.
            switch (_identifierType)
            {
            case INTERNAL:
                return new InputStreamByString(_strContent);

            case PUBLIC:
            case SYSTEM:
                {
                    String systemId = _strSystemId;
                    String strBaseURI = getBaseURI();

                    if (strBaseURI == null || strBaseURI.length() == 0)
                    {
                        return new InputStreamByURL(systemId,
                                                    (new File(System.getProperty("user.dir"))).toURI().toURL().toString());
                    }
                    else if (systemId == null || systemId.length() == 0)
                        return new InputStreamByURL(strBaseURI);

                    else
                        return new InputStreamByURL(systemId, strBaseURI);
                }
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // An I/O or argument failure while opening the location yields null rather than an
            // exception.
            return null;
        }
        return null;
    }

    public boolean validateInternal(boolean bDeep, DOMErrorHandler pDOMErrorHandler, TreeMap<String, ElementImpl> mapId,
                                    ArrayList<NodeImpl> vecAttrIdRef)
    {
        boolean bValid = true;

        // Only entities with a non-empty notation name are checked, and only when the document has
        // a doctype in which to look the notation up.
        if (_strNotation != null && _strNotation.length() != 0)
        {
            DocumentTypeImpl doctype = (DocumentTypeImpl) getOwnerDocument().getDoctype();

            if (doctype != null)
            {
                Notation notation = doctype.getNotationNode(_strNotation);

                if (notation == null)
                {
                    // The error carries this node, its line and the missing notation name; without
                    // a handler, the failure shows only in the return value.
                    if (pDOMErrorHandler != null)
                        pDOMErrorHandler.error(203,
                                               this,
                                               getLine(),
                                               _strNotation);
                    bValid = false;
                }
            }
        }
        return bValid;
    }

    /**
     * Used by the constructors when bValidate is set.
     */
    public static boolean isValidName(String strName)
    {
        return NameCharacter.validNCName(strName);
    }

    public static short type()
    {
        return NodeImpl.ENTITY_NODE;
    }
}

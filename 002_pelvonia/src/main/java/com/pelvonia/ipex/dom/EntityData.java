/*
 * Holds one entity declaration as parsed, in one of three kinds: internal text, system identifier,
 * or public plus system identifier. It turns the declaration into DOM or stream form on demand.
 * getEntity builds the EntityImpl once, caches it and registers it on the document type. getStream
 * opens the replacement text, trying an EntityResolver before building a URL stream itself. An
 * entity with a notation is unparsed and yields no stream.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByString;
import com.pelvonia.ipex.stream.InputStreamByURL;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;

class EntityData
{
    public static final short INTERNAL = 0x01;
    public static final short SYSTEM = 0x02;
    public static final short PUBLIC = 0x03;

    private short _type;
    private String _strName;
    private String _strData;
    private String _strSystemId;
    private String _strPublicId;
    private String _strNotation;
    private boolean _bInternal;
    private String _strBaseURI;
    private EntityImpl _entity;
    private int _nLine;

    /**
     * Only the fields matching type are kept: INTERNAL keeps strData, PUBLIC keeps both
     * identifiers, SYSTEM keeps only the system identifier, and the rest stay null.
     */
    public EntityData(DOMDocumentHandler2 docHandler, short type, String strName, String strData, String strPublicId,
                      String strSystemId, String strNotation, boolean bInternal, String strBaseURI, int nLine)
    {
        _type = type;
        _strName = strName;
        _bInternal = bInternal;
        _strBaseURI = strBaseURI;
        _nLine = nLine;
        _entity = null;

        if (type == INTERNAL)
            _strData = strData;
        else if (type == PUBLIC)
        {
            _strPublicId = strPublicId;
            _strSystemId = strSystemId;
        }
        else if (type == SYSTEM)
            _strSystemId = strSystemId;

        // strNotation must be non-null; an empty one leaves _strNotation null, so the entity
        // counts as parsed.
        if (strNotation.length() != 0)
            _strNotation = strNotation;
    }

    public short type()
    {
        return _type;
    }

    public String getName()
    {
        return _strName;
    }

    public String getData()
    {
        return _strData;
    }

    public boolean isUnparsedEntity()
    {
        return _strNotation != null && _strNotation.length() != 0;
    }

    public Entity getEntity(DocumentType doctype)
    {
        // Cached after the first call, so later calls ignore the doctype argument and return the
        // same node.
        if(_entity != null)
            return _entity;
        
        if (_type == INTERNAL)
        {
            // The doctype's owner must be a DocumentImpl and the doctype a DocumentTypeImpl, since
            // both are cast.
            _entity = (EntityImpl) ((DocumentImpl) doctype.getOwnerDocument()).createEntity(_strName, _bInternal, false);
            _entity.setContent(_strData);
        }
        else if (_type == PUBLIC)
        {
            _entity = (EntityImpl) ((DocumentImpl) doctype.getOwnerDocument()).createEntity(_strName, _strPublicId,
                                                                                            _strSystemId, _bInternal, false);
        }
        else if (_type == SYSTEM)
            _entity = (EntityImpl) ((DocumentImpl) doctype.getOwnerDocument()).createEntity(_strName, _strSystemId,
                                                                                            _bInternal, false);
        if (_strNotation != null && _strNotation.length() != 0)
            _entity.setNotationName(_strNotation);
        _entity.setLine(_nLine);

        ((DocumentTypeImpl) doctype).setEntityNode(_entity);
        return _entity;
    }

    public InputStream getStream(EntityResolver entityResolver)
    {
        InputStream stream = null;

        if (_strNotation != null && _strNotation.length() != 0)
            return null;

        // Internal text is read straight from the stored string.
        if (_type == INTERNAL)
            stream = new InputStreamByString(_strData, false);
        else if (_type == PUBLIC || _type == SYSTEM)
        {
            try
            {
                InputStream inputStream = null;
                // A resolver, if set, is tried first; a null result falls through to building a
                // URL stream.
                if (entityResolver != null)
                    inputStream = entityResolver.resolveEntity(_strPublicId, _strSystemId, _strBaseURI);

                if (inputStream == null)
                {
                    String systemId = _strSystemId;

                    // Without a base URI, the system identifier is resolved against the working
                    // directory's file URL. Without a system identifier, the base URI itself is
                    // opened. Otherwise the identifier is resolved against the base.
                    if (_strBaseURI == null || _strBaseURI.length() == 0)
                    {
                        inputStream = new InputStreamByURL(systemId,
                                                           (new File(System.getProperty("user.dir"))).toURI().toURL().toString());
                    }
                    else if (systemId == null || systemId.length() == 0)
                        inputStream = new InputStreamByURL(_strBaseURI);

                    else
                        inputStream = new InputStreamByURL(systemId, _strBaseURI);
                }
                stream = inputStream;
            }
            catch (IOException | IllegalArgumentException e)
            {
                // An unreadable or malformed location yields null, the same result as an unparsed
                // entity.
                stream = null;
            }
        }
        return stream;
    }

    public int getLine()
    {
        return _nLine;
    }

    public boolean isInternalDecl()
    {
        return _bInternal;
    }
}

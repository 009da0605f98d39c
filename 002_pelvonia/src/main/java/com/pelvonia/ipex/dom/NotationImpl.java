package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 *  DOM node type representing notation.
 *  <p>
 *  It has external information such as system identifier and public
 *  identifier.
 */
public class NotationImpl extends DTDNode implements Notation {
    /* constants */

    /** system identifier type */
    public static final short SYSTEM = 1;

    /** public identifier type */
    public static final short PUBLIC = 2;


    /* private member variables */

    /** identifier type */
    private short _identifierType;

    /** system identifier, public identifier */
    private String _strSystemId, _strPublicId;

    /** whether only a public identifier is given */
    private boolean _bPublicNoSystem;


    /* methods related to NotationImpl type */

    /**
     *  system identifier constructor
     */
    protected NotationImpl(
        Document doc, String strName, String strSystemId,
        boolean bInternal, boolean bValidate)
        throws DOMException {
        // The name is checked only after the fields are set. A failed check throws, so no instance
        // is returned.
        super(doc, strName, bInternal);
        _identifierType = SYSTEM;
        _strSystemId = strSystemId;
        _bPublicNoSystem = false;
        if (bValidate && !isValidName(strName)) {
            // 5:INVALID_CHARACTER_ERR
            DOMException e = new DOMException((short)5, "");
            throw e;
        }
    }

    /**
     *  public identifier constructor
     */
    protected NotationImpl(
        Document doc, String strName, String strPublicId, String strSystemId,
        boolean bPublicNoSystem, boolean bInternal, boolean bValidate)
        throws DOMException {
        super(doc, strName, bInternal);
        // The public-only flag is taken as given here and is not derived from strSystemId.
        _identifierType = PUBLIC;
        _strPublicId = strPublicId;
        _strSystemId = strSystemId;
        _bPublicNoSystem = bPublicNoSystem;
        if (bValidate && !isValidName(strName)) {
            // 5:INVALID_CHARACTER_ERR
            DOMException e = new DOMException((short)5, "");
            throw e;
        }
    }

    @Override
    public String getPublicId() {
        return _strPublicId;
    }

    @Override
    public String getSystemId() {
        return _strSystemId;
    }

    @Override
    public short getNodeType() {
        return Node.NOTATION_NODE;
    }


    /* additional methods */
    @Override
    public Node cloneNode(boolean bDeep, Document doc) {
        // Notations are not cloned, and this always returns null.
        return null;
    }

    public short getIdentifierType() {
        return _identifierType;
    }

    /* model-related operations */
    public void setSystemId(String str) {
        _strSystemId = str;
        // Clearing the system identifier of a PUBLIC notation sets the public-only flag. Setting a
        // non-empty identifier does not clear that flag.
        if ((_strSystemId==null || _strSystemId.length()==0) &&
            _identifierType==NotationImpl.PUBLIC) {
            _bPublicNoSystem = true;
        }
    }

    public void setPublicId(String str) throws DOMException {
        // On a SYSTEM notation this call does nothing. The value is checked before it is stored,
        // so an invalid value leaves the old identifier in place.
        if (_identifierType == NotationImpl.PUBLIC) {
            if (!NameCharacter.validPubid(str)) {
                // 5:INVALID_CHARACTER_ERR
                DOMException e = new DOMException((short)5, "");
                throw e;
            }
            _strPublicId = str;
        }
    }

    public boolean getPublicNoSystem() {
        return _bPublicNoSystem;
    }

    public void setPublicNoSystem(boolean b) {
        _bPublicNoSystem = b;
    }


    /* methods related to DTDNode type */
    @Override
    public boolean validateInternal(
        boolean bDeep, DOMErrorHandler pDOMErrorHandler,
        TreeMap<String, ElementImpl> mapId, ArrayList<NodeImpl> vecAttrIdRef) {
        // Notations have nothing to check and always pass validation.
        return true;
    }


    /* methods related to NodeImpl type */
    /**
     *  Check if the notation name is a valid name.
     */
    public static boolean isValidName(String strName) {
        return NameCharacter.validNCName(strName);
    }

    // Returns the id of the node - used in visitors or others to identify
    // which Impl class the corresponding node is
    public static short type() {
        return Node.NOTATION_NODE;
    }
}

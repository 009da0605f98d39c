package com.pelvonia.asteria.webservice.rpc;

import com.pelvonia.asteria.webservice.schema.XSType;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * One param element.
 * The type of this parameter is known.
 */
public class RPCParamElement {

    private XSType      _type = null;
    private Element     _el = null;

    public RPCParamElement(Element el, XSType type) {
        _el = el;
        _type = type;
    }

    public Element getElement() {
        return _el;
    }

    public XSType getType() {
        return _type;
    }

    /**
     * A null element namespace counts as the empty namespace, so a QName with no namespace URI
     * matches an unqualified element.
     */
    public boolean isQNameEquals(QName qname) {
        String nsuri = _el.getNamespaceURI();
        if (nsuri == null) {
            nsuri = "";
        }
        return qname.getNamespaceURI().equals(nsuri)
                && qname.getLocalPart().equals(_el.getLocalName());
    }

}

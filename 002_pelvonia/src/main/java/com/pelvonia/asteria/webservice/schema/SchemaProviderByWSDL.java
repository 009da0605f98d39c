/*
 * Extends node-based schema resolution for WSDL documents in two ways. Complex types that restrict
 * SOAP-ENC Array become SOAPArrayType instances. The built-in type test is delegated to the
 * value-conversion layer, so only QNames it supports are treated as base types, and every other
 * QName is looked up among the schema's own definitions.
 */
package com.pelvonia.asteria.webservice.schema;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value2Type;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaProviderByWSDL extends SchemaProviderByNode {

    public SchemaProviderByWSDL(Node node) {
        super(node);
    }

    /**
     * Follows complexContent, then restriction, then the base attribute, and falls back to a plain
     * complex type as soon as a step is missing. The base name is resolved with getQName, relative
     * to the provider's starting node.
     */
    protected XSComplexType createComplexType(Element el) {
        String nsuri = getSchemaNamespaceURI();
        Node temp = DOMUtil.getChildNS(el, nsuri, "complexContent");
        if (temp == null) {
            return super.createComplexType(el);
        }
        temp = DOMUtil.getChildNS(temp, nsuri, "restriction");
        if (temp == null) {
            return super.createComplexType(el);
        }
        temp = ((Element) temp).getAttributeNode("base");
        if (temp == null) {
            return super.createComplexType(el);
        }
        QName qname = getQName(temp.getNodeValue());
        if (Constants.isSOAP_ENC(qname.getNamespaceURI())
                && qname.getLocalPart().equals("Array")) {
            return new SOAPArrayType(el, this);
        }
        return new XSComplexType(el, this);
    }

    /**
     * A type in the XSD namespace that Value2Type does not support goes through getDefinedType
     * instead, and resolves to null unless the schema declares it.
     */
    public boolean isBaseType(QName qname) {
        return Value2Type.isSupported(qname);
    }

}

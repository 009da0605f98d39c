/*
 * Models a SOAP-encoded array type as a complex type that has exactly one repeating item element
 * and no attributes. The item's type is read from the wsdl:arrayType attribute inside the
 * restriction.
 */
package com.pelvonia.asteria.webservice.schema;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;

import org.apache.axis.Constants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <complexContent>
 *      <restriction base="SOAP-ENC:Array">
 *          <attribute ref="SOAP-ENC:arrayType" wsdl:arrayType="xsd:string[]"/>
 *      </restriction>
 * </complexContent>
 */
public class SOAPArrayType extends XSComplexType {

    public SOAPArrayType(Element el) {
        super(el);
    }

    /**
     * The element list is replaced by one synthetic item element and the attribute list is
     * emptied, so getArrayType can read index 0.
     */
    public SOAPArrayType(Element el, SchemaProvider provider) {
        super(el, provider);

        _elements = new ArrayList();
        _elements.add(new SOAPArrayItem(provider));

        _attributes = new ArrayList();
    }

    public XSType getArrayType() {
        SOAPArrayItem item = (SOAPArrayItem) _elements.get(0);
        return item.getType();
    }

    public String getSOAPEncodingURI() {
        return Constants.URI_DEFAULT_SOAP_ENC;
    }

    /**
     * Reuses the complexType element as its own node, so every lookup below starts at the array's
     * type definition.
     */
    private class SOAPArrayItem extends XSElement {
        public SOAPArrayItem(SchemaProvider provider) {
            super(SOAPArrayType.this._el, provider);
        }

        public String getName() {
            return "item";
        }

        protected boolean isFormQualified() {
            return false;
        }

        /**
         * Walks complexContent, then restriction, then attribute, using the namespace of the
         * complexType element. Any missing step, or an absent arrayType attribute, yields anyType.
         */
        public XSType getType() {
            final String nsuri = _el.getNamespaceURI();
            Node temp = DOMUtil.getChildNS(_el, nsuri, "complexContent");
            if (temp == null) {
                return BaseType.XSD_ANYTYPE;
            }
            temp = DOMUtil.getChildNS(temp, nsuri, "restriction");
            if (temp == null) {
                return BaseType.XSD_ANYTYPE;
            }
            temp = DOMUtil.getChildNS(temp, nsuri, "attribute");
            if (temp == null) {
                return BaseType.XSD_ANYTYPE;
            }
            String type = ((Element) temp).getAttributeNS(_provider.getWSDLNamespaceURI(), "arrayType");
            if (type.length() == 0) {
                return BaseType.XSD_ANYTYPE;
            }
            // Only one trailing bracket pair is removed. "xsd:string[]" becomes "xsd:string", and
            // "xsd:string[][]" becomes "xsd:string[]".
            if (type.endsWith("[]")) {
                type = type.substring(0, type.length() - 2);
            }
            return _provider.getType(getQName(type));
        }

        /**
         * The item may appear zero times, and the -1 maximum is the value the array reports for
         * its upper bound.
         */
        public int minOccurs() {
            return 0;
        }

        public int maxOccurs() {
            return -1;
        }

        public boolean hasOccurs() {
            return true;
        }
    }

}

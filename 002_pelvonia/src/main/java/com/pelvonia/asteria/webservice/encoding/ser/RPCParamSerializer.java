package com.pelvonia.asteria.webservice.encoding.ser;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.webservice.rpc.RPCParamElement;
import com.pelvonia.asteria.webservice.schema.SOAPArrayType;
import com.pelvonia.asteria.webservice.schema.XSComplexType;
import com.pelvonia.asteria.webservice.schema.XSType;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.utils.Messages;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX-friendly RPC param serializer
 */
public class RPCParamSerializer implements Serializer
{
    public static SerializerFactory getFactory()
    {
        return new Factory();
    }

    /**
     * Serialize a class into this RPC param.
     *
     * @param name         QName for the parameter element
     * @param attributes   attributes for the parameter element
     * @param value        value to be serialized
     * @param context      parent serialization context
     */
    public void serialize(QName name, Attributes attributes, Object value,
                          SerializationContext context) throws IOException
    {
        if (!(value instanceof RPCParamElement))
            throw new IOException(Messages.getMessage("cantSerialize01"));
        RPCParamElement param = (RPCParamElement)value;
        writeElement(param.getElement(), param.getType(), attributes, context);
    }

    /**
     * Write out an element, its children, and all its attributes.
     *
     * This method is basically a DOM-based version of SerializationContext's
     * startElement() / endElement().
     */
    private void writeElement(Element el, XSType type, Attributes attrs,
                              SerializationContext context)
            throws IOException
    {
        // Add the user's xsi:type info (with the proper prefix).

        AttributesImpl attributes = null;
        // Make a mutable copy of the input attributes.
        if(attrs != null && attrs.getLength() > 0)
        {
            attributes = new AttributesImpl();
            attributes.setAttributes(attrs);
            // remove xsi:type if present
            int idx = getXSITypeIndex(attributes);
            if(idx >= 0)
                attributes.removeAttribute(idx);
        }

        // Copy attributes from the Element to the attributes set
        // so they get written onto the newly opened tag.

        // The one exception is namespace declarations.  These are treated
        // uniquely: the namespace prefix is communicated to the
        // SerializationContext via the registerPrefixForURI method.

        NamedNodeMap attrMap = el.getAttributes();
        if (attrMap.getLength() > 0) {
            if(attributes == null)
                attributes = new AttributesImpl();

            for (int i = 0; i < attrMap.getLength(); i++) {
                Attr attr = (Attr) attrMap.item(i);
                String tmp = attr.getNamespaceURI();
                if (tmp != null && tmp.equals(Constants.NS_URI_XMLNS)) {
                    String prefix = attr.getLocalName();
                    if (prefix != null) {
                        if (prefix.equals("xmlns")) {
                            prefix = "";
                        }
                        String nsURI = attr.getValue();
                        context.registerPrefixForURI(prefix, nsURI);
                    }
                } else {
                    attributes.addAttribute(attr.getNamespaceURI(),
                            attr.getLocalName(),
                            attr.getName(),
                            "CDATA", attr.getValue());
                }
            }
        }


        // If an XSType was supplied, add the xsi:type attribute necessary
        // for 'polymorphism'.  But don't override any explicitly set
        // xsi:type value.

        if (type != null &&
            (context.shouldSendXSIType() || type instanceof SOAPArrayType)) {
            if (getXSITypeIndex(attributes) == -1)  {
                if (attributes == null) {
                    attributes = new AttributesImpl();
                }

                // Add arrayType information for SOAPArrays.

                String prefix = context.getPrefixForURI("http://www.w3.org/2001/XMLSchema-instance",
                                                        "");
                if (type instanceof SOAPArrayType) {
                    SOAPArrayType sat = (SOAPArrayType)type;

                    String sePrefix = context.
                        getPrefixForURI(sat.getSOAPEncodingURI(),
                                        "soapenc");

                    attributes.addAttribute(Constants.URI_2001_SCHEMA_XSI, "type",
                                            prefix + ":type", "CDATA",
                                            sePrefix + ":Array");

                    // The arrayType attribute value is of the form:
                    // [<arrayType qname>[dim1,dim2,...]]
                    // dimN is the number of items in the corresponding
                    // dimension.  The outermost dimension (the one on the
                    // very left) is an indexed child in the SOAP-ENV:Array
                    // element, so serialized SOAPArrays are always at least
                    // 1-dimensional.
                    String arrayType = context.attributeQName2String(sat.getArrayType().getQName()) +
                                       "[" + DOMUtil.getChildCount(el, "item") + "]";
                    attributes.addAttribute(sat.getSOAPEncodingURI(), "arrayType",
                                            sePrefix + ":arrayType", "CDATA",
                                            arrayType);
                } else {
                    // Not an array, just add the xsi:type attribute.

                    attributes.addAttribute(Constants.URI_2001_SCHEMA_XSI, "type",
                                            prefix + ":type", "CDATA",
                                            context.attributeQName2String(type.getQName()));
                }
            }
        }

        // Open the element tag and write out the attributes.
        // If there are no child elements or text values,
        // there's nothing more to write.

        String namespaceURI = el.getNamespaceURI();
        String localPart    = el.getLocalName();
        if ((namespaceURI == null) || (namespaceURI.length() == 0)) {
            localPart = el.getNodeName();
        }
        QName qName = new QName(namespaceURI, localPart);

        Node child = el.getFirstChild();
        if (child == null) {
            if(attributes == null)
                attributes = new AttributesImpl();

            // SOAP 1.0 uses xsi:null and SOAP 1.1 uses xsi:nil
            String prefix = context.getPrefixForURI("http://www.w3.org/2001/XMLSchema-instance", "");
            attributes.addAttribute(Constants.URI_2001_SCHEMA_XSI, "nil",
                                    prefix + ":nil", "CDATA", "true");
        }
        context.startElement(qName, attributes);

        // Iterate over all the children, serializing them one by one.  If
        // the child is an element, we need to reconstitute the XSType before
        // passing it to the writeElement method so that it can be properly
        // 'written'.

        while (child != null) {
            XSType childType = null;
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (type != null && type instanceof XSComplexType) {
                    XSComplexType ctype = (XSComplexType)type;
                    childType = ctype.getChildType((Element)child);
                }
                writeElement((Element)child, childType, null, context);
            } else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                context.writeString("<![CDATA[");
                context.writeString(child.getNodeValue());
                context.writeString("]]>");
            } else if (child.getNodeType() == Node.COMMENT_NODE) {
                context.writeString("<!--");
                context.writeString(child.getNodeValue());
                context.writeString("-->");
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                context.writeSafeString(child.getNodeValue());
            }
            child = child.getNextSibling();
        }

        // Close the start element tag(s) and send the element to the serialization
        // target.  This pops the namespace mappings added via the call to startElement.

        context.endElement();
    }

    private static int getXSITypeIndex(Attributes attributes)
    {
        // look in attributes; if not found, -1
        if(attributes == null)
            return -1;

        for(int i = 0; i < attributes.getLength(); i++) {
            String nsuri = attributes.getURI(i);
            String name  = attributes.getLocalName(i);
            if ((nsuri != null) && (nsuri.length() > 0) &&
                    Constants.isSchemaXSI(nsuri) && "type".equals(name))
                return i;
        }
        return -1;
    }

    public String getMechanismType()
    {
        return "Axis SAX Mechanism";
    }

    public Element writeSchema(Class javaType,
                               Types types) throws Exception
    {
        return null;
    }


    private static class Factory extends BaseSerializerFactory
    {
        /**
         * Create a factory for the RPCParamSerializer.
         */
        public Factory()
        {
            super(RPCParamSerializer.class);
        }
    }
}

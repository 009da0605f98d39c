/*
 * Builds SOAP structures that carry a single string child. A subclass supplies toText and
 * fromText; marshall writes the structure header, the child through the mapping registry and the
 * closing tag, and unmarshall reads the child back as a String and hands it to fromText.
 */
package com.pelvonia.asteria.security.aac;

import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts a value of one class to and from a SOAP-encoded structure with one string child
 * (PasswordSerializer, RoleSerializer).
 */
public abstract class StringStructureSerializer implements Serializer, Deserializer {
    /**
     * Accepted class of marshalled values, and the type of the Bean that unmarshall returns.
     */
    private final Class _type;
    private final String _child;

    protected StringStructureSerializer(Class type, String child) {
        _type = type;
        _child = child;
    }

    /** The text of the child element. */
    protected abstract String toText(Object src);

    /** The value made from the child element's text. */
    protected abstract Object fromText(String text);

    public void marshall(String inScopeEncStyle, Class javaType, Object src,
            Object context, Writer sink, NSStack nsStack,
            XMLJavaMappingRegistry xjmr, SOAPContext ctx)
            throws IllegalArgumentException, IOException {
        nsStack.pushScope();
        // Null passes this check and is written as a null structure, not as an error.
        if ((src != null) && (!_type.isInstance(src))) {
            throw new IllegalArgumentException();
        }
        if (src == null) {
            SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType,
                    context, sink, nsStack, xjmr);
        } else {
            SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType,
                    context, sink, nsStack, xjmr);
            sink.write(StringUtils.lineSeparator);

            // The child gets its own namespace scope, so declarations made while writing it stay
            // out of the enclosing structure.
            nsStack.pushScope();
            xjmr.marshall(inScopeEncStyle, String.class,
                    toText(src), _child, sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();

            // The closing tag uses context, the element name the structure header opened.
            sink.write("</" + context + '>');
        }
        nsStack.popScope();
    }

    public Bean unmarshall(String inScopeEncStyle, QName elementType,
            Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
            throws IllegalArgumentException {
        Element root = (Element) src;
        // A structure marked null becomes a Bean with a null value, and fromText is never called
        // for it.
        if (SoapEncUtils.isNull(root)) {
            return new Bean(_type, null);
        }
        // The child is read as a String under the name given to the constructor, then fromText
        // turns it back into the value.
        String value = (String) Marshaller.getItemNoNull(inScopeEncStyle, xjmr,
                ctx, root, _child, String.class);
        return new Bean(_type, fromText(value));
    }
}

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
 * Converts a Role to and from a SOAP-encoded structure with one child, "name".
 */
public class RoleSerializer implements Serializer, Deserializer {
    public void marshall(String inScopeEncStyle, Class javaType, Object src,
            Object context, Writer sink, NSStack nsStack,
            XMLJavaMappingRegistry xjmr, SOAPContext ctx)
            throws IllegalArgumentException, IOException {
        nsStack.pushScope();
        if ((src != null) && (!(src instanceof Role))) {
            throw new IllegalArgumentException();
        }
        if (src == null) {
            SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType,
                    context, sink, nsStack, xjmr);
        } else {
            SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType,
                    context, sink, nsStack, xjmr);
            sink.write(StringUtils.lineSeparator);

            nsStack.pushScope();
            xjmr.marshall(inScopeEncStyle, String.class,
                    ((Role) src).getRolename(), "name", sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();

            sink.write("</" + context + '>');
        }
        nsStack.popScope();
    }

    public Bean unmarshall(String inScopeEncStyle, QName elementType,
            Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
            throws IllegalArgumentException {
        Element root = (Element) src;
        if (SoapEncUtils.isNull(root)) {
            return new Bean(Role.class, null);
        }
        String value = (String) Marshaller.getItemNoNull(inScopeEncStyle, xjmr,
                ctx, root, "name", String.class);
        return new Bean(Role.class, new Role(value));
    }
}

/*
 * Converts RoleGroup objects to and from SOAP-encoded XML structures for the Apache SOAP mapping
 * registry. marshall writes a structure header, then a "name" child and a "roles" child whose
 * encoding is delegated to the registry, then closes the element named by context. unmarshall
 * reads those same two children back through the Marshaller helpers and rebuilds the group. A null
 * group is written and read as a null structure.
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

public class RoleGroupSerializer implements Serializer, Deserializer {
    public void marshall(String inScopeEncStyle, Class javaType, Object src,
            Object context, Writer sink, NSStack nsStack,
            XMLJavaMappingRegistry xjmr, SOAPContext ctx)
            throws IllegalArgumentException, IOException {

        nsStack.pushScope();

        // Only a RoleGroup or null is accepted; any other type is rejected before anything is
        // written to the sink.
        if ((src != null) && (!(src instanceof RoleGroup))) {
            throw new IllegalArgumentException();
        }

        if (src == null) {
            SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType,
                    context, sink, nsStack, xjmr);
        } else {
            RoleGroup rolegroup = (RoleGroup) src;

            SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType,
                    context, sink, nsStack, xjmr);
            sink.write(StringUtils.lineSeparator);

            // Each child element gets its own namespace scope, so prefixes declared while writing
            // it do not leak into the following sibling.
            nsStack.pushScope();
            xjmr
                    .marshall(inScopeEncStyle, String.class,
                            rolegroup.getRolename(), "name", sink, nsStack,
                            ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();

            nsStack.pushScope();
            // Null roles are still written, as a null structure typed IRole[], so the "roles"
            // element is always present in the output.
            if (rolegroup.getRoles() == null) {
                SoapEncUtils.generateNullStructure(inScopeEncStyle,
                        IRole[].class, "roles", sink, nsStack, xjmr);
            } else {
                xjmr.marshall(inScopeEncStyle, IRole[].class, rolegroup
                        .getRoles(), "roles", sink, nsStack, ctx);
            }
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();

            // The closing tag reuses context as the element name, matching the opening tag written
            // by generateStructureHeader.
            sink.write("</" + context + '>');
        }

        nsStack.popScope();
    }

    public Bean unmarshall(String inScopeEncStyle, QName elementType,
            Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
            throws IllegalArgumentException {
        Element root = (Element) src;

        if (SoapEncUtils.isNull(root)) {
            return new Bean(RoleGroup.class, null);
        }

        // Name is read with getItemNoNull, while roles use getItem, so the roles element may be
        // absent or null.
        String name = (String) Marshaller.getItemNoNull(inScopeEncStyle, xjmr,
                ctx, root, "name", String.class);
        IRole[] roles = (IRole[]) Marshaller.getItem(inScopeEncStyle,
                xjmr, ctx, root, "roles", IRole[].class);

        RoleGroup rolegroup = new RoleGroup(name);
        rolegroup.setRoles(roles);

        return new Bean(IRole.class, rolegroup);
    }
}

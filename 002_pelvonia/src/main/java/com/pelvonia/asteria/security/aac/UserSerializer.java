/*
 * Converts User objects to and from SOAP-encoded XML structs for the Apache SOAP mapping registry.
 * Marshalling writes child elements id, name, password, group, roles and attributes in that order.
 * The registry handles each child except attributes, which go through a shared map serializer.
 * Unmarshalling finds the same children by name. Roles travel as a List, copied from the IRole
 * array on output and back into one on input. A null User becomes a null structure in either
 * direction.
 */
package com.pelvonia.asteria.security.aac;

import com.pelvonia.asteria.soap.Marshaller;
import com.pelvonia.asteria.soap.serializer.MapSerializable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserSerializer implements Serializer, Deserializer {
  /**
   * Handles the attributes map in both directions, in place of the registry lookup used for the
   * other fields.
   */
  private final MapSerializable _mapser = new MapSerializable();


  @Override
  public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context,
    Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
    throws IllegalArgumentException, IOException {

    nsStack.pushScope();

    // Null is allowed and written as a null structure; any other non-User value is rejected.
    if (src != null && !(src instanceof User)) {
      throw new IllegalArgumentException();
    }

    if (src == null) {
      SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
    }
    else {
      User user = (User)src;

      // Opens the element named by context; its closing tag is written by hand after the last
      // child.
      SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
      sink.write(StringUtils.lineSeparator);

      // Each child gets its own namespace scope so that declarations made for one field do not
      // carry into the next.
      nsStack.pushScope();
      // The ID is boxed so the registry picks the Long serializer.
      xjmr.marshall(inScopeEncStyle, Long.class, new Long(user.getID()), "id", sink, nsStack, ctx);
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      nsStack.pushScope();
      xjmr.marshall(inScopeEncStyle, String.class, user.getName(), "name", sink, nsStack, ctx);
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      nsStack.pushScope();
      xjmr.marshall(inScopeEncStyle, Password.class, user.getPassword(), "password", sink, nsStack, ctx);
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      nsStack.pushScope();
      xjmr.marshall(inScopeEncStyle, Group.class, user.getGroup(), "group", sink, nsStack, ctx);
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      nsStack.pushScope();
      // A null roles array still yields a roles element, marked null and typed as List.
      if (user.getRoles() == null) {
        SoapEncUtils.generateNullStructure(inScopeEncStyle, List.class, "roles", sink, nsStack, xjmr);
      }
      else {
        IRole[] roles = user.getRoles();
        // For example, roles {a, b} become a two-element list [a, b] in the same order, which the
        // registry then marshalls as a List.
        List list = new ArrayList(roles.length);

        for (int i=0; i<roles.length; ++i) {
          list.add(roles[i]);
        }
        xjmr.marshall(inScopeEncStyle, List.class, list, "roles", sink, nsStack, ctx);
      }
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      nsStack.pushScope();
      _mapser.marshall(inScopeEncStyle, Map.class, user.getAttributes(), "attributes", sink, nsStack, xjmr, ctx);
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      // context doubles as the element name, matching the header opened above.
      sink.write("</" + context + '>');
    }

    nsStack.popScope();
  }


  @Override
  public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src,
    XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException {

    Element root = (Element)src;

    if (SoapEncUtils.isNull(root)) {
      return new Bean(User.class, null);
    }

    // These four children must be present and non-null; roles and attributes are optional.
    Long id = (Long)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "id", Long.class);
    String name = (String)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "name", String.class);
    Password password = (Password)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "password", Password.class);
    Group group = (Group)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "group", Group.class);

    Object o = Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root, "roles");
    // Roles must either be absent or decode to a List.
    if (o != null && !(o instanceof List)) {
      throw new IllegalArgumentException();
    }

    User user = new User(id, group, name, password);

    if (o != null) {
      List list = (List)o;
      IRole[] roles = new IRole[list.size()];

      Iterator it = list.iterator();
      // The loop is bounded by the list size, and elements stay in list order; a non-IRole element
      // fails the cast.
      for (int i=0; i<roles.length; ++i) {
        roles[i] = (IRole)it.next();
      }
      user.setRoles(roles);
    }

    Element elem = Marshaller.getChildElement(root, "attributes");

    if (elem != null) {
      // The element's own SOAP encodingStyle attribute overrides the inherited style.
      String declEncStyle = DOMUtils.getAttributeNS(elem, "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle");
      String actualEncStyle = (declEncStyle != null) ? declEncStyle : inScopeEncStyle;

      QName declItemType = SoapEncUtils.getTypeQName(elem);
      QName actualItemType = declItemType;
      Bean beanItem = _mapser.unmarshall(actualEncStyle, actualItemType, elem, xjmr, ctx);

      // Any result that is not a Map is ignored, and the attributes stay unset.
      if (beanItem != null && beanItem.value != null && beanItem.value instanceof Map) {
        user.setAttributes((Map)beanItem.value);
      }
    }

    return new Bean(User.class, user);
  }
}

/*
 * Converts Group objects to and from SOAP-encoded XML structs for the Apache SOAP type-mapping
 * registry. marshall writes a struct with child elements named id, name, roles and attributes, and
 * unmarshall reads those same names back to rebuild the Group. The id, name and roles are handled
 * through the registry, while a single MapSerializable instance, shared by both directions,
 * handles the attributes map. The child element names must stay in step between the two methods.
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

public class GroupSerializer implements Serializer, Deserializer {

	/**
	 * Created once per serializer and reused for the attributes map in both marshall and
	 * unmarshall.
	 */
	private final MapSerializable _mapser;
	
	public GroupSerializer() {
		_mapser = new MapSerializable();
	}

	public void marshall(String inScopeEncStyle, 
			Class javaType, Object src, Object context, Writer sink, NSStack nsStack, 
			XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, IOException {
		// This outer scope brackets the whole element and is matched by the pop at the end of the
		// method.
		nsStack.pushScope();
		if ( src != null && !(src instanceof Group) ) {
			throw new IllegalArgumentException();
		}
		if ( src == null ) {
			SoapEncUtils.generateNullStructure( inScopeEncStyle, javaType, context, sink, nsStack, xjmr );
		} else {
			final Group group = (Group) src;
			
			SoapEncUtils.generateStructureHeader(
				inScopeEncStyle, javaType, context, sink, nsStack, xjmr );
			sink.write( StringUtils.lineSeparator );

			nsStack.pushScope();
			// The id is boxed as a Long, so the registry picks its Long serializer and unmarshall
			// can cast the result back to Long.
			xjmr.marshall( inScopeEncStyle, Long.class, new Long( group.getID() ), "id", sink, nsStack, ctx );
			sink.write( StringUtils.lineSeparator );
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall( inScopeEncStyle, String.class, group.getCanonicalName(), "name", sink, nsStack, ctx );
			sink.write( StringUtils.lineSeparator );
			nsStack.popScope();
			
			nsStack.pushScope();
			if ( group.getRoles() == null ) {
				SoapEncUtils.generateNullStructure(inScopeEncStyle, List.class, "roles", sink, nsStack, xjmr);
			} else {
				IRole[] roles = group.getRoles();
				// The array is copied into a List because the roles are marshalled, and later read
				// back, as a List; for example, three roles become a list of three items.
				final List list = new ArrayList( roles.length );
				for (int i = 0; i < roles.length; i++) {
					list.add( roles[i] );
				}
				xjmr.marshall( inScopeEncStyle, List.class, list, "roles", sink, nsStack, ctx );
			}
			sink.write( StringUtils.lineSeparator );
			nsStack.popScope();

			nsStack.pushScope();
			_mapser.marshall( inScopeEncStyle, Map.class, group.getAttributes(), "attributes", sink, nsStack, xjmr, ctx );
			sink.write( StringUtils.lineSeparator );
			nsStack.popScope();
			// The closing tag reuses context as the element name, matching the header that
			// generateStructureHeader opened.
			sink.write( "</" + context + '>' );
		}
		nsStack.popScope();
	}

	public Bean unmarshall(String inScopeEncStyle, QName elementType, 
			Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException {
		
		final Element root = (Element) src;
		if ( SoapEncUtils.isNull( root ) ) {
			return new Bean( Group.class, null );
		} else {
			final Long id = (Long) Marshaller.getItemNoNull( inScopeEncStyle, xjmr, ctx, root, "id", Long.class );
			final String name = (String) Marshaller.getItemNoNull( inScopeEncStyle, xjmr, ctx, root, "name", String.class );

			final Object o = Marshaller.getItem( inScopeEncStyle, xjmr, ctx, root, "roles" );
			// The roles item must be absent or a List; any other type makes unmarshall throw
			// IllegalArgumentException.
			if ( o == null || o instanceof List ) {
				final Group group = new Group( id.longValue(), name );
				if (o != null) {
					List list = (List) o;
					IRole[] roles = new IRole[ list.size() ];
					Iterator it = list.iterator();
					// The loop is bounded by the array length taken from list.size(), and each
					// item is cast to IRole, so an item of another type raises ClassCastException.
					for (int i = 0 ; i < roles.length ; i ++) {
						roles[i] = (IRole) it.next();
					}
					group.setRoles(roles);
				}
			
				Element elem = Marshaller.getChildElement( root, "attributes" );
				if ( elem != null ) {
					// An encodingStyle attribute declared on the attributes element overrides the
					// inherited style.
					String declEncStyle = DOMUtils.getAttributeNS(
						elem, "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle" );
					String actualEncStyle = declEncStyle != null ? declEncStyle : inScopeEncStyle;

					QName declItemType = SoapEncUtils.getTypeQName(elem);
					QName actualItemType = declItemType != null ? declItemType : null;
					
					Bean beanItem = _mapser.unmarshall(actualEncStyle, actualItemType, elem, xjmr, ctx);
					// The attributes are set only when the map deserializer returns a Map;
					// otherwise the Group keeps the attributes it was constructed with.
					if ( beanItem != null && beanItem.value != null && beanItem.value instanceof Map ) {
						group.setAttributes((Map) beanItem.value);
					}
				}
			
				return new Bean( Group.class, group );
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

}

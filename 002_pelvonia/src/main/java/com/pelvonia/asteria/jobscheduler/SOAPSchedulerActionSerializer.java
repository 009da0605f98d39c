/*
 * Converts a SOAPSchedulerAction to and from a SOAP-encoded structure for the Apache SOAP mapping
 * registry. marshall writes a structure header and then eight child elements in a fixed order,
 * passing each one through the registry. unmarshall reads the same element names back through the
 * Marshaller helpers and rebuilds the action from its constructor and setters. The element names
 * on the two sides must stay identical or a round trip loses fields.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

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

public class SOAPSchedulerActionSerializer implements Serializer, Deserializer {

	/**
	 * Constructs the SOAPSchedulerActionSerializer.
	 */
	public SOAPSchedulerActionSerializer() {
	}

	/**
	 * A null source becomes a null structure. Any other object that is not a SOAPSchedulerAction
	 * is rejected with IllegalArgumentException before anything is written.
	 */
	public void marshall(String inScopeEncStyle, Class javaType,
			Object src, Object context, Writer sink, NSStack nsStack,
			XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		throws IllegalArgumentException, IOException
	{
		// Make a scope on the namespace stack.
		nsStack.pushScope();

		// There is nothing much to do if source is null...
		if (src != null && !(src instanceof SOAPSchedulerAction))
			throw new IllegalArgumentException();
		else if (src == null)
			SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
		else {
			SOAPSchedulerAction p = (SOAPSchedulerAction)src;
			List l = null;

			// The header opens an element named by context, and the closing tag at the end of this
			// branch is built from the same context, so the two always match.
			SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
			sink.write(StringUtils.lineSeparator);

			// Write the 'url' property
			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, String.class, p.getURL(),
					"url", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the 'username' property
			nsStack.pushScope();
			// A null username is written as an explicit null structure rather than handed to the
			// registry. The url, targetObjectURI and methodName fields get no such check.
			if (p.getUsername() == null)
				SoapEncUtils.generateNullStructure(inScopeEncStyle, String.class, "username", sink, nsStack, xjmr);
			else
				xjmr.marshall(inScopeEncStyle, String.class, p.getUsername(),
						"username", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the 'password' property
			nsStack.pushScope();
			// A null password is handled the same way as a null username.
			if (p.getPassword() == null)
				SoapEncUtils.generateNullStructure(inScopeEncStyle, String.class, "password", sink, nsStack, xjmr);
			else
				xjmr.marshall(inScopeEncStyle, String.class, p.getPassword(),
						"password", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the 'timeout' property
			nsStack.pushScope();
			// The timeout is a primitive int boxed here, so a timeout element is always written.
			xjmr.marshall(inScopeEncStyle, Integer.class, new Integer(p.getTimeout()),
					"timeout", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the 'targetObjectURI' property
			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, String.class, p.getTargetObjectURI(),
					"targetObjectURI", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the 'methodName' property
			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, String.class, p.getMethodName(),
					"methodName", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the 'methodArgs' property
			nsStack.pushScope();
			// The variable l is reused for both lists. Each list is marshalled as List.class, so
			// the serializer registered for List, ListSerializable in SchedulerClient, writes it.
			l = p.getArgs();
			xjmr.marshall(inScopeEncStyle, List.class, l,
					"methodArgs", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the 'mapList' property
			nsStack.pushScope();
			l = p.getMapList();
			xjmr.marshall(inScopeEncStyle, List.class, l,
					"mapList", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Write the tail of the structure
			sink.write("</" + context + '>');
		}

		// Pops the scope pushed at entry, on both the null and the non-null path.
		nsStack.popScope();
	}

	/**
	 * A structure flagged as null yields a Bean holding null. Otherwise url, targetObjectURI,
	 * methodName, methodArgs and mapList are read with getItemNoNull, while username, password and
	 * timeout use getItem.
	 */
	public Bean unmarshall(String inScopeEncStyle, QName elementType,
	    Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
	    throws IllegalArgumentException {

		SOAPSchedulerAction p = null;
		Element structRoot = (Element)src;

		// Return null if appropriate.
		if (SoapEncUtils.isNull(structRoot))
			return new Bean(SOAPSchedulerAction.class, null);

		// 'url' property
		String url = (String)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx,
				structRoot, "url", String.class);

		// 'username' property
		String username = (String)Marshaller.getItem(inScopeEncStyle, xjmr, ctx,
				structRoot, "username", String.class);

		// 'password' property
		String password = (String)Marshaller.getItem(inScopeEncStyle, xjmr, ctx,
				structRoot, "password", String.class);

		// 'timeout' property
		Integer timeout = (Integer)Marshaller.getItem(inScopeEncStyle, xjmr, ctx,
				structRoot, "timeout", Integer.class);

		// 'targetObjectURI' property
		String targetObjectURI = (String)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx,
				structRoot, "targetObjectURI", String.class);

		// 'methodName' property
		String methodName = (String)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx,
				structRoot, "methodName", String.class);

		// 'methodArgs' property
		List methodArgs = (List)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx,
				structRoot, "methodArgs");

		// 'mapList' property
		List mapList = (List)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx,
				structRoot, "mapList");

		// Only url, targetObjectURI and methodName go through the constructor; the lists and
		// credentials are applied afterwards by setters.
		p = new SOAPSchedulerAction(url, targetObjectURI, methodName);
		p.setArgs(methodArgs);
		p.setMapList(mapList);
		// Username and password are always set together, even when either is null.
		p.setUsernamePassword(username, password);
		// A null timeout leaves setTimeout uncalled, so the action keeps whatever timeout its
		// constructor set.
		if (timeout != null)
			p.setTimeout(timeout.intValue());
		return new Bean(SOAPSchedulerAction.class, p);
	}

}

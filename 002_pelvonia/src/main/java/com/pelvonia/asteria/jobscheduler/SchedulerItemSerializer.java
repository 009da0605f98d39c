/*
 * Encodes a SchedulerItem as a SOAP-encoded struct and decodes it back, acting as both serializer
 * and deserializer for the mapping registry. marshall writes a struct header named by the context
 * argument, then nine child elements in a fixed order, each in its own namespace scope, and then
 * closes the struct by hand. unmarshall looks those children up by the same element names and
 * rebuilds the item through its nine-argument constructor, so an element renamed on one side must
 * be renamed on the other. Nested values are handed back to the registry, which needs mappings for
 * String, Date, ScheduleInfo, both action types, Integer and Long.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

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

public class SchedulerItemSerializer
	implements Serializer, Deserializer
{
	/**
	 * Writes src as an element named by context. A null src becomes a null-marked element, and any
	 * object other than a SchedulerItem is rejected with IllegalArgumentException before anything
	 * is written.
	 */
	public void marshall(
		String inScopeEncStyle, Class javaType, Object src, Object context,
		Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, 
		SOAPContext ctx)
		throws IllegalArgumentException, IOException
	{
		// The outer scope wraps the whole struct and is popped at the end, after both the null and
		// the non-null branch.
		nsStack.pushScope();
		
		if (src != null && !(src instanceof SchedulerItem)) {
			throw new IllegalArgumentException();
		}
		
		if (src == null) {
			SoapEncUtils.generateNullStructure(
				inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
		}
		else {
			SchedulerItem item = (SchedulerItem) src;
			
			// struct
			SoapEncUtils.generateStructureHeader(
				inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
			// Puts each child element on its own line; the same separator follows every child
			// below.
			sink.write(StringUtils.lineSeparator);
			
			// id
			{
				// Each child gets its own scope so that namespace declarations emitted for one
				// field do not carry over to the next sibling.
				nsStack.pushScope();
				
				if (item.getID() == null) {
					SoapEncUtils.generateNullStructure(
						inScopeEncStyle, String.class, "id", sink, nsStack, xjmr);
				}
				else {
					xjmr.marshall(inScopeEncStyle, String.class, 
						item.getID(), "id", sink, nsStack, ctx);
				}
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// createdDatetime
			{
				nsStack.pushScope();
				
				if (item.getCreatedDatetime() == null) {
					SoapEncUtils.generateNullStructure(
						inScopeEncStyle, Date.class, "created", sink, nsStack, xjmr);
				}
				else {
					xjmr.marshall(inScopeEncStyle, Date.class, 
						item.getCreatedDatetime(), "created", sink, nsStack, ctx);
				}
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// info
			{
				nsStack.pushScope();
				
				// Unlike id, the dates and action, info is passed to the registry without a null
				// check, so a null info is left to the ScheduleInfo mapping.
				xjmr.marshall(inScopeEncStyle, ScheduleInfo.class, 
					item.getInfo(), "info", sink, nsStack, ctx);
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// action
			{
				nsStack.pushScope();
				
				// The action is marshalled under its concrete class so the registry picks the
				// matching serializer. A null action and an action of any other SchedulerAction
				// subtype are both written as a null action element.
				if (item.getAction() == null) {
					SoapEncUtils.generateNullStructure(
						inScopeEncStyle, SchedulerAction.class, "action", sink, nsStack, xjmr);
				}
				else if (item.getAction() instanceof SOAPSchedulerAction) {
					xjmr.marshall(inScopeEncStyle, SOAPSchedulerAction.class, 
						(SOAPSchedulerAction) item.getAction(), "action", sink, 
						nsStack, ctx);
				}
				else if (item.getAction() instanceof JavaSchedulerAction) {
					xjmr.marshall(inScopeEncStyle, JavaSchedulerAction.class, 
						(JavaSchedulerAction) item.getAction(), "action", sink, 
						nsStack, ctx);
				}
				else {
					SoapEncUtils.generateNullStructure(
						inScopeEncStyle, SchedulerAction.class, "action", sink, nsStack, xjmr);
				}
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// lastExecDatetime
			{
				nsStack.pushScope();
				
				if (item.getLastExecDatetime() == null) {
					SoapEncUtils.generateNullStructure(
						inScopeEncStyle, Date.class, "lastExec", sink, nsStack, xjmr);
				}
				else {
					xjmr.marshall(inScopeEncStyle, Date.class, 
						item.getLastExecDatetime(), "lastExec", sink, nsStack, ctx);
				}
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// nextExecDatetime
			{
				nsStack.pushScope();
				
				if (item.getNextExecDatetime() == null) {
					SoapEncUtils.generateNullStructure(
						inScopeEncStyle, Date.class, "nextExec", sink, nsStack, xjmr);
				}
				else {
					xjmr.marshall(inScopeEncStyle, Date.class, 
						item.getNextExecDatetime(), "nextExec", sink, nsStack, ctx);
				}
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// status
			{
				nsStack.pushScope();
				
				// The numeric fields are wrapped with Integer.valueOf and Long.valueOf so the
				// registry can look them up by their wrapper classes.
				xjmr.marshall(inScopeEncStyle, Integer.class, 
					Integer.valueOf(item.getStatus()), "status", sink, nsStack, ctx);
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// execCount
			{
				nsStack.pushScope();
				
				xjmr.marshall(inScopeEncStyle, Long.class, 
					Long.valueOf(item.getExecCount()), "execCount", sink, nsStack, ctx);
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// skipCount
			{
				nsStack.pushScope();
				
				xjmr.marshall(inScopeEncStyle, Long.class, 
					Long.valueOf(item.getSkipCount()), "skipCount", sink, nsStack, ctx);
				sink.write(StringUtils.lineSeparator);
				
				nsStack.popScope();
			}
			
			// generateStructureHeader opened an element named by context, so the closing tag must
			// use that same name.
			sink.write("</" + context + '>');
		}
				
		nsStack.popScope();
	}
	
	/**
	 * Returns a Bean holding null when the element carries the SOAP null marker. Otherwise it
	 * reads each child by the names marshall writes and builds a SchedulerItem.
	 */
	public Bean unmarshall(
		String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr, 
		SOAPContext ctx)
		throws IllegalArgumentException
	{	
		// The cast requires the node to be a DOM Element; any other node type throws
		// ClassCastException.
		Element root = (Element) src;
		
		if (SoapEncUtils.isNull(root)) {
			return new Bean(SchedulerItem.class, null);
		}
		
		// id
		String id = (String) Marshaller.getItemNoNull(
			inScopeEncStyle, xjmr, ctx, root, "id", String.class);
		
		// createdDatetime
		Date createdDatetime = (Date) Marshaller.getItemNoNull(
			inScopeEncStyle, xjmr, ctx, root, "created", Date.class);
		
		// info
		ScheduleInfo info = (ScheduleInfo) Marshaller.getItemNoNull(
			inScopeEncStyle, xjmr, ctx, root, "info", ScheduleInfo.class);
		
		// action
		SchedulerAction action = (SchedulerAction) Marshaller.getItem(
			inScopeEncStyle, xjmr, ctx, root, "action");
		
		// lastExecDatetime
		Date lastExecDatetime = (Date) Marshaller.getItem(
			inScopeEncStyle, xjmr, ctx, root, "lastExec", Date.class);
		
		// nextExecDatetime
		Date nextExecDatetime = (Date) Marshaller.getItem(
			inScopeEncStyle, xjmr, ctx, root, "nextExec", Date.class);
		
		// status
		Integer status = (Integer) Marshaller.getItemNoNull(
			inScopeEncStyle, xjmr, ctx, root, "status", Integer.class);
		
		// execCount
		Long execCount = (Long) Marshaller.getItemNoNull(
			inScopeEncStyle, xjmr, ctx, root, "execCount", Long.class);
		
		// skipCount
		Long skipCount = (Long) Marshaller.getItemNoNull(
			inScopeEncStyle, xjmr, ctx, root, "skipCount", Long.class);

		// id, created, info, status and both counts are read with getItemNoNull, while action,
		// lastExec and nextExec use getItem. action is the only child read without a target class.
		SchedulerItem item = new SchedulerItem(
			id, createdDatetime, info, action, lastExecDatetime, nextExecDatetime, 
			status, execCount, skipCount);
		
		return new Bean(SchedulerItem.class, item);
	}
}

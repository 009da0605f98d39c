/*
 * Converts ScheduleRepeat objects to and from a SOAP-encoded struct, acting as both the Apache
 * SOAP serializer and deserializer. marshall writes repeaterType first and then branches on it:
 * INTERVAL writes the interval and optional valid-time bounds, and any other type writes
 * iteratorType, the iterator bit set and kickTime. unmarshall reads repeaterType first and
 * branches the same way. On the wire, times travel as this package's LocalTime bean, and two
 * private helpers convert them to and from java.time.LocalTime. Each member is written inside its
 * own pushed namespace scope, which is popped after the member and its line separator.
 */
package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;
import java.util.BitSet;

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
import org.w3c.dom.NodeList;

public class ScheduleRepeatSerializer implements Serializer, Deserializer {
	/**
	 * A null src is written as a null structure named by context, and a src of any other class
	 * than ScheduleRepeat is rejected. The scope pushed just below wraps the whole struct and is
	 * popped at the end.
	 */
	public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context, Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException, IOException {
		nsStack.pushScope();

		// The type check runs before anything reaches the sink, so a wrong type leaves no partial
		// output.
		if (src != null && !(src instanceof ScheduleRepeat)) {
			throw new IllegalArgumentException();
		}

		if (src == null) {
			SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
		} else {
			ScheduleRepeat sr = (ScheduleRepeat) src;

			// Start of struct.
			SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
			sink.write(StringUtils.lineSeparator);

			// Member: repeaterType
			nsStack.pushScope();
			ScheduleRepeat.RepeaterType rt = sr.getRepeaterType();
			// The repeater type goes out in its string form, which unmarshall turns back into the
			// type with RepeaterType.unmarshall.
			String s = rt.marshall();
			xjmr.marshall(inScopeEncStyle, String.class, s, "repeaterType", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// marshall sends every type other than INTERVAL down the iterator branch, while
			// unmarshall accepts only INTERVAL and ITERATOR.
			if (ScheduleRepeat.RepeaterType.INTERVAL.equals(rt)) {
				// Member: interval
				nsStack.pushScope();
				// The interval is boxed as a Long because unmarshall insists that the decoded
				// interval value is a Long.
				xjmr.marshall(inScopeEncStyle, Long.class, new Long(sr.getInterval()), "interval", sink, nsStack, ctx);
				sink.write(StringUtils.lineSeparator);
				nsStack.popScope();

				// Member: valid time start
				LocalTime lc = toWire(sr.getValidTimeStart());
				// A null valid-time bound is left out of the struct entirely. kickTime and
				// iterator differ: they are written as explicit null structures.
				if (lc != null) {
					nsStack.pushScope();
					xjmr.marshall(inScopeEncStyle, LocalTime.class, lc, "validTimeStart", sink, nsStack, ctx);
					sink.write(StringUtils.lineSeparator);
					nsStack.popScope();
				}

				// Member: valid time end
				lc = toWire(sr.getValidTimeEnd());
				if (lc != null) {
					nsStack.pushScope();
					xjmr.marshall(inScopeEncStyle, LocalTime.class, lc, "validTimeEnd", sink, nsStack, ctx);
					sink.write(StringUtils.lineSeparator);
					nsStack.popScope();
				}
			} else {
				// Member: iteratorType
				nsStack.pushScope();
				ScheduleRepeat.IteratorType it = sr.getIteratorType();
				s = it.marshall();
				xjmr.marshall(inScopeEncStyle, String.class, s, "iteratorType", sink, nsStack, ctx);
				sink.write(StringUtils.lineSeparator);
				nsStack.popScope();

				// Member: iterator
				nsStack.pushScope();
				BitSet b = sr.getIterator();
				// A null bit set still produces an iterator element, marked null, so the member is
				// always present.
				if (b == null) {
					SoapEncUtils.generateNullStructure(inScopeEncStyle, BitSet.class, "iterator", sink, nsStack, xjmr);
				} else {
					xjmr.marshall(inScopeEncStyle, BitSet.class, b, "iterator", sink, nsStack, ctx);
				}
				sink.write(StringUtils.lineSeparator);
				nsStack.popScope();

				// Member: kickTime
				nsStack.pushScope();
				LocalTime lc = toWire(sr.getKickTime());
				if (lc == null) {
					SoapEncUtils.generateNullStructure(inScopeEncStyle, LocalTime.class, "kickTime", sink, nsStack, xjmr);
				} else {
					xjmr.marshall(inScopeEncStyle, LocalTime.class, lc, "kickTime", sink, nsStack, ctx);
				}
				sink.write(StringUtils.lineSeparator);
				nsStack.popScope();
			}

			// Finish off.
			sink.write("</" + context + '>');
		}
		nsStack.popScope();
	}

	public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException {
		// An element marked as null yields a Bean holding a null ScheduleRepeat rather than an
		// exception.
		Element root = (Element) src;
		if (SoapEncUtils.isNull(root)) {
			return new Bean(ScheduleRepeat.class, null);
		}

		// Get repeaterType item
		NodeList nl = root.getElementsByTagName("repeaterType");
		// getElementsByTagName searches all descendants, not only direct children. Exactly one
		// repeaterType element anywhere under root is required, and zero or several throw.
		if (nl == null || nl.getLength() != 1) throw new IllegalArgumentException();
		Bean b = Marshaller.getItemBean(inScopeEncStyle, xjmr, ctx, (Element) nl.item(0));
		// The repeater type must decode to a non-null String before RepeaterType.unmarshall maps
		// it.
		if (b == null || b.value == null || !(b.value instanceof String)) throw new IllegalArgumentException();
		ScheduleRepeat.RepeaterType rt = ScheduleRepeat.RepeaterType.unmarshall((String)b.value);

		if (ScheduleRepeat.RepeaterType.INTERVAL.equals(rt)) {
			// Get interval item
			nl = root.getElementsByTagName("interval");
			if (nl == null || nl.getLength() != 1) throw new IllegalArgumentException();
			b = Marshaller.getItemBean(inScopeEncStyle, xjmr, ctx, (Element) nl.item(0));
			if (b == null || b.value == null || !(b.value instanceof Long)) throw new IllegalArgumentException();

			// look for the valid start/end time
			ScheduleRepeat sr = new ScheduleRepeat(((Long)b.value).longValue());
			LocalTime lc1 = (LocalTime)Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root, "validTimeStart", LocalTime.class);
			LocalTime lc2 = (LocalTime)Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root, "validTimeEnd", LocalTime.class);
			sr.setValidTime(fromWire(lc1), fromWire(lc2));
			return new Bean(ScheduleRepeat.class, sr);
		} else if (ScheduleRepeat.RepeaterType.ITERATOR.equals(rt)) {
			// Get iteratorType item
			ScheduleRepeat.IteratorType it = ScheduleRepeat.IteratorType.unmarshall((String)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "iteratorType", String.class));
			// An iteratorType string that IteratorType.unmarshall cannot map comes back as null
			// and is rejected here.
			if (it == null) throw new IllegalArgumentException();
			// Get kickTime item
			LocalTime lc = (LocalTime)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "kickTime", LocalTime.class);
			ScheduleRepeat sr = new ScheduleRepeat(it, fromWire(lc));
			// Get iterator item and overwrite the default created by the constructor
			BitSet bs = (BitSet)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "iterator", BitSet.class);
			sr.setIterator(bs);
			return new Bean(ScheduleRepeat.class, sr);
		} else {
			// Any repeater type other than INTERVAL or ITERATOR cannot be rebuilt and is rejected.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * ScheduleRepeat keeps java.time.LocalTime; on the SOAP wire the times stay the bean
	 * LocalTime of this package, which the clients map.
	 */
	private static LocalTime toWire(java.time.LocalTime time) {
		// Only hour, minute and second are carried, so fractions of a second are dropped. For
		// example, 09:30:15.5 is sent as 9, 30, 15.
		return time == null ? null : new LocalTime(time.getHour(), time.getMinute(), time.getSecond());
	}

	private static java.time.LocalTime fromWire(LocalTime time) {
		// Converts the wire bean back into a time with the same hour, minute and second; null maps
		// to null.
		return time == null ? null : java.time.LocalTime.of(time.getHour(), time.getMinute(), time.getSecond());
	}
}

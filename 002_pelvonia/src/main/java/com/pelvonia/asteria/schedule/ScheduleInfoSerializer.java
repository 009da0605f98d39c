/*
 * Converts schedule descriptions to and from SOAP-encoded XML structures for the Apache SOAP type
 * mapping registry. marshall writes one structure element with a fixed sequence of named children
 * and hands each child value to the registry. unmarshall reads the same children back by name
 * through the Marshaller helpers, rejects input lacking required parts, and rebuilds a
 * ScheduleInfo from its constructor and setters. The child names written in marshall have to match
 * the names looked up in unmarshall, or fields are silently lost on the way back.
 */
package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;
import java.util.TimeZone;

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
 * One class serves both directions, so a single instance can be mapped as serializer and
 * deserializer for ScheduleInfo.
 */
public class ScheduleInfoSerializer implements Serializer, Deserializer
{
	public void marshall(String inScopeEncStyle,
							Class javaType,
							Object src,
							Object context,
							Writer sink,
							NSStack nsStack,
							XMLJavaMappingRegistry xjmr,
							SOAPContext ctx)
								throws IllegalArgumentException, IOException
	{
		// Pairs with the pop at the end, so namespace declarations made while writing this
		// structure do not stay visible to sibling elements.
		nsStack.pushScope();

		if (src != null && !(src instanceof ScheduleInfo)) {
			throw new IllegalArgumentException();
		}

		// A null source produces a single null-marked element named by context instead of a
		// structure with children.
		if (src == null) {
			SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType,
												context, sink, nsStack, xjmr);
		} else {
			ScheduleInfo scinfo = (ScheduleInfo)src;
			SoapEncUtils.generateStructureHeader(inScopeEncStyle,
												javaType, context,
												sink, nsStack, xjmr);
			// Line separators between children only make the XML readable and are not needed for
			// parsing.
			sink.write(StringUtils.lineSeparator);

			// Each child gets its own namespace scope that is popped right after it, so
			// declarations from one child never carry over to the next.
			nsStack.pushScope();
			// A null service name is written as an explicit null element rather than being passed
			// to the registry; username, start, repeat and lifetime below are passed through
			// unchecked.
			if (scinfo.getServicename() == null) {
				SoapEncUtils.generateNullStructure(inScopeEncStyle,
													String.class,
													"servicename",
													sink, nsStack, xjmr);
			} else {
				xjmr.marshall(inScopeEncStyle, String.class,
								scinfo.getServicename(), "servicename",
								sink, nsStack, ctx);
			}
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, String.class,
							scinfo.getUsername(), "username",
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, ScheduleStart.class,
							scinfo.getStart(), "start",
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, ScheduleRepeat.class,
							scinfo.getRepeat(), "repeat",
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, ScheduleLifetime.class,
							scinfo.getLifetime(), "lifetime",
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			// The primitive int is boxed because the registry marshals objects, and unmarshall
			// reads it back as an Integer.
			xjmr.marshall(inScopeEncStyle, Integer.class,
							new Integer(scinfo.getRestartAction()),
							"restartAction", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, Boolean.class,
							new Boolean(scinfo.getTempPause()),
							"tempPause", sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, Holiday.class,
							scinfo.getHoliday(), "holiday",
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			if (scinfo.getHolidayName() == null) {
				SoapEncUtils.generateNullStructure(inScopeEncStyle,
													String.class,
													"holidayName",
													sink, nsStack, xjmr);
			} else {
				xjmr.marshall(inScopeEncStyle, String.class,
								scinfo.getHolidayName(), "holidayName",
								sink, nsStack, ctx);
			}
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			if (scinfo.getHolidayAction() == null) {
				SoapEncUtils.generateNullStructure(inScopeEncStyle,
													String.class,
													"holidayAction",
													sink, nsStack, xjmr);
			} else {
				// Holiday action and monthly index travel as strings from their own marshall
				// methods and are parsed back with the matching unmarshall methods.
				xjmr.marshall(inScopeEncStyle, String.class,
								scinfo.getHolidayAction().marshall(), "holidayAction",
								sink, nsStack, ctx);
			}
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, String.class,
							scinfo.getMonthlyIndex().marshall(), "monthlyIndex",
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			xjmr.marshall(inScopeEncStyle, TimeZone.class,
							scinfo.getTimeZone(), "timezone",
							sink, nsStack, ctx);
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			if (scinfo.getID() == null) {
				SoapEncUtils.generateNullStructure(inScopeEncStyle,
													String.class,
													"id",
													sink, nsStack, xjmr);
			} else {
				xjmr.marshall(inScopeEncStyle, String.class,
								scinfo.getID(), "id",
								sink, nsStack, ctx);
			}
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			nsStack.pushScope();
			if (scinfo.getFilename() == null) {
				SoapEncUtils.generateNullStructure(inScopeEncStyle,
													String.class,
													"filename",
													sink, nsStack, xjmr);
			} else {
				xjmr.marshall(inScopeEncStyle, String.class,
								scinfo.getFilename(), "filename",
								sink, nsStack, ctx);
			}
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// generateStructureHeader only opens the element, so the closing tag is written by
			// hand with the same context name.
			sink.write("</" + context + '>');
		}

		nsStack.popScope();
	}

	public Bean unmarshall(String inScopeEncStyle,
							QName elementType,
							Node src,
							XMLJavaMappingRegistry xjmr,
							SOAPContext ctx)
								throws IllegalArgumentException
	{
		Element root = (Element)src;

		// A nil-marked element yields a Bean whose value is null, mirroring the null branch of
		// marshall.
		if (SoapEncUtils.isNull(root)) {
			return new Bean(ScheduleInfo.class, null);
		}

		String servicename =
			(String)Marshaller.getItem(inScopeEncStyle,
										xjmr, ctx, root, "servicename", String.class);

		String username =
			(String)Marshaller.getItemNoNull(inScopeEncStyle,
												xjmr, ctx, root,
												"username", String.class);

		ScheduleStart start =
			(ScheduleStart)Marshaller.getItem(inScopeEncStyle,
												xjmr, ctx, root,
												"start", ScheduleStart.class);

		ScheduleRepeat repeat =
			(ScheduleRepeat)Marshaller.getItem(inScopeEncStyle,
												xjmr, ctx, root,
												"repeat", ScheduleRepeat.class);

		ScheduleLifetime lifetime =
			(ScheduleLifetime)Marshaller.getItem(inScopeEncStyle,
													xjmr, ctx, root,
													"lifetime", ScheduleLifetime.class);

		Integer restartAction =
			(Integer)Marshaller.getItem(inScopeEncStyle,
										xjmr, ctx, root,
										"restartAction", Integer.class);

		Boolean tempPause =
			(Boolean)Marshaller.getItem(inScopeEncStyle,
										xjmr, ctx, root,
										"tempPause", Boolean.class);

		Holiday holiday =
			(Holiday)Marshaller.getItem(inScopeEncStyle,
										xjmr, ctx, root,
										"holiday", Holiday.class);

		String holidayname =
			(String)Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root,
										"holidayName", String.class);

		ScheduleInfo.HolidayAction holidayAction =
			ScheduleInfo.HolidayAction
				.unmarshall((String)Marshaller
									.getItem(inScopeEncStyle,
											xjmr, ctx, root,
											"holidayAction", String.class));

		ScheduleInfo.MonthlyIndex monthlyIndex =
			ScheduleInfo.MonthlyIndex
				.unmarshall((String)Marshaller
									.getItemNoNull(inScopeEncStyle,
													xjmr, ctx, root,
													"monthlyIndex", String.class));

		// No target class is given here, so the result type depends on the element itself; the
		// instanceof test below rejects anything that is not a TimeZone.
		TimeZone timezone =
			(TimeZone)Marshaller.getItem(inScopeEncStyle,
										xjmr, ctx, root,
										"timezone");

		String id =
			(String)Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root,
										"id", String.class);
		String filename =
			(String)Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root,
										"filename", String.class);


		// Start, monthly index and time zone are required; if any came back null, the whole
		// structure is rejected with IllegalArgumentException rather than building a partial
		// schedule.
		if (timezone != null && !(timezone instanceof TimeZone) ||
				start == null || monthlyIndex == null || timezone == null) {
			throw new IllegalArgumentException();
		}

		// An empty holiday name counts as no name, so it cannot later be chosen as a named
		// holiday.
		if (holidayname != null && holidayname.length() == 0) {
			holidayname = null;
		}

		// Username, start, repeat and lifetime go to the constructor; every other field is applied
		// afterwards through setters.
		ScheduleInfo info = new ScheduleInfo(username, start, repeat, lifetime);
		info.setServicename(servicename);
		// Restart action and temp pause are only set when present, so a missing element leaves
		// whatever default ScheduleInfo already holds.
		if (restartAction != null) {
			info.setRestartAction(restartAction.intValue());
		}
		if (tempPause != null) {
			info.setTempPause(tempPause.booleanValue());
		}
		// A Holiday object wins over a holiday name; either way the same holiday action is passed
		// along, and that action may be null.
		if (holiday != null) {
			info.setHoliday(holiday, holidayAction);
		} else if (holidayname != null) {
			info.setHoliday(holidayname, holidayAction);
		}
		info.setMonthlyIndex(monthlyIndex);
		info.setTimeZone(timezone);
		// ID and filename are set even when null, since both are optional in the serialized form.
		info.setID(id);
		info.setFilename(filename);

		return new Bean(ScheduleInfo.class, info);
	}
}

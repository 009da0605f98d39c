/*
 * Converts a Holiday to and from SOAP-encoded XML for an Apache SOAP mapping registry. marshall
 * writes a struct with two children, specificHoliday as a List and timezone as a TimeZone, and
 * hands each child back to the registry to encode. unmarshall reads the same two child names from
 * an element and builds a Holiday through its setters, so both sides must use identical child
 * names for a round trip to work.
 */
package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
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

public class HolidaySerializer implements Serializer, Deserializer {
  public void marshall(final String inScopeEncStyle, final Class javaType,
                       final Object src, final Object context, final Writer sink,
                       final NSStack nsStack, final XMLJavaMappingRegistry xjmr,
                       final SOAPContext ctx)
      throws IllegalArgumentException, IOException {
    // The outer scope is popped at the end of both branches, so namespace declarations made for
    // this element do not leak to its siblings.
    nsStack.pushScope();

    // The type check comes before anything is written to sink.
    if (src != null && !(src instanceof Holiday)) throw new IllegalArgumentException();
    if (src == null) {
      SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType, context,
                                         sink, nsStack, xjmr);
    } else {
      final Holiday holiday = (Holiday)src;
      SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context,
                                           sink, nsStack, xjmr);
      sink.write(StringUtils.lineSeparator);

      // Each child gets its own pushed and popped scope, so declarations made while encoding one
      // child are not visible to the other.
      nsStack.pushScope();
      xjmr.marshall(inScopeEncStyle, List.class, holiday.getSpecificHoliday(),
                    "specificHoliday", sink, nsStack, ctx);
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      nsStack.pushScope();
      xjmr.marshall(inScopeEncStyle, TimeZone.class, holiday.getTimeZone(), "timezone",
                    sink, nsStack, ctx);
      sink.write(StringUtils.lineSeparator);
      nsStack.popScope();

      // The header wrote an opening tag named by context, so the element is closed here with that
      // same name.
      sink.write("</" + context + '>');
    }
    nsStack.popScope();
  }

  public Bean unmarshall(final String inScopeEncStyle, final QName elementType, final Node src,
                         final XMLJavaMappingRegistry xjmr, final SOAPContext ctx)
      throws IllegalArgumentException {
    final Element root = (Element)src;
    // A null-marked element yields a Bean with a null value rather than an empty Holiday.
    if (SoapEncUtils.isNull(root)) return new Bean(Holiday.class, null);

    final List specificHoliday = (List)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "specificHoliday");
    final TimeZone timezone = (TimeZone)Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root, "timezone");
    if (!(specificHoliday instanceof List)) throw new IllegalArgumentException();

    final Holiday holiday = new Holiday();
    holiday.setSpecificHoliday(specificHoliday);
    holiday.setTimeZone(timezone);
    return new Bean(Holiday.class, holiday);
  }
}

/*
 * Formats a FlowException as a readable report. The report covers message, state and error code,
 * then the failing component's properties and input streams, the exception's params and its own
 * stream, and finally the stack trace. getExceptionDetail captures what printExceptionDetail
 * prints into a string, and printExceptionDetail uses getAllStreams to gather the default
 * connector's streams followed by each sub connector's. The component, params and exception stream
 * sections are printed only when those values are non-null. A StreamException met while reading a
 * stream is printed in place of its content, so the rest of the report still comes out.
 */
package com.pelvonia.asteria.flowengine2.util;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PrintUtil {

  public static String getExceptionDetail(FlowException e) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(os);
    printExceptionDetail(e, ps);
    // The bytes are decoded with the platform default charset, the same charset the PrintStream
    // above encodes with, since neither names one.
    return new String(os.toByteArray());
  }
  
	public static void printExceptionDetail(FlowException e, PrintStream ps) {
		ps.println("Message: " + e.getMessageWithComponentName());
		ps.println("State: " + e.getState());
		ps.println("ErrorCode: " + e.getErrorCode());
		if (e.getComponent() != null) {
			Component c = e.getComponent();
			ps.println("Component: " + c.getFullName());
			for (int i = 0; i < c.getPropertyCount(); i++) {
				Property prop = c.getProperty(i);
				ps.print('\t');
				ps.print(prop.getName());
				ps.print(": ");
				// A category property is copied key by key into a HashMap so it prints through the
				// map's toString, e.g. {a=1, b=2}; key order in that output is not fixed.
				if (prop instanceof CategoryProperty) {
					CategoryProperty cp = (CategoryProperty)prop;
					HashMap<String, Value> map = new HashMap<String, Value>();
					Iterator<String> it = cp.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						map.put(key, cp.getValue(key));
					}
					ps.println(map);
				} else {
					ps.println(prop.toString());
				}
			}
			ps.println();
			try {
				// A failure while collecting the streams ends only the stream listing, while the
				// inner catch handles one stream's strValue so the remaining streams still print.
				StreamDataObject[] streams = PrintUtil.getAllStreams(c);
				for (int i = 0; i < streams.length; i++) {
					// The index runs over the combined array, so numbering continues from the
					// default connector's streams into the sub connectors' streams.
					ps.println("InputStream(" + i + "): " + StreamType.toString(streams[i].getType()));
					try {
						ps.println(streams[i].strValue());
					} catch(StreamException e2) {
						ps.println(e2.toString());
					}
					ps.println();
				}
			} catch(StreamException e2) {
				ps.println(e2.toString());
			}
			ps.println();
		}
		if (e.getParams() != null) {
			ps.println("Params:");
			VariableList params = e.getParams();
			for (int i = 0; i < params.size(); i++) {
				ps.print('\t');
				ps.print(params.getName(i));
				ps.print(": ");
				ps.println(params.getValue(i));
			}
			ps.println();
		}
		if (e.getStream() != null) {
			ps.println("ExceptionStream: " + StreamType.toString(e.getStream().getType()));
			try {
				ps.println(e.getStream().strValue());
			} catch(StreamException e2) {
				ps.println(e2.toString());
			}
			ps.println();
		}
		ps.println("StackTrace:");
		e.printStackTrace(ps);
		// Flushing hands all printed text to the underlying stream before a caller such as
		// getExceptionDetail reads it.
		ps.flush();
	}

	/**
	 * Returns the default connector's array itself when there are no sub connectors; otherwise it
	 * copies that array and appends each sub connector's streams in iterator order into a new
	 * array. Sub connectors must be InputConnector instances because of the cast.
	 */
	private static StreamDataObject[] getAllStreams(Component c) throws StreamException {
		ComponentEntrance entrance = c.getComponentEntrance();
		StreamDataObject[] defs = entrance.getDefaultConnector().getStreamArray();
		Iterator<Connector> it = entrance.subConnectors();
		if (!it.hasNext()) {
			return defs;
		}
		ArrayList<StreamDataObject> list = new ArrayList<StreamDataObject>();
		for (int i = 0; i < defs.length; i++) {
			list.add(defs[i]);
		}
		while (it.hasNext()) {
			InputConnector con = (InputConnector)it.next();
			StreamDataObject[] subs = con.getStreamArray();
			for (int i = 0; i < subs.length; i++) {
				list.add(subs[i]);
			}
		}
		StreamDataObject[] ret = new StreamDataObject[list.size()];
		return list.toArray(ret);
	}
}

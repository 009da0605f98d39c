/*
 * Turns a trigger definition Document into script text with an XSLT stylesheet read from the
 * system class path. Optional "owner" and "project" stylesheet parameters are set only when given.
 * The result is decoded as UTF-8. On an I/O or XML processing error the stack trace is printed and
 * null is returned, so callers must handle null.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XSLTUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

public class TriggerScript {
	
    private static final String XSLT_FILE = "com/pelvonia/asteria/flowengine2/client/command/TriggerScript.xsl";

	public static String export(Document doc) {
		return export(doc, null, null);
	}

	public static String export(Document doc, String username) {
		return export(doc, username, null);
	}

	public static String export(Document doc, String username, String project) {
		// The stylesheet is looked up on the system class path, not through this class's own
		// loader, so it must be reachable from there.
		URL url= ClassLoader.getSystemResource(XSLT_FILE);
		DOMUtil dom= DOMUtil.newInstance();
		try {
			XSLTUtil xslt= XSLTUtil.newInstance(dom.parse(url.toString()));
			// A null username or project leaves the matching stylesheet parameter unset, instead
			// of passing an empty value.
			if (username != null) {
				xslt.addParameter("owner", username);
			}
			if (project != null) {
				xslt.addParameter("project", project);
			}
			ByteArrayOutputStream os= new ByteArrayOutputStream();
			xslt.process(doc, os);
			return os.toString("utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ProcessorException e) {
			e.printStackTrace();
		}
		return null;
	}
}

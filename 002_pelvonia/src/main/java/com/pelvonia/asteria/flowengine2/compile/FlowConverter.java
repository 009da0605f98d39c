/*
 * Converts flow project documents in other formats into engine format with an XSLT stylesheet
 * loaded from the classpath. getInstance inspects the root element to pick convert.xsl or
 * convert2.xsl, or returns null when neither case applies. The constructor parses the stylesheet
 * once, and convert applies it to each document passed in. Load failures raise CompileException
 * 2003, conversion failures raise 2004, and both steps log their elapsed milliseconds at debug
 * level.
 */
package com.pelvonia.asteria.flowengine2.compile;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XSLTUtil;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * フローデータ形式変換器
 */
public class FlowConverter
{
	private static final String E_PROJECT = "Project";
	private static final String A_VERSION = "version";
	private static final String CONVERT_FILE = "com/pelvonia/asteria/flowengine2/compile/convert.xsl";
	private static final String CONVERT_FILE2 = "com/pelvonia/asteria/flowengine2/compile/convert2.xsl";

	// Logger
	private static Logger log = new Logger("com.pelvonia.asteria.flow.ProjectCompiler", CompileInfo.getInstance());

	private String _version;
	private XSLTUtil _xslt;

	public static FlowConverter getInstance(Document doc) throws CompileException {
		Element el = doc.getDocumentElement();
		 if (DOMUtil.isQName(el, "http://www.pelvonia.com/asteria/flowbuilder", E_PROJECT)) {
			 return new FlowConverter(CONVERT_FILE, "3.0");
		}
		else if (DOMUtil.isQName(el, "http://www.pelvonia.com/asteria/flowengine", E_PROJECT)
					&& el.getAttributeNodeNS("http://www.pelvonia.com/asteria/flowbuilder", A_VERSION) != null
		) {
			return new FlowConverter(CONVERT_FILE2, "3.0");
		}

		// Any other root, including an engine Project without the builder version attribute, gets
		// no converter, so callers must check for null.
		return null;
	}

	public FlowConverter(String filepath, String version) throws CompileException {
		long t = System.currentTimeMillis();
		log.debug(2, filepath);

		_version = version;

		// The path is resolved through this class's class loader, so the stylesheet must be on the
		// classpath at exactly this path; if it is absent, error 2003 names the path.
		URL url = getClass().getClassLoader().getResource(filepath);
		if (url == null) {
			throw new CompileException(2003, filepath);
		}

		DOMUtil dom = DOMUtil.newInstance();
		try {
			Document doc = dom.parse(url.toString());
			_xslt = XSLTUtil.newInstance(doc);
		}
		catch (IOException e) {
			log.error(e);
			// Both failure kinds use id 2003: an I/O failure reports the URL, and a processor
			// failure reports its message.
			throw new CompileException(2003, url);
		}
		catch (ProcessorException e) {
			log.error(e);
			throw new CompileException(2003, e.getMessage());
		}

		t = System.currentTimeMillis() - t;
		log.debug(3, Long.valueOf(t));
	}

	public Document convert(Document doc) throws CompileException {
		log.debug(4);
		long t = System.currentTimeMillis();

		try {
			Document ret = _xslt.process(doc);

			t = System.currentTimeMillis() - t;
			log.debug(5, Long.valueOf(t));

			return ret;
		}
		catch (ProcessorException e) {
			// The elapsed time is logged even on failure, and the processor error's toString text
			// is wrapped in error 2004.
			t = System.currentTimeMillis() - t;
			log.debug(5, Long.valueOf(t));

			throw new CompileException(2004, e.toString());
		}
	}


	/**
	 * The version is the fixed value chosen in getInstance, "3.0" in both cases, and is not read
	 * from the document.
	 */
	public String getVersion() {
		return _version;
	}
}

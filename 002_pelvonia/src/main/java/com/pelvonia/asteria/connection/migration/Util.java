/*
 * Converts an old connection configuration XML document into the new format by running it through
 * an XSLT stylesheet loaded from the classpath. The compiled stylesheet is kept in a static field
 * and reused. autoConvert looks for the old file under the data configuration path, converts it,
 * and writes indented XML into the connections folder. It then renames the old file with an ".org"
 * suffix, and it returns false if the file is absent or any step throws.
 */
package com.pelvonia.asteria.connection.migration;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.util.xml.XSLTUtil;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

public class Util {
	private static final String CONVERT_FILE = "com/pelvonia/asteria/connection/migration/migration.xsl";
	private static XSLTUtil _xslt = null;
	
	public static Document convert(File in) throws IOException, ProcessorException {
		DOMUtil dom = DOMUtil.newInstance();
		return convert(dom.parse(in));
	}
	
	public static Document convert(Document in) throws ProcessorException {
		XSLTUtil xslt = getXSLT();
		return xslt.process(in);
	}
		
	/**
	 * Returns true only after the converted file has been written and closed. Both a missing or
	 * unreadable source and any exception give false.
	 */
	public static boolean autoConvert() {
		String confpath = PathManager.getDataConfPath();
		String oldpath = confpath + File.separator + "oldconnections" + File.separator + "asconnections.xconf";
		File oldfile = new File(oldpath);
		if (!oldfile.exists() || !oldfile.canRead())
			return false;
		String newpath = confpath + File.separator + "connections" + File.separator + "oldconnections.acx";
		String renamepath = oldpath + ".org";
		try {
			Document doc = Util.convert(oldfile);
			OutputStreamByFile os = new OutputStreamByFile(newpath);
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
			} finally {
				os.close();
			}
			// The rename runs only after the new file is written and closed, so a failed
			// conversion leaves the old file in place and the next call tries again.
			oldfile.renameTo(new File(renamepath));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
		
	/**
	 * Loads the stylesheet lazily. If parsing or compiling fails, _xslt stays null and the next
	 * call tries to load it again.
	 */
	private static XSLTUtil getXSLT() {
		if (_xslt != null)
			return _xslt;
		URL url = ClassLoader.getSystemResource(CONVERT_FILE);
		if (url == null) {
			System.out.println("url is null");
		}
		DOMUtil dom = DOMUtil.newInstance();
		
		try {
			Document doc = dom.parse(url.toString());
			_xslt = XSLTUtil.newInstance(doc);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ProcessorException e) {
			e.printStackTrace();
		}
		return _xslt;
	}
}

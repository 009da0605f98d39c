/*
 * Removes the exact -Xmx1024m option from the framework element of the ManagementConsole process
 * in the installation's 0201mc.amx. executeUpgrade runs read, update and write in that order. read
 * parses the file into _doc and keeps its root in _processesElement, update edits that tree in
 * place, and write saves it back over the same file. Unlike the data storage task, read makes no
 * existence check, so an exception in any step is printed and stops the later steps.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tools.ant.BuildException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class UpgradeMcAmx extends UpgradeTask {
	private static final String ENCODING = "utf-8";
	private static final String E_PROCESS = "process";
	private static final String E_FRAMEWORK = "framework";
	private static final String A_ID = "id";
	private static final String A_OPTIONS = "options";
	private static final String XMX_DEFAULT = "-Xmx1024m";
	private static final String PROCESS_MCSERVICE = "ManagementConsole";
	
	private File _amxFile = null;
	private Document _doc = null;
	private Element _processesElement = null;
	
	public UpgradeMcAmx(String installPath) {
		super(installPath);
	}
	
	@Override
	public void executeUpgrade() throws BuildException {
		try {
			read();
			update();
			write();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void update() {
		Element mcElement = getProcess(PROCESS_MCSERVICE);
		Element frameworkElement = mcElement.getChild(E_FRAMEWORK);

		String str = frameworkElement.getAttributeValue(A_OPTIONS);
		// Splitting on single spaces and rejoining with one space keeps every other token in its
		// order; e.g. "-Xms256m -Xmx1024m -Dx=1" becomes "-Xms256m -Dx=1".
		String newStr = Arrays.asList(str.split(" ")).stream().filter(s -> filter(s))
				.collect(Collectors.joining(" "));
		frameworkElement.setAttribute(A_OPTIONS, newStr);
	}
	
	/**
	 * Returns false only for -Xmx1024m, compared ignoring case, so other heap sizes such as
	 * -Xmx2048m stay in the options.
	 */
	private boolean filter(String s) {
		if (s.equalsIgnoreCase(XMX_DEFAULT))
			return false;
		else
			return true;
	}
	
	private void read() throws IOException, JDOMException {
		_amxFile = new File (_installPath + "/conf/amx/0201mc.amx");
		
		_doc = new SAXBuilder(new XMLReaderSAX2Factory (false,
				"org.apache.xerces.parsers.SAXParser"))
				.build(_amxFile);

		_processesElement = _doc.getRootElement();
	}
	
	private void write() throws IOException{
		try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(_amxFile))) {
			// Tab indent, CRLF line ends and TRIM_FULL_WHITE reshape the layout on save, dropping
			// whitespace-only text and re-indenting elements.
			Format format = Format.getRawFormat();
			format.setIndent("\t");
			format.setLineSeparator("\r\n");
			format.setEncoding(ENCODING);
			format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
			XMLOutputter outputter = new XMLOutputter(format);
			outputter.output(_doc, bos);
		}
	}

	private List<Element> getProcessList() {
		return _processesElement.getChildren(E_PROCESS);
	}
	
	private Element getProcess(String name) {
		for (Element processElement : getProcessList()) {
			// The id match ignores case, the first matching process child wins, and null is
			// returned when no process matches.
			if (processElement.getAttributeValue(A_ID).equalsIgnoreCase(name)) {
				return processElement;
			}
		}
		return null;
	}
}

/*
 * Rewrites the InternalDataStorage process entry in the installation's
 * 0301InternalDataStorage.amx: its execute options lose any -Xmx setting and point at the new
 * HSQLDB jar, and its args point at the new database file. executeUpgrade calls read first, which
 * parses the file into _doc and keeps the root element in _processesElement. update then edits
 * that tree in place, and write saves it back over the same file. When the file is absent nothing
 * is touched, and any exception is printed rather than thrown.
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

public class UpgradeInternalDataStorageAmx extends UpgradeTask {
	private static final String ENCODING = "utf-8";
	private static final String E_PROCESS = "process";
	private static final String E_EXECUTE = "execute";
	private static final String A_ID = "id";
	private static final String A_OPTIONS = "options"; 
	private static final String A_ARGS = "args";
	private static final String OLD_HSQLDB_JAR_NAME = "../common/ext/hsqldb.jar";
	private static final String NEW_HSQLDB_JAR_NAME = "../common/ext/hsqldb-2.3.2.jar";
	private static final String OLD_HSQLDB_FILE_NAME = "./data/hsqldb/asteriadb";
	private static final String NEW_HSQLDB_FILE_NAME = "./data/hsqldb/asteriadb2";
	private static final String XMX_OPTION = "-Xmx";
	private static final String PROCESS_DATA_STORAGE = "InternalDataStorage";
	
	private File _amxFile = null;
	private Document _doc = null;
	private Element _processesElement = null;
	
	public UpgradeInternalDataStorageAmx(String installPath) {
		super(installPath);
	}
	
	@Override
	public void executeUpgrade() throws BuildException {
		try {
			// read returns false when the .amx file does not exist, so update and write are
			// skipped and no file is created.
			if (read()) {
				update();
				write();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void update() {
		Element	procElement = getProcess(PROCESS_DATA_STORAGE);
		Element execElement = procElement.getChild(E_EXECUTE);

		String options = execElement.getAttributeValue(A_OPTIONS);
		// Options are split on single spaces, every token starting with -Xmx is dropped, and a
		// token exactly equal to the old jar path is swapped; e.g. "-Xmx512m
		// ../common/ext/hsqldb.jar" becomes "../common/ext/hsqldb-2.3.2.jar".
		String newOption = Arrays.asList(options.split(" ")).stream()
				.filter(option -> !option.startsWith(XMX_OPTION))
				.map(option -> option.equals(OLD_HSQLDB_JAR_NAME) ? NEW_HSQLDB_JAR_NAME : option)
		.collect(Collectors.joining(" "));
	
		System.out.println("Upgrade InternalDateStorage options");
		execElement.setAttribute(A_OPTIONS, newOption);
		
		String args = execElement.getAttributeValue(A_ARGS);
		// Args get only the exact-match swap of the database path, so a token that merely contains
		// the old path is kept unchanged.
		String newArgs = Arrays.asList(args.split(" ")).stream()
				.map(option -> option.equals(OLD_HSQLDB_FILE_NAME) ? NEW_HSQLDB_FILE_NAME : option)
		.collect(Collectors.joining(" "));

		System.out.println("Upgrade InternalDateStorage args");
		execElement.setAttribute(A_ARGS, newArgs);
	}
	
	private boolean read() throws IOException, JDOMException {
		_amxFile = new File (_installPath + "/conf/amx/0301InternalDataStorage.amx");
		if (_amxFile.exists()) {
			// The false passed to the reader factory turns validation off, so no DTD or schema
			// check is made while parsing.
			_doc = new SAXBuilder(new XMLReaderSAX2Factory (false,
				"org.apache.xerces.parsers.SAXParser")).build(_amxFile);
			_processesElement = _doc.getRootElement();
			return true;
		} else {
			return false;
		}
	}
	
	private void write() throws IOException{
		try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(_amxFile))) {
			// Tab indent and CRLF line ends are applied when the tree is written, and
			// TRIM_FULL_WHITE drops text nodes that hold only whitespace, so the old layout is
			// replaced.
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
			// The id is compared ignoring case, the first matching process child is returned, and
			// null comes back when none matches.
			if (processElement.getAttributeValue(A_ID).equalsIgnoreCase(name)) {
				return processElement;
			}
		}
		return null;
	}
}

/*
 * Edits the 0501flowservice.amx XML under the install path. In the process whose id is
 * flowservice, it prepends lib/cxf to the classpath attribute when absent, and strips PermSize,
 * MaxPermSize and exact -Xmx1024m tokens from the framework child's options. read parses the file
 * into _doc and keeps the root as _processesElement, update edits that tree in place, and write
 * serialises it back over the same file. Errors from any step are printed and not rethrown.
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
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * flowservice.amx 파일 업그레이드 task
 * <dl>
 * <dt>가. 대상 파일</dt>
 * <dd>
 * <li>${ASTERIA_HOME}/conf/amx/0501flowservice.amx</li>
 * </dd>
 * <dt>나. 작업 내역</dt>
 * <dd>
 * <li>flowservice 프로세스의 classpath 에 lib/cxf 없으면 추가</li>
 * <li>flowservice 프로세스의 framework option 에서 PermSize, MaxPermSize, Xmx1024m 제거</li>
 * </dd>
 * </dl>
 * <p/>
 */
public class UpgradeFlowserviceAmx extends UpgradeTask {
	private static final String ENCODING = "utf-8";

	private static final String E_PROCESS = "process";
	private static final String E_FRAMEWORK = "framework";

	private static final String A_ID = "id";
	private static final String A_OPTIONS = "options";
	private static final String A_CLASSPATH = "classpath";

	private static final String XX_PERM_SIZE = "-XX:PermSize";
	private static final String XX_MAX_PERM_SIZE = "-XX:MaxPermSize";
	private static final String XMX_DEFAULT = "-Xmx1024m";

	/**
	 * process 명칭 'flowservice'.
	 */
	private static final String PROCESS_FLOWSERVICE = "flowservice";

	/**
	 * 클래스패스 구분 문자열 : ,
	 */
	private static final String CLASS_PATH_SEPARATOR = ",";

	/**
	 * CXF 라이브러리 Path
	 */
	private static final String CXF_CLASS_PATH = "lib/cxf";

	/**
	 * flowservice.amx 파일
	 */
	private File _amxFile = null;
	private Document _doc = null;
	private Element _processesElement = null;

	/**
	 * 생성자
	 *
	 * @param installPath
	 */
	public UpgradeFlowserviceAmx(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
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
		// flowservice 프로세스
		Element flowserviceElement = getProcess(PROCESS_FLOWSERVICE);

		// classpath
		Attribute classAttribute = flowserviceElement.getAttribute(A_CLASSPATH);
		String classPath = classAttribute.getValue();
		// Any occurrence of the substring counts as present, so a rerun leaves the value
		// unchanged; "lib/a.jar,lib/b" becomes "lib/cxf,lib/a.jar,lib/b".
		if (classPath.indexOf(CXF_CLASS_PATH) == -1) {
			classAttribute.setValue(CXF_CLASS_PATH + CLASS_PATH_SEPARATOR + classPath);
		}

		// options
		Element frameworkElement = flowserviceElement.getChild(E_FRAMEWORK);

		// Splitting on single spaces and rejoining with one keeps the other tokens in order:
		// "-Xms512m -XX:PermSize=128m -XX:MaxPermSize=256m -Xmx1024m -Dx=1" becomes "-Xms512m
		// -Dx=1".
		String newOption = Arrays.stream(frameworkElement.getAttributeValue(A_OPTIONS).split(" "))
				.filter(s -> filter(s))
				.collect(Collectors.joining(" "));

		frameworkElement.setAttribute(A_OPTIONS, newOption);
	}

	/**
	 * Returns false for tokens to drop. The two prefix checks remove the Perm options whatever
	 * their size, while the heap option is removed only when it equals -Xmx1024m ignoring case, so
	 * -Xmx2048m survives.
	 */
	private boolean filter(String s) {
		if (s.startsWith(XX_PERM_SIZE)) {
			return false;
		}

		if (s.startsWith(XX_MAX_PERM_SIZE)) {
			return false;
		}

		if (s.equalsIgnoreCase(XMX_DEFAULT)) {
			return false;
		}

		return true;
	}

	private void read() throws IOException, JDOMException {
		// asteire 설치 경로 하위 flowservice.amx 파일 읽기
		_amxFile = new File(_installPath + "/conf/amx/0501flowservice.amx");
		// The Xerces SAX2 parser is built with validation off, the false first argument.
		_doc = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser")).build(_amxFile);

		_processesElement = _doc.getRootElement();
	}

	private void write() throws IOException {
		// Opening the FileOutputStream truncates the file at once, so update must be finished
		// before write is called. TRIM_FULL_WHITE drops whitespace-only text so the tab indent and
		// CRLF endings replace the old layout.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(_amxFile))) {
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
			// Compares ids ignoring case and returns the first match, or null when no process
			// child has that id.
			if (processElement.getAttributeValue(A_ID).equalsIgnoreCase(name)) {
				return processElement;
			}
		}

		return null;
	}
}

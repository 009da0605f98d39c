/*
 * Removes the exact -Xmx1024m token, ignoring case, from the options attribute of the framework
 * child of the ftpservice process in 0701ftpservice.amx under the install path. read parses the
 * file and keeps its root, update edits options in place, and write rewrites the file with tab
 * indent, CRLF endings and UTF-8. Errors from any step are printed and not rethrown.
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

/**
 * ftpservice.amx 파일 업그레이드 task
 * <dl>
 * <dt>가. 대상 파일</dt>
 * <dd>
 * <li>${ASTERIA_HOME}/conf/amx/0701ftpservice.amx</li>
 * </dd>
 * <dt>나. 작업 내역</dt>
 * <dd>
 * <li>ftpservice 프로세스의 framework option 에서 Xmx1024m 제거</li>
 * </dd>
 * </dl>
 * <p/>
 */
public class UpgradeFtpserviceAmx extends UpgradeTask {
	private static final String ENCODING = "utf-8";

	private static final String E_PROCESS = "process";
	private static final String E_FRAMEWORK = "framework";

	private static final String A_ID = "id";
	private static final String A_OPTIONS = "options";

	private static final String XMX_DEFAULT = "-Xmx1024m";

	/**
	 * process 명칭
	 */
	private static final String PROCESS_FTPSERVICE = "ftpservice";

	/**
	 * ftpservice.amx 파일
	 */
	private File _amxFile = null;

	/**
	 * ftpservice.amx document
	 */
	private Document _doc = null;

	/**
	 * ftpservice.amx 루트 엘리멘트
	 */
	private Element _processesElement = null;

	/**
	 * 생성자
	 *
	 * @param installPath
	 */
	public UpgradeFtpserviceAmx(String installPath) {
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
		// ftpservice 프로세스
		Element ftpserviceElement = getProcess(PROCESS_FTPSERVICE);

		// options
		Element frameworkElement = ftpserviceElement.getChild(E_FRAMEWORK);

		// The options are split on single spaces and rejoined with one. "-Xms256m -Xmx1024m -Dx=1"
		// becomes "-Xms256m -Dx=1", while "-Xmx2048m" is kept. An empty token from two spaces in a
		// row passes the filter and is rejoined, but trailing spaces are lost because split drops
		// trailing empty tokens.
		String newOption = Arrays.stream(frameworkElement.getAttributeValue(A_OPTIONS).split(" "))
				.filter(s -> filter(s))
				.collect(Collectors.joining(" "));

		frameworkElement.setAttribute(A_OPTIONS, newOption);
	}

	private boolean filter(String s) {
		if (s.equalsIgnoreCase(XMX_DEFAULT)) {
			return false;
		}

		return true;
	}

	private void read() throws IOException, JDOMException {
		// asteire 설치 경로 하위 ftpservice.amx 파일 읽기
		_amxFile = new File(_installPath + "/conf/amx/0701ftpservice.amx");
		_doc = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser")).build(_amxFile);

		_processesElement = _doc.getRootElement();
	}

	private void write() throws IOException {
		// Opening the stream truncates the file, so the document must be fully updated first.
		// TRIM_FULL_WHITE drops whitespace-only text before the tab indent is applied.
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
			// Matches ids ignoring case and returns the first hit, or null when no process has
			// that id.
			if (processElement.getAttributeValue(A_ID).equalsIgnoreCase(name)) {
				return processElement;
			}
		}

		return null;
	}
}

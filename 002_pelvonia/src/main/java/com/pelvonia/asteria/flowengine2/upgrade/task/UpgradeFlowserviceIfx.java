/*
 * Brings flowservice.ifx under the install path up to date. It inserts the HighPriority and
 * Parallel process definitions when missing, appends /flow-rest, /api and /favicon.ico context
 * elements to the config param of the Admin-HTTPD worker when missing, and points the Parallel
 * accepter and worker at the new class names. Each element lookup uses the _ns namespace under the
 * processes element cached by read. The steps in executeUpgrade share _doc and run in order, so
 * the class update sees a Parallel process added just before it. write then replaces the file, and
 * errors are printed rather than rethrown.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * flowservice.ifx 파일 업그레이드 task
 * <dl>
 * <dt>가. 대상 파일</dt>
 * <dd>
 * <li>${ASTERIA_HOME}/services/flowservice/conf/flowservice.ifx</li>
 * </dd>
 * <dt>나. 작업 내역</dt>
 * <dd>
 * <li>FlowService-Engine-HighPriority 프로세스 없으면 추가</li>
 * <li>FlowService-Engine-Parallel 프로세스 없으면 추가</li>
 * <li>Admin-HTTPD 에 flow-rest, api, favicon.ico context 없으면 추가</li>
 * <li>FlowService-Engine-Parallel 의 accepter, worker 클래스명을 신버전 클래스명(com.pelvonia.asteria.flowengine2.parallel)으로 변경</li>
 * </dd>
 * </dl>
 * <p/>
 */
public class UpgradeFlowserviceIfx extends UpgradeTask {
	private static final String ENCODING = "utf-8";

	private static final String NS_URI = "http://www.pelvonia.com/asteria/framework";
	private static final String E_PROCESSES = "processes";
	private static final String E_PROCESS = "process";
	private static final String E_ACCEPTER = "accepter";
	private static final String E_WORKER = "worker";
	private static final String E_PARAM = "param";
	private static final String E_CONTEXT = "context";

	private static final String A_ID = "id";
	private static final String A_CLASS = "class";
	private static final String A_NAME = "name";
	private static final String A_PATH = "path";

	private static final String V_CONFIG = "config";

	/**
	 * process 명칭 : FlowService-Engine-HighPriority
	 */
	private static final String PROCESS_HIGHPRIORITY = "FlowService-Engine-HighPriority";

	/**
	 * process 명칭 : FlowService-Engine-Parallel
	 */
	private static final String PROCESS_PARALLEL = "FlowService-Engine-Parallel";

	/**
	 * process 명칭 : Admin-HTTPD
	 */
	private static final String PROCESS_ADMINHTTPD = "Admin-HTTPD";

	/**
	 * 신버전 병렬 accepter 클래스
	 */
	private static final String CLASS_PARALLE_ACCEPTER_NEW = "com.pelvonia.asteria.flowengine2.parallel.ParallelFlowAccepter";

	/**
	 * 신버전 병렬 worker 클래스
	 */
	private static final String CLASS_PARALLE_WORKER_NEW = "com.pelvonia.asteria.flowengine2.parallel.ParallelFlowWorker";

	/**
	 * context path : /flow-rest
	 */
	private static final String PATH_FLOWREST = "/flow-rest";

	/**
	 * context path : /api
	 */
	private static final String PATH_API = "/api";

	/**
	 * context path : /favicon.ico
	 */
	private static final String PATH_FAVICON = "/favicon.ico";

	/**
	 * flowservice.ifx namespace
	 */
	private Namespace _ns = Namespace.getNamespace(NS_URI);

	/**
	 * flowservice.ifx 파일
	 */
	private File _ifxFile = null;

	/**
	 * flowservice.ifx document
	 */
	private Document _doc = null;

	/**
	 * flowservice.ifx processes 엘리멘트
	 */
	private Element _processesElement = null;

	/**
	 * 생성자
	 *
	 * @param installPath
	 */
	public UpgradeFlowserviceIfx(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUpgrade() throws BuildException {
		try {
			read();

			// Each step checks for its own target first, so running the task on an already
			// upgraded file adds nothing.
			addHighPriorityProcess();
			addParallelProcess();
			addRestApiContextPath();
			addMcApiContextPath();
			addFaviconContextPath();

			updateParallelProcess();

			write();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addHighPriorityProcess() throws JDOMException, IOException {
		if (getProcess(PROCESS_HIGHPRIORITY) == null) {
			System.out.println("Add " + PROCESS_HIGHPRIORITY);

			Document doc = readResouce("resource/flowservice_ifx_highpriority.xml");

			// The index counts every content node of processes, including whitespace text and
			// comments, not only process elements, so position 2 depends on the file's layout.
			insertProcess(doc, 2);
		}
	}

	private void addParallelProcess() throws JDOMException, IOException {
		if (getProcess(PROCESS_PARALLEL) == null) {
			System.out.println("Add " + PROCESS_PARALLEL);

			Document doc = readResouce("resource/flowservice_ifx_parallel.xml");

			// This index is measured after the HighPriority insert when that one happened, since
			// both insert into the same content list.
			insertProcess(doc, 4);
		}
	}

	private void addRestApiContextPath() throws JDOMException, IOException {
		Element configElement = getConfigElement(PROCESS_ADMINHTTPD);

		if (configElement != null) {
			// context 를 루프하면서 flow-rest 가 있으면 추가하지 않는다.
			List<Element> list = configElement.getChildren(E_CONTEXT, _ns);
			for (Element contextElement : list) {
				if (contextElement.getAttributeValue(A_PATH).equalsIgnoreCase(PATH_FLOWREST)) {
					return;
				}
			}

			// context element 추가
			System.out.println("Add " + PATH_FLOWREST + " to " + PROCESS_ADMINHTTPD);
			Document doc = readResouce("resource/flowservice_ifx_flowrest.xml");
			// detachRootElement frees the resource's root from its temporary Document. JDOM lets
			// an element have only one parent, so the root must be detached before being appended
			// at the end of the config param.
			configElement.addContent(doc.detachRootElement());
		}
	}

	private void addMcApiContextPath() throws JDOMException, IOException {
		Element configElement = getConfigElement(PROCESS_ADMINHTTPD);

		if (configElement != null) {
			// context 를 루프하면서 api 가 있으면 추가하지 않는다.
			List<Element> list = configElement.getChildren(E_CONTEXT, _ns);
			for (Element contextElement : list) {
				if (contextElement.getAttributeValue(A_PATH).equalsIgnoreCase(PATH_API)) {
					return;
				}
			}

			// context element 추가
			System.out.println("Add " + PATH_API + " to " + PROCESS_ADMINHTTPD);
			Document doc = readResouce("resource/flowservice_ifx_api.xml");
			configElement.addContent(doc.detachRootElement());
		}
	}

	private void addFaviconContextPath() throws JDOMException, IOException {
		// Each add method repeats the lookup, so the elements appended by the two earlier methods
		// are included in this scan.
		Element configElement = getConfigElement(PROCESS_ADMINHTTPD);

		if (configElement != null) {
			// context 를 루프하면서 favicon.ico 가 있으면 추가하지 않는다.
			List<Element> list = configElement.getChildren(E_CONTEXT, _ns);
			for (Element contextElement : list) {
				if (contextElement.getAttributeValue(A_PATH).equalsIgnoreCase(PATH_FAVICON)) {
					return;
				}
			}

			// context element 추가
			System.out.println("Add " + PATH_FAVICON + " to " + PROCESS_ADMINHTTPD);
			Document doc = readResouce("resource/flowservice_ifx_favicon.xml");
			configElement.addContent(doc.detachRootElement());
		}
	}

	private void updateParallelProcess() {
		Element parallelElement = getProcess(PROCESS_PARALLEL);

		// accepter
		Element accepterElement = parallelElement.getChild(E_ACCEPTER, _ns);
		// The name is compared ignoring case, so only a differing class name is rewritten and
		// logged; on a rerun nothing changes.
		if (!accepterElement.getAttributeValue(A_CLASS).equalsIgnoreCase(CLASS_PARALLE_ACCEPTER_NEW)) {
			System.out.println("Upgrade parallel accepter class");
			accepterElement.setAttribute(A_CLASS, CLASS_PARALLE_ACCEPTER_NEW);
		}

		// worker
		Element workerElement = parallelElement.getChild(E_WORKER, _ns);
		if (!workerElement.getAttributeValue(A_CLASS).equalsIgnoreCase(CLASS_PARALLE_WORKER_NEW)) {
			System.out.println("Upgrade parallel worder class");
			workerElement.setAttribute(A_CLASS, CLASS_PARALLE_WORKER_NEW);
		}
	}

	private void read() throws IOException, JDOMException {
		_ifxFile = new File(_installPath + "/services/flowservice/conf/flowservice.ifx");

		_doc = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser")).build(_ifxFile);

		// Only the first processes child in the namespace is kept; later lookups search its
		// process children.
		_processesElement = _doc.getRootElement().getChild(E_PROCESSES, _ns);
	}

	private void write() throws IOException {
		// Opening the stream truncates the file, so every edit must be done before write. The tab
		// indent and CRLF endings are applied after whitespace-only text is trimmed.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(_ifxFile))) {
			Format format = Format.getRawFormat();
			format.setIndent("\t");
			format.setLineSeparator("\r\n");
			format.setEncoding(ENCODING);
			format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);

			XMLOutputter outputter = new XMLOutputter(format);
			outputter.output(_doc, bos);
		}
	}

	private Document readResouce(String resource) throws JDOMException, IOException {
		// A relative name resolves against this class's package, so the resource files must sit in
		// a resource folder beside the class.
		URL url = UpgradeFlowserviceIfx.class.getResource(resource);
		return new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser")).build(url);
	}

	private List<Element> getProcessList() {
		return _processesElement.getChildren(E_PROCESS, _ns);
	}

	private Element getProcess(String name) {
		for (Element processElement : getProcessList()) {
			if (processElement.getAttributeValue(A_ID).equalsIgnoreCase(name)) {
				return processElement;
			}
		}

		return null;
	}

	private Element getConfigElement(String processName) {
		// Walks from Admin-HTTPD's process element to its worker child, then to the param
		// children. It returns the param whose name equals config ignoring case, or null when none
		// does.
		List<Element> list = getProcess(processName).getChild(E_WORKER, _ns).getChildren(E_PARAM, _ns);
		for (Element paramElement : list) {
			if (paramElement.getAttributeValue(A_NAME).equalsIgnoreCase(V_CONFIG)) {
				return paramElement;
			}
		}

		return null;
	}

	private void insertProcess(Document process, int index) {
		// Detaches the template root so it can join the processes element at the given content
		// index; later nodes shift up by one.
		_processesElement.addContent(index, process.detachRootElement());
	}
}

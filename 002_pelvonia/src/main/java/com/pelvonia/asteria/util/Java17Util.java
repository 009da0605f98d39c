/*
 * Rewrites scheduler action files in the scheduler's schedule directory from the SOAP form into
 * the REST form. convertSchedulerActions lists the files whose extension is scx in any case and
 * parses each one as XML. A file is converted only when its param element names the SOAP action
 * class: the file is first copied to a "_bup" sibling, then convertSoapSchedulerAction rewrites
 * the children of param using the two static lookup tables, and the document is written back over
 * the original. The first file that fails stops the run, so files after it are not processed.
 */
package com.pelvonia.asteria.util;

import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.jobscheduler.RestSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerService;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Java17Util {

	/**
	 * Turns the SOAP targetObjectURI text into the REST context written to targetRestContext; only
	 * the two URIs put in the static block are known.
	 */
	private static final Map<String, CallHandlerInterface.ContextType> SOAP_URI_TO_REST_CONTEXT_MAP = new HashMap<>();
	/**
	 * Gives the argName of the single REST arg for each SOAP methodName; for example "execute"
	 * gives "scheduleId", so the old arg text becomes the scheduleId value.
	 */
	private static final Map<String, String> METHOD_TO_REST_PARAM_NAME_MAP = new HashMap<>();
	/**
	 * Only this method name changes the call type from PROCESS to DELETE.
	 */
	private static final String REMOVE_METHOD_NAME = "remove";

	static {
		SOAP_URI_TO_REST_CONTEXT_MAP.put("urn:asteria-FlowService2-schedule", CallHandlerInterface.ContextType.FLOWSCHEDULE);
		SOAP_URI_TO_REST_CONTEXT_MAP.put("urn:asteria-service-flowservice-execute", CallHandlerInterface.ContextType.FLOW);

		METHOD_TO_REST_PARAM_NAME_MAP.put("polling", "triggerType");
		METHOD_TO_REST_PARAM_NAME_MAP.put("execute", "scheduleId");
		METHOD_TO_REST_PARAM_NAME_MAP.put("postByBytes", "request");
		METHOD_TO_REST_PARAM_NAME_MAP.put("remove", "scheduleId");
		METHOD_TO_REST_PARAM_NAME_MAP.put("recovery", "transactionId");
	}


	/**
	 * 스케줄러의 action file 확장자가 .scx인, SOAP Scheduler Action의 처리 로직을
	 * RESt Scheduler Action의 처리 로직으로 변환한다.
	 */
	public static void convertSchedulerActions() {
		String scheduleDirName = SchedulerService.getScheduleFilePath();
		File dir = new File(scheduleDirName);

		// list returns null when the path is not a readable directory, and then nothing is
		// converted.
		String[] filenames = dir.list(new ScxFilenameFilter());
		if (null != filenames) {

			// 스케줄러 action file을 하나씩 읽어서 처리한다.
			for (int i = 0; i < filenames.length; ++i) {
				// For example, directory "/x/sch" and name "a.scx" give "/x/sch", the platform
				// separator and "a.scx".
				String filename = new StringBuilder(128).append(scheduleDirName).append(File.separator).append(filenames[i]).toString();
				try {
					DOMUtil dom = DOMUtil.newInstance();
					try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename))) {
						Document doc = dom.parse(bis);
						Element root = doc.getDocumentElement();
						final Element paramElem = DOMUtil.getChild(root, "param");
						if (paramElem != null) {
							String scheduleClassName = paramElem.getAttribute("class");
							// Converted files carry the REST class name, so a second run leaves
							// them unchanged.
							if (scheduleClassName.equals("com.pelvonia.asteria.jobscheduler.SOAPSchedulerAction")) {
								// The backup is made before any change; "a.scx" becomes
								// "a.scx_bup", whose extension no longer matches the filter, so
								// backups are never picked up as actions.
								FileUtils.copyFile(new File(filename), new File(String.format("%s_bup", filename)));

								convertSoapSchedulerAction(doc, paramElem);
								DOMUtil.normalizeWhitespace(doc);
								DOMUtil.saveToFile(doc, new File(filename), true);
							}
						}
					}
				} catch (Exception e) {
					// A parse, copy or save failure ends the whole loop; only the message is
					// passed on, not the cause.
					throw new IllegalArgumentException(e.getMessage());
				}
			}
		}
	}


	/**
	 * SOAP 로직으로 구성된 Scheduler Action을 REST 로직으로 변환한다.
	 *
	 * @param doc 스케줄러 액션이 설정된 XML Document
	 *
	 * @param element param 엘리먼트
	 */
	private static void convertSoapSchedulerAction(Document doc, Element element) throws IllegalArgumentException {
		String targetObjectURI = null;
		String methodName = null;
		String argument = null;

		// SOAPSchedulerAction 에 설정된 속성값을 조회한다.
		for (Node child = element.getFirstChild(); child != null;) {
			Node oldChild = null;
			// Non-element nodes such as whitespace text are kept.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				final String nodeName = child.getNodeName();
				if (!StringUtil.isEmpty(nodeName)) {
					switch (nodeName) {
					case "methodName":
						// methodName is read but stays in the param element.
						methodName = DOMUtil.getChildText((Element) child);
						break;
					case "targetObjectURI":
						targetObjectURI = DOMUtil.getChildText((Element) child);
						oldChild = child;
						break;
					case "args":
						// Only the first arg child's text is used as the argument value.
						final Element argElem = DOMUtil.getChild(child, "arg");
						if (argElem != null) {
							argument = DOMUtil.getChildText(argElem);
						}
						oldChild = child;
						break;
					case "url":
						oldChild = child;
						break;
					// These three are kept for the REST action; every other element, including
					// unknown ones, is removed.
					case "timeout":
					case "username":
					case "password":
						break;
					default:
						oldChild = child;
						break;
					}
				}
			}
			child = child.getNextSibling();
			// 지금 parsing한 node 중에 RestSchedulerAction 에 필요하지 않은 것들은 지운다.
			if (oldChild != null) {
				element.removeChild(oldChild);
			}
		}

		String restUrl = FlowEngine.getRestUrl();
		CallHandlerInterface.ContextType restContext = SOAP_URI_TO_REST_CONTEXT_MAP.get(targetObjectURI);
		CallHandlerInterface.CallType callType = CallHandlerInterface.CallType.PROCESS;

		if (methodName.equals(REMOVE_METHOD_NAME)) {
			callType = CallHandlerInterface.CallType.DELETE;
		}

		// Changing the class attribute is what makes the file skip conversion on the next run.
		element.setAttribute("class", RestSchedulerAction.class.getName());

		// New children are appended after the kept ones, in the order url, targetRestContext,
		// callType, args.
		addNewChild(doc, element, "url", restUrl);
		addNewChild(doc, element, "targetRestContext", restContext.toString());
		addNewChild(doc, element, "callType", callType.toString());

		// 각 메소드 별로 argument name라 field name 을 이용하여 할당한다.
		Element restArgsElem = doc.createElement("args");
		element.appendChild(restArgsElem);

		Element argElem = doc.createElement("arg");
		restArgsElem.appendChild(argElem);

		// For example, methodName "remove" with arg "S1" gives callType DELETE and an arg with
		// argName scheduleId and argValue S1.
		addNewChild(doc, argElem, "argName", METHOD_TO_REST_PARAM_NAME_MAP.get(methodName));
		addNewChild(doc, argElem, "argValue", argument);
	}


	/**
	 * 파라미터 정보로 엘리먼트를 생성한다.
	 *
	 * @param doc 엘리먼트가 포함된 XML Document
	 * @param parent 새로 만들 엘리먼트의 부모가 될 엘리먼트
	 * @param name 새로 만들 엘리먼트의 이름
	 * @param value 새로 만들 엘리먼트의 값
	 *
	 */
	private static void addNewChild(Document doc, Element parent, String name, String value) {
		// The element is created from doc so that it belongs to the same document it is appended
		// to.
		Element newChild = doc.createElement(name);
		DOMUtil.setChildText(newChild, value);
		parent.appendChild(newChild);
	}


	/**
	 * 확장자가 .scx인 파일들을 필터링하기 위한 필터쓰.
	 *
	 */
	private static class ScxFilenameFilter implements FilenameFilter {

		/**
		 * .scx 확장자.
		 */
		final static String EXT_SCHEDULE = "scx";



		/**
		 * 확장자가 .scx인 파일을 골라낸다.
		 *
		 */
		@Override
		public boolean accept(File dir, String name) {
			try {
				// "a.SCX" and ".scx" match; "scx" has no dot and is rejected, and "a.scx_bup" is
				// rejected.
				int lastIdx = name.lastIndexOf('.');
				if (lastIdx >= 0) {
					if (name.substring(lastIdx + 1).equalsIgnoreCase(EXT_SCHEDULE)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}

			} catch (Exception e) {
				// Any exception is treated as a name that does not match.
				return false;
			}
		}

	}

}

/*
 * Answers whether a named flow in a project document contains a component whose type attribute is
 * exactly "Parallel", rather than producing compiled output. The identifier-based compile loads
 * the project document from the engine's project manager and passes it to the document-based
 * compile. That method converts the document when a converter applies, checks the root, finds the
 * flow and scans its components. Only direct children are examined at each level, so deeper nested
 * components are not seen.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.flowengine2.compile.FlowConverter;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.log.CategoryName;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.util.xml.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 병렬처리 배포 컴포넌트의 플로용 컴파일러 클래스.
 * 
 */
public class ParallelFlowCompiler extends CompilerBase {
	/**
	 * Compared case-sensitively with each component's type attribute, so "parallel" would not
	 * match.
	 */
	private static final String COMPONENT_TYPE = "Parallel";
	
	public ParallelFlowCompiler() {
		// Replaces the inherited logger so compile messages go under the flow compiler category.
		log = new Logger(CategoryName.FlowCompiler, CompileInfo.getInstance());
	}

	/**
	 * 해당 플로가 Parallel POP를 포함하는지 판단.
	 * @throws CompileException 컴파일에 실패했을 경우.
	 */
	public boolean compile(ProjectId id, String flowname) throws CompileException {
		ProjectManager pm = FlowEngine.getProjectManager();
		Document doc = pm.getProjectDocument(id);
		return compile(doc, flowname);
	}
	
	/**
	 * 해당 플로가 Parallel POP를 포함하는지 판단.
	 * @throws CompileException 컴파일에 실패했을 경우.
	 */
	public boolean compile(Document doc, String flowname) throws CompileException {
		// A null or empty flow name, or a null document, yields false without conversion or error.
		if (flowname == null || 0 == flowname.length())
			return false;
		if (doc == null)
			return false;
		
		FlowConverter converter = FlowConverter.getInstance(doc);
		if (converter != null)
			doc = converter.convert(doc);

		Element el = doc.getDocumentElement();
		// A root other than Project is an error, while a missing flow only returns false.
		if (!isFlowNode(el, "Project")) {
			throw new CompileException(2001, new QName(el));
		}
		
		Element flowElem = getFlowElement(el, flowname);

		if (flowElem == null) {
			return false;
		}

		return processFlow(flowElem, flowname);					
	}

	private Element getFlowElement(Element el, String flowname) {
		// Returns the first direct Flow child whose name matches exactly, and ignores later
		// duplicates.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) node;

				if (isFlowNode(child, "Flow")) {
					String name = child.getAttribute("name");

					if (name != null && name.equals(flowname)) {
						return child; 
					}
				}
			}			
		}
		return null;
	}

	private boolean processFlow(Element el, String flowname) {
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) node;

				if (isFlowNode(child, "Component")) {
					if (processComponent(child, flowname)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean processComponent(Element el, String flowname) {
		String type = el.getAttribute("type");

		if (type.equals(COMPONENT_TYPE))
			return true;
		else
			return false;
	}

}

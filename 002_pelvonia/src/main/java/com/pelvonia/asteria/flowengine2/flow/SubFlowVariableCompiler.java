/*
 * Compiles the variable declarations of one named flow in a project DOM into a VariableList. The
 * project-ID entry loads the document through the engine's ProjectManager and hands it to the
 * document entry. That entry converts the document when FlowConverter supplies a converter,
 * requires a Project root, and finds the Flow by name. When the flow has a Variables element, its
 * non-private Field children become typed values. Otherwise each Variable inside the flow's
 * Property children goes to the inherited processVariable.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.flowengine2.compile.FlowConverter;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * サブフローの変数宣言のコンパイル処理を行うクラスです。
 * 
 */
class SubFlowVariableCompiler extends CompilerBase {

	public SubFlowVariableCompiler() {
		// Sets the inherited log field under the flow compiler's logger category, tied to the
		// shared CompileInfo instance.
		log = new Logger("com.pelvonia.asteria.flow.FlowCompiler", CompileInfo.getInstance());
	}

	/**
	 * 指定したＩＤのプロジェクトに含まれる指定したフローの変数宣言をコンパイルします。
	 * 
	 * @param id プロジェクトＩＤ
	 * @param flowname フロー名
	 * @return コンパイル結果の変数リスト
	 * @throws CompileException
	 */
	public VariableList compile(ProjectId id,String flowname) throws CompileException {
		ProjectManager pm = FlowEngine.getProjectManager();
		Document doc = pm.getProjectDocument(id);
		return compile(doc,flowname);
	}

	/**
	 * 指定したDOMドキュメントからフロー名より指定したフローの変数宣言をコンパイルします。
	 * 
	 * @param doc プロジェクトＤＯＭドキュメント
	 * @param flowname フロー名
	 * @return コンパイル結果の変数リスト
	 * @throws CompileException
	 */
	public VariableList compile(Document doc,String flowname) throws CompileException {
		// Bad arguments yield null rather than an exception, so callers must tell null apart from
		// an empty list.
		if(flowname == null || 0 == flowname.length() || doc == null) {
			// 引数の不正です。
			return null;
		}
		// When a converter is returned, everything below reads the converted document, not the one
		// passed in.
		FlowConverter converter = FlowConverter.getInstance(doc);
		if(converter != null) {
			doc = converter.convert(doc);
		}
		Element el = doc.getDocumentElement();
		// A wrong root element is a hard failure carrying the root's qualified name, unlike an
		// unknown flow name, which only returns null.
		if(!isFlowNode(el,"Project")) {
			throw new CompileException(2001,new QName(el));
		}
		Element flowElem = getFlowElement(el,flowname);
		if(flowElem == null) {
			// 指定されたフローが存在しません。
			return null;
		}
		VariableList varList = new VariableList();
		// The Variables element is looked up only in the flow engine namespace, and its absence
		// selects the Property-based fallback.
		Element varElem = DOMUtil.getChildNS(flowElem,"http://www.pelvonia.com/asteria/flowengine","Variables");
		if(varElem == null) {
			processFlow(flowElem,flowname,varList);
		} else {
			for(Node node = varElem.getFirstChild(); node != null; node = node.getNextSibling()) {
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element)node;
					if(isFlowNode(child,"Field")) {
						processField(child,varList);
					}
				}
			}
		}
		return varList;
	}

	private Element getFlowElement(Element el,String flowname) {
		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)node;
				if(isFlowNode(child,"Flow")) {
					String name = child.getAttribute("name");
					// The first Flow whose name matches wins, so later duplicates are never read.
					if(name != null && name.equals(flowname)) {
						return child;
					}
				}
			}
		}
		return null;
	}

	private void processFlow(Element el,String flowname,VariableList varList) {
		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)node;
				if(isFlowNode(child,"Property")) {
					processProperty(child,flowname,varList);
				}
			}
		}
	}

	private void processProperty(Element el,String flowname,VariableList varList) {
		String name = el.getAttribute("name");
		// A Property without a name is reported through onError and its Variable children are
		// skipped, while sibling properties still run.
		if(name.length() == 0) {
			// 必須のプロパティが指定されていません。
			onError(2011,new QName(el),"name");
			return;
		}
		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)node;
				if(isFlowNode(child,"Variable")) {
					processVariable(child,varList,flowname);
				}
			}
		}
	}

	private void processField(Element el,VariableList varList) {
		String access = el.getAttribute("access");
		// Fields marked private are not exposed, so access="private" is dropped while a missing
		// access attribute ("") is kept.
		if("private".equals(access)) {
			return;
		}
		String name = el.getAttribute("name");
		String type = el.getAttribute("type");
		// Per DOM, a missing attribute reads as an empty string, so a missing name or type
		// silently skips the field.
		if(name.length() == 0) {
			// 必須のプロパティが指定されていません。
			return;
		} else if(type.length() == 0) {
			// 必須のプロパティが指定されていません。
			return;
		}
		Value.Type vt = Value.strToType(type);
		// An unrecognised type string gives null from strToType, and the field is silently left
		// out.
		if(vt == null) {
			return;
		}
		varList.putValue(name,new Value(vt));
	}

}

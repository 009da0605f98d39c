/*
 * Packages a single project flow for drag and drop or clipboard transfer in three flavors. The
 * flow flavor hands over the live Flow object. The document and string flavors both build a fresh
 * DOM through the static getDocument(Flow), which wraps the flow's external variables and the
 * serialized flow under one placeholder root element.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesSerializer;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowSerializer;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowTransferable extends ASTERIATransferable {
	private static final DataFlavor[] SUPPORT_FLAVORS = {
		FLOW_FLAVOR, DOCUMENT_DATA_FLAVOR, DataFlavor.stringFlavor
	};
	
	private FlowContext _node;
	
	public FlowTransferable(RootContext root, FlowContext flow) {
		super(root, SUPPORT_FLAVORS);
		_node = flow;
	}
	
	public FlowContext getFlowContext() {
		return _node;
	}
	
	public Object getTransferData(DataFlavor flavor) 
	throws UnsupportedFlavorException, IOException {
		// This is checked before the released test, so the live Flow is returned even for a
		// released node; only the two serialized flavors need a document.
		if (flavor.equals(FLOW_FLAVOR)) {
			return _node.getFlow();
		}
		
		Document doc = getDocument();
		if (doc == null) {
			String msg = BuilderInfo.getInstance()
				.getFormatString(2313);
			throw new IOException(msg);
		}
		if (flavor.equals(DOCUMENT_DATA_FLAVOR)) {
			// The node's parent must be a ProjectNode, or this cast throws ClassCastException.
			return new DocumentData(
				_root, ((ProjectNode) _node.getParent()).getFilePath(), doc);
		}
		if (flavor.equals(DataFlavor.stringFlavor)) {
			return DOMUtil.getAsString(doc, true);
		}
		
		throw new UnsupportedFlavorException(flavor);
	}
	
	/**
	 * Returns null for a released node, so getTransferData reports an IOException instead of
	 * serializing it.
	 */
	private Document getDocument() {
		if (_node.isReleased()) {
			return null;
		}
		
		return getDocument(_node.getFlow());
	}
	
	public static Document getDocument(Flow flow) {
		Document doc = DOMUtil.newInstance().createDocument();
		// The fe prefix is also declared as a plain attribute on the next line, so the written XML
		// carries the namespace binding.
		Element root = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine", "fe:Dummy");
		root.setAttribute("xmlns:fe", "http://www.pelvonia.com/asteria/flowengine");
		doc.appendChild(root);
		
		// external variables
		List list = ExternalVariablesUtil.getExternalVariables(flow);
		// A null list means there are no external variables, and the root then holds only the flow
		// element.
		if (list != null) {
			ExternalVariablesSerializer ser = new ExternalVariablesSerializer(doc, false);
			for (int i = 0; i < list.size(); i++) {
				ExternalVariables ev = (ExternalVariables) list.get(i);
				Element elVar = ser.toElement(ev);
				// Each variable set is tagged with its file path and marked absolute, and it is
				// placed ahead of the flow element.
				elVar.setAttribute("filepath", ev.getFilePath());
				elVar.setAttribute("absolute", Boolean.TRUE.toString());
				root.appendChild(elVar);
			}
		}
		
		// flow
		Element elFlow = new FlowSerializer(doc).serialize(flow);
		root.appendChild(elFlow);
		
		return doc;
	}
}

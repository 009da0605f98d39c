/*
 * Supplies the XML document for a project node through the getDocument override. An opened project
 * is serialized from memory, and a closed one is loaded from its file path by the root context's
 * ProjectManager.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;

import java.io.IOException;

import org.w3c.dom.Document;

public class ProjectTransferable extends BinderTransferable {
	public ProjectTransferable(RootContext root, ProjectNode project) {
		super(root, project);
	}
	
	public ProjectNode getProjectNode() {
		return (ProjectNode) getBinderNode();
	}
	
	protected Document getDocument() throws IOException {
		ProjectNode pn = getProjectNode();
		Document ret = null;
		if (pn.isOpened()) {
			// opened project : serialize it
			Project project = pn.getProject();
			ret = new ProjectSerializer().serialize(project);
		}
		else {
			// closed project : load document
			ProjectManager pm = getRootContext().getProjectManager();
			// With no manager, the method returns null rather than throwing.
			if (pm != null) {
				try {
					ret = pm.loadDocument(pn.getFilePath());
				}
				catch(ParseException e) { 
					// Only the parse message survives; the ParseException is not attached as the
					// cause.
					throw new IOException(e.getMessage()); // abnormal !!
				}
			}
		}
		return ret;
	}
}

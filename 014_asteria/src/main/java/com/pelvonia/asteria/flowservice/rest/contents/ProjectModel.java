/*
 * Builds the project listing for the list action. It fetches the projects visible to the
 * requesting user from the engine's project manager and keeps those whose names contain the
 * optional filter parameter. Each kept project becomes a project element with its name, owner and
 * cache flag under result/list. The XML document becomes the context contents, and for format type
 * 2 a formatter is also attached.
 */
package com.pelvonia.asteria.flowservice.rest.contents;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowservice.rest.servlet.BaseFlowServiceModel;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.util.XMLBuilder;

import org.w3c.dom.Element;

/**
 * 프로젝트 목록 컨텐츠 REST API
 * 
 */
public class ProjectModel extends BaseFlowServiceModel {

	public ProjectModel() {
		super(3);
	}
	
	@Override
	protected boolean isSupportedMethod(String httpMethod, String controller, String invokeMethod) {
		return false;
	}
	
	public void list() {
		ContentsContext context = getContext();
		String filterName = context.getParameter("filter");
		
		XMLBuilder xml = new XMLBuilder("result");
		ProjectManager pm = FlowEngine.getProjectManager();
		
		Element result = xml.getDocumentElement();
		Element list = xml.element("list", result);
		
		ProjectId[] pids = pm.getProjectList(context.getUserName());
		
		for ( ProjectId pid : pids ) {
			String name = pid.getName();
			// A null filter keeps every project. Otherwise the match is a case-sensitive substring
			// test, so filter "ord" keeps "orders" but not "Orders".
			if ( filterName == null || name.indexOf(filterName) != -1 ) {
				Element pe = xml.element("project", list);
				xml.append(pe, "name", name)
					.append(pe, "owner", pid.getOwnerName())
					.append(pe, "cache", Boolean.toString(pid.isCache()));
			}
		}
		
		context.setContents(xml.getDocument());
		// JSON 출력일 때 list/project 요소를 배열로 변환
		if ( context.getFormatType() == 2 ) {
			context.setFormatter(new ListJSONFormatter(new String[]{ "list", "project" }));
		}
	}
}

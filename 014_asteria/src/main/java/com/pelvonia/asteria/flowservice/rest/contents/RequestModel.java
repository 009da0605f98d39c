/*
 * Answers the request actions for running flow work. list reports every queued or running work
 * item, oldest first, with its id, project, flow, session id and creation time. show asks the
 * running status manager for one request's state and turns its numeric status into a name. kill
 * asks the manager to stop a request and reports which component was stopped. Each action writes
 * its XML result, or an error document, into the context contents.
 */
package com.pelvonia.asteria.flowservice.rest.contents;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.servlet.BaseFlowServiceModel;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.util.XMLBuilder;
import com.pelvonia.asteria.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 실행 중인 요청 정보를 반환하는 컨텐츠 REST API
 * 
 */
public class RequestModel extends BaseFlowServiceModel {
	
	public RequestModel() {
		super(3);
	}
	
	@Override
	protected boolean isSupportedMethod(String httpMethod, String controller, String invokeMethod) {
		return false;
	}

	public void list() {
		List<FlowWorkInfo> list = FlowEngine.getRequestQueueManager().getWorkInfoList();
		// A null queue list is treated as empty, so the response still contains an empty list
		// element.
		if ( list == null ) list = new ArrayList<FlowWorkInfo>();
		
		// Sorts in place by creation time, so the oldest work item comes first in the output.
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				FlowWorkInfo i1 = (FlowWorkInfo)o1;
				FlowWorkInfo i2 = (FlowWorkInfo)o2;
				
				long t1 = i1.getWorkInfoCreatedTime();
				long t2 = i2.getWorkInfoCreatedTime();
				
				// Compares the long times directly rather than subtracting them, because a long
				// difference cast to int could flip its sign.
				return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
			}
		});
		
		// Uses the server's default time zone without milliseconds, e.g. 2 seconds past 14:05 is
		// written as ...T14:05:02.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		XMLBuilder xml = new XMLBuilder("result");
		Element lstEl = xml.element("list", xml.getDocumentElement());
		
		int len = list.size();
		for ( int i = 0; i < len; i++ ) {
			Element req = xml.element("request", lstEl);
			
			FlowWorkInfo info = (FlowWorkInfo)list.get(i);
			xml.append(req, "id", info.getRequestId());
			xml.append(req, "project", info.getFlow().getOwnerProject().getName());
			xml.append(req, "flow", info.getFlow().getName());
			// The sessionid element is still emitted when there is no session, with a null value,
			// so every request element has the same children.
			if ( info.getSession() == null ) xml.append(req, "sessionid", null);
			else xml.append(req, "sessionid", info.getSession().getSessionId());
			xml.append(req, "created", format.format(new Date(info.getWorkInfoCreatedTime())));
		}
		
		getContext().setContents(xml.getDocument());
	}
	
	public void show() {
		ContentsContext context = getContext();
		String requestId = context.getParameter("id");
		// deep defaults to false and timeout to 5. Both go straight to showRequest.
		boolean deep = context.getBooleanParameter("deep", false);
		int timeout = context.getIntParameter("timeout", 5);
		
		// A missing or empty id is rejected before any engine call is made.
		if ( StringUtil.isEmpty(requestId) ) {
			context.setContents(getErrorDocument(Const.ErrorType.ERROR_BAD_REQUEST, "not specified request id."));
			return;
		}
		
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if ( rm == null ) {
			context.setContents(getErrorDocument(Const.ErrorType.ERROR_BAD_REQUEST, "not found running status manager."));
			return;
		}
		
		try {
			// A null status means the manager knows no such request, and that is reported as a bad
			// request rather than thrown.
			RunningStatus status = rm.showRequest(new RunningStatusRequest(requestId), timeout, deep);
			if ( status == null ) {
				context.setContents(getErrorDocument(Const.ErrorType.ERROR_BAD_REQUEST, "not found running status . " + requestId));
				return;
			}
			
			XMLBuilder xml = new XMLBuilder("result");
			Element result = xml.getDocumentElement();
			
			Element req = xml.element("request", result);
			String s;
			
			// Maps status codes 0 to 5 to names. Any other code leaves the status element with a
			// null value.
			switch ( status.status() ) {
				case 0: s = "queue"; break;
				case 1: s = "end"; break;
				case 2: s = "suspend"; break;
				case 3: s = "abort"; break;
				case 4: s = "running"; break;
				case 5: s = "wating"; break;
				default: s = null; break;
			}
			
			xml.append(req, "status", s);
			// The project, like the exception message below, is null-guarded so that a missing
			// project or exception yields an empty element instead of a NullPointerException.
			if ( status.getProjectId() != null ) s = status.getProjectId().getName();
			else s = null;
			xml.append(req, "project", s);
			xml.append(req, "flow", status.getFlowName());
			xml.append(req, "component", status.getComponentName());
			xml.append(req, "statusstr", status.getStatusStr());
			
			if ( status.getException() != null ) s = status.getException().getMessage();
			else s = null;
			xml.append(req, "exception", s);
		
			context.setContents(xml.getDocument());
		} catch ( ExecuteException e ) {
			context.error(e);
			context.setContents(getErrorDocument(e));
		}
	}
	
	public void kill() {
		ContentsContext context = getContext();
		String requestId = context.getParameter("id");
		int timeout = context.getIntParameter("timeout", 5);
		
		if ( StringUtil.isEmpty(requestId) ) {
			context.setContents(getErrorDocument(Const.ErrorType.ERROR_BAD_REQUEST, "not specified request id."));
			return;
		}
		
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if ( rm == null ) {
			context.setContents(getErrorDocument(Const.ErrorType.ERROR_BAD_REQUEST, "not found running status manager."));
			return;
		}
		
		// The three values start as "not killed, no component, no error" and are overwritten only
		// by what killFlow reports.
		boolean successfull = false;
		String componentName = null;
		String error = null;
		
		try {
			// killFlow returns the stopped component's name, and a null return counts as a failed
			// kill.
			componentName = rm.killFlow(requestId, timeout);
			if ( componentName != null ) successfull = true;
		} catch ( Exception e ) {
			error = e.getMessage();
		}
		
		XMLBuilder xml = new XMLBuilder("result");
		Element result = xml.getDocumentElement();
		// The top-level status is Const.TRUE only when killFlow returned a component name.
		xml.append(result, "status", successfull ? Const.TRUE : Const.FALSE);
		
		Element req = xml.element("request", result);
		
		// The component element is always written, even when it is null, while the exception
		// element appears only when killFlow threw.
		xml.append(req, "component", componentName);
		if ( error != null ) xml.append(req, "exception", error);
		
		context.setContents(xml.getDocument());
	}
}

/*
 * Builds the XML reply for a request listing. execute fetches the current requests for the session
 * through FlowAdminInterface, and doExecute turns them into a response element holding one List
 * element with an Item per request. doExecute is protected and takes the reply name as a
 * parameter, which lets GetWorkerListMethod reuse the same layout for worker data.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web Service Method Handler
 * GetRequestList, GetWorkerList 요청 처리
 * 
 */
public class GetRequestListMethod extends AbstractMethodHandler
{
	public static final String METHOD_NAME = "GetRequestList";
	
	/**
	 * Renders timestamps as the date, a literal T, the time to the second, a dot, three-digit
	 * milliseconds, a space and the time zone name; each handler object holds its own instance.
	 */
	private SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS z");
	
	public GetRequestListMethod()
	{
	}

	public Document execute(String sessionId) throws Exception
	{
		RequestInfo[] list = FlowAdminInterface.listRequest(sessionId);
		
		Document respDoc = doExecute(METHOD_NAME, list);
		return respDoc;
	}

	protected Document doExecute(String rpcName, RequestInfo[] list)
	{
		Element ret = ResponseUtil.createResponseElement(rpcName);
		Element elList = ResponseUtil.createChildElement(ret, "List");
		// A null array gives a reply with an empty List element rather than failing.
		if( list != null )
		{
			for(int i=0; i<list.length; i++)
			{
				Element elItem = ResponseUtil.createChildElement(elList, "Item");
				assignTo(list[i], elItem);
			}
		}
		return ret.getOwnerDocument();
	}

	private void assignTo(RequestInfo info, Element el)
	{
		// Status is always written, as its decimal integer text; every other field is written only
		// when present.
		ResponseUtil.setStringResponse(el, "Status", Integer.toString(info.status()));
		if( info.getWorkerName() != null)
			ResponseUtil.setStringResponse(el, "Worker", info.getWorkerName());
		if( info.getRequestId() != null)
			ResponseUtil.setStringResponse(el, "RequestId", info.getRequestId());
		// Owner and Project both come from the one project id, so they appear together or not at
		// all.
		if( info.getProjectId() != null )
		{
			ResponseUtil.setStringResponse(el, "Owner", info.getProjectId().getOwnerName());
			ResponseUtil.setStringResponse(el, "Project", info.getProjectId().getName());
		}
		if( info.getFlowName() != null )
			ResponseUtil.setStringResponse(el, "Flow", info.getFlowName());
		if( info.getSessionId() != null )
			ResponseUtil.setStringResponse(el, "SessionId", info.getSessionId());
		// A creation time of zero counts as unset and is left out; any other value is read by Date
		// as milliseconds since the epoch.
		if( info.getCreatedTime() != 0 )
			ResponseUtil.setStringResponse(el, "CreatedTime", _format.format(new Date(info.getCreatedTime())));
	}
}

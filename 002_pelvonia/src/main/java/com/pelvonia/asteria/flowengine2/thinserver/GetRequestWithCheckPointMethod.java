/*
 * Answers a filtered, paged query for requests together with their checkpoint records. execute
 * reads every filter from the request parameters and passes them, with Start and Size, in one call
 * to FlowAdminInterface.listRequestWithCheckPoint. doExecute writes the returned records as Item
 * elements under a single List element. Each Item gets its text fields only when they are
 * non-null, its timestamps in one shared format, and its retry settings on every record.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;

import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web Service Method Handler
 * GetRequestWithCheckPoint 요청 처리
 * 
 */
public class GetRequestWithCheckPointMethod extends AbstractMethodHandler
{
	public static final String METHOD_NAME = "GetRequestWithCheckPoint";
	
	/**
	 * Same timestamp pattern as the request listing: date, T, time, dot, milliseconds, space, zone
	 * name.
	 */
	private SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS z");

	public GetRequestWithCheckPointMethod()
	{
	}

	public Document execute(String sessionId) throws Exception
	{
		// Filter values are passed through exactly as getParam returns them; no checking of their
		// contents happens here.
		String yyyyMMdd = getParam("YYYYMMDD");
		String requestId = getParam("RequestId");
		String serverId = getParam("ServerId");
		String ownerDomain = getParam("OwnerDomain");
		String ownerName = getParam("OwnerName");
		String project = getParam("Project");
		String flow = getParam("Flow");
		String checkPointStatus = getParam("CheckPointStatus");
		String requestStatus = getParam("RequestStatus");
		String sortKey = getParam("SortKey");
		// Start and Size must be present and numeric. A missing or non-numeric value makes
		// Integer.parseInt throw NumberFormatException out of execute before any query runs.
		int start = Integer.parseInt( getParam("Start") );
		int size = Integer.parseInt( getParam("Size") );

		CheckPointInfo[] list = FlowAdminInterface.listRequestWithCheckPoint(sessionId, 
				yyyyMMdd, requestId, serverId, ownerDomain, ownerName, project, flow, 
				checkPointStatus, requestStatus, sortKey, start, size);
		
		Document respDoc = doExecute(METHOD_NAME, list);
		return respDoc;
	}

	/**
	 * @param rpcName
	 * @param list
	 */
	protected Document doExecute(String rpcName, CheckPointInfo[] list)
	{
		Element ret = ResponseUtil.createResponseElement(rpcName);
		Element elList = ResponseUtil.createChildElement(ret, "List");
		// A null result still yields a reply with an empty List element.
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

	/**
	 * @param info
	 * @param el
	 */
	private void assignTo(CheckPointInfo info, Element el)
	{
		// Status here is the request status text as returned, whereas the plain request listing
		// writes a number.
		if( info.getRequestStatus() != null )
			ResponseUtil.setStringResponse(el, "Status", info.getRequestStatus());
		if( info.getCheckPointStatus() != null )
			ResponseUtil.setStringResponse(el, "CheckPointStatus", info.getCheckPointStatus());
		if( info.getCheckPointReStartStatus() != null )
			ResponseUtil.setStringResponse(el, "CheckPointReStartStatus", info.getCheckPointReStartStatus());
		if( info.getRequestId() != null )
			ResponseUtil.setStringResponse(el, "RequestId", info.getRequestId());
		if( info.getOwnerServerId() != null )
			ResponseUtil.setStringResponse(el, "ServerId", info.getOwnerServerId());
		if( info.getProject() != null )
			ResponseUtil.setStringResponse(el, "Project", info.getProject());
		if( info.getFlow() != null )
			ResponseUtil.setStringResponse(el, "Flow", info.getFlow());
		if( info.getOwnerName() != null )
			ResponseUtil.setStringResponse(el, "OwnerName", info.getOwnerName());
		if( info.getOwnerDomain() != null )
			ResponseUtil.setStringResponse(el, "OwnerDomain", info.getOwnerDomain());
		if( info.getExecuteUserName() != null )
			ResponseUtil.setStringResponse(el, "ExecuteUserName", info.getExecuteUserName());
		// The check time is written under the element name Start, the same name used for the start
		// time just below.
		if( info.getCheckTime() != null )
			ResponseUtil.setStringResponse(el, "Start", _format.format(info.getCheckTime()));
		if( info.getStart() != null )
			ResponseUtil.setStringResponse(el, "Start", _format.format(info.getStart()));
		if( info.getReStart() != null )
			ResponseUtil.setStringResponse(el, "ReStart", _format.format(info.getReStart()));
		if( info.getEnd() != null )
			ResponseUtil.setStringResponse(el, "End", _format.format(info.getEnd()));
		if( info.getRequestQueueTypeName() != null )
			ResponseUtil.setStringResponse(el, "RequestQueueTypeName", info.getRequestQueueTypeName());
		// The three retry values are written unconditionally with String.valueOf; for example, a
		// retry count of 3 becomes the text 3.
		ResponseUtil.setStringResponse(el, "RetryCount", String.valueOf(info.getRetryCount()));
		ResponseUtil.setStringResponse(el, "MaxRetryCount", String.valueOf(info.getMaxRetryCount()));
		ResponseUtil.setStringResponse(el, "RetryInterval", String.valueOf(info.getRetryInterval()));
		// The next retry time is optional and uses the same timestamp format as the other dates.
		if( info.getNextRetryTime() != null )
			ResponseUtil.setStringResponse(el, "NextRetryTime", _format.format(info.getNextRetryTime()));
		if( info.getStartServerId() != null )
			ResponseUtil.setStringResponse(el, "StartServerId", info.getStartServerId());
		// Written on every Item as the text true or false.
		ResponseUtil.setStringResponse(el, "OtherServerRetry", String.valueOf(info.canOtherServerRetry()));
	}

}

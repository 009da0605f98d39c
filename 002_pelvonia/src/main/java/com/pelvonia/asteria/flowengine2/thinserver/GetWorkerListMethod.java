/*
 * Produces the worker listing by fetching entries through FlowAdminInterface.listWorker and
 * reusing the inherited doExecute. Replies therefore have the same List and Item layout as
 * GetRequestList but carry the GetWorkerList name.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;

import org.w3c.dom.Document;

/**
 * Web Service Method Handler
 * GetWorkerList 요청 처리
 * 
 */
public class GetWorkerListMethod extends GetRequestListMethod
{
	public static final String METHOD_NAME = "GetWorkerList";

	public Document execute(String sessionId) throws Exception
	{
		RequestInfo[] list = FlowAdminInterface.listWorker(sessionId);
		return doExecute(METHOD_NAME, list);
	}
	
}

/*
 * Stops the flow request named by the RequestId parameter through FlowExecuteInterface.killFlow,
 * and replies with an element that carries the returned name as Item.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.interfaces.FlowExecuteInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web Service Method Handler
 * KillRequest 요청 처리
 * 
 */
public class KillRequestMethod extends AbstractMethodHandler
{
	public static final String METHOD_NAME = "KillRequest";
	
	public KillRequestMethod()
	{
	}
	
	public Document execute(String sessionId) throws Exception
	{
		String requestId = getParam("RequestId");
		String cname = FlowExecuteInterface.killFlow(sessionId, requestId, 5);
		
		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		// When killFlow returns null, the reply holds no Item element.
		if( cname != null )
			ResponseUtil.setStringResponse(ret, "Item", cname);
		return ret.getOwnerDocument();
	}
	
}

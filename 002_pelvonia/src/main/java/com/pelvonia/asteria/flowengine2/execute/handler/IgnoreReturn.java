/*
 * Ends only the current flow. It builds a temporary EndComponent that reports isEndOfRequest
 * false, attaches it to the failed component's flow with the exception message, then initialises
 * it, runs it and returns it. Unlike EndRequest, it chooses no stream and passes none upward.
 */
package com.pelvonia.asteria.flowengine2.execute.handler;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;

/**
 * EndFlow(伝播なし終了)の処理を行う。
 * ＜概要＞
 * ・一時的なEndComponentを生成・実行して途中でフローを終了する。
 * ・要求の終了は行わない。
 */
public class IgnoreReturn extends ExceptionHandler {
	public static final String HANDLER_NAME = "EndFlow";
	
	public EndComponent execute(ExecuteContext context, FlowException e, Component c)
		throws FlowException	{
		context.debugInfo(48, c.getName(), HANDLER_NAME);

		EndComponent	ec = new EndComponent(HANDLER_NAME)	{
			public boolean isTemporary() {		return true;	}
			public boolean isEndOfRequest()	{	return false;		}
		};
		ec.setOwnerFlow(c.getOwnerFlow());
		ec.setExceptionString(e.getMessage());
		ec.init(context);
		ec.execute(context);

		return ec;
	}

}

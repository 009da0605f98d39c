/*
 * Ends the whole request when an exception is handled this way. It picks the stream to pass upward
 * and wraps it in a temporary EndResponseComponent that reports end of request. It then runs that
 * component inside the failed component's flow and returns it to the caller.
 */
package com.pelvonia.asteria.flowengine2.execute.handler;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.EndResponseComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * EndRequest(要求終了)の処理を行う。
 * ＜概要＞
 * ・一時的なEndResponseComponentを生成・実行して要求を終了する。
 * ・結果戻りストリーム：例外のストリーム、なければ入力ストリームをそのまま出力する。
 */
public class IgnoreEnd extends ExceptionHandler {
	public static final String HANDLER_NAME = "EndRequest";
	
	public EndComponent execute(ExecuteContext context, FlowException e, Component c)
		throws FlowException	{
		context.debugInfo(48, c.getName(), HANDLER_NAME);

		//処理結果として上位へストリームを伝播する
		StreamDataObject is = e.getStream();
		if(is==null)
			//例外にストリームがない場合は入力ストリームを使う
			is = c.getComponentEntrance().getDefaultConnector().getStream(true, false);
		// The variable is reassigned above, so a final copy is needed for the anonymous class to
		// capture it.
		final StreamDataObject fis = is;
		
		EndResponseComponent	ec = new EndResponseComponent(HANDLER_NAME)	{
			protected StreamDataObject getInputStream()	{	return fis;	}
			public boolean isTemporary() {		return true;	}
			public boolean isEndOfRequest()	{	return true;	}
		};
		ec.setOwnerFlow(c.getOwnerFlow());
		ec.setExceptionString(e.getMessage());
		// The owner flow and exception text are set before init and execute so that the run sees
		// them.
		ec.init(context);
		ec.execute(context);

		return ec;
	}

}

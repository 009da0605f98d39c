/*
 * Ends the flow while still passing a stream upward: the exception's stream if it has one,
 * otherwise the failed component's default input stream. It runs a TempEndResponseComponent set to
 * ExceptionReturn "EndOfParent", with the exception message as both its return value and its
 * exception text, and returns it.
 */
package com.pelvonia.asteria.flowengine2.execute.handler;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * EndFlowWithStream(ストリーム伝播終了)の処理を行う。
 * ＜概要＞
 * ・TempEndResponseComponentを生成・実行してフローを終了する。
 * ・ExceptionReturnはEndOfParentとする。
 * ・結果戻りストリーム：例外のストリーム、なければ入力ストリームをそのまま出力する。
 *   戻り値には、発生した例外のメッセージが入る。
 */
public class IgnoreReturnWithStream extends ExceptionHandler {
	public static final String HANDLER_NAME = "EndFlowWithStream";
	
	public EndComponent execute(ExecuteContext context, FlowException e, Component c)
		throws FlowException	{
		context.debugInfo(48, c.getName(), HANDLER_NAME);

		StreamDataObject is = e.getStream();
		if(is==null)
			//例外にストリームがない場合は入力ストリームを使う
			is = c.getComponentEntrance().getDefaultConnector().getStream(true, false);
		
		TempEndResponseComponent	ec = new TempEndResponseComponent(HANDLER_NAME, is);
		ec.setExceptionString(c.getExceptionString());
		ec.setExceptionReturn("EndOfParent");
		ec.setReturnValue(e.getMessage());
		ec.setOwnerFlow(c.getOwnerFlow());
		ec.setExceptionString(e.getMessage());
		// All properties are set before init and execute, so the run uses their final values.
		ec.init(context);
		ec.execute(context);

		return ec;
	}
}

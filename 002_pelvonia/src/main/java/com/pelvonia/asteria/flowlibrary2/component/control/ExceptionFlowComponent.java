/*
 * Runs an exception flow as a sub-flow that is named after the flow and the component it serves.
 * It gets its input stream through setInputStream rather than from its input connector, and it
 * executes through an ExceptionFlowExecuter. On a successful result the resulting stream becomes
 * the output. A cancellation becomes a RequestKilledException, and any other failure becomes a
 * SubFlowAbortException carrying a formatted message.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.CancelExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExceptionFlowExecuter;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.RequestKilledException;
import com.pelvonia.asteria.flowengine2.execute.SubFlowExecuter;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

import java.util.List;

/**
 * 例外時に実行するサブフローコンポーネント。
 *
 */
public class ExceptionFlowComponent extends SubFlowComponent {
	
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-core";
	}
	
	private StreamDataObject _stream = null;
	
	/**
	 * The name joins the flow's full name, "#Exception_" and the component name. For example, flow
	 * "F" and component "C" give "F#Exception_C", and a null flow gives just "#Exception_C".
	 */
	public ExceptionFlowComponent(Flow flow, String componentName) {
		_flow = flow;

		StringBuilder buf = new StringBuilder(128);
		if (flow != null) {
			buf.append(flow.getFullName());
		}
		buf.append("#Exception_").append(componentName);
		setName(buf.toString());
	}
	
	public Flow getFlow() {
		return _flow;
	}
	
	/**
	 * Without a flow there is nothing to run, so execution is refused.
	 */
	public boolean canExecute() {
		return (_flow != null);
	}

	/**
	 * Left empty, so this component does no initialisation of its own before running.
	 */
	public void init(ExecuteContext cxt) throws FlowException {
	}

	public ExecuteResult getExecuteResult() {
		return _execResult;
	}

	/**
	 * The stream stored here is what getInputStream returns, so it must be set before execution.
	 */
	public void setInputStream(StreamDataObject stream) {
		_stream = stream;
	}
	
	@Override
	protected StreamDataObject getInputStream() {
		return _stream;
	}

	@Override
	protected SubFlowExecuter getExecuter(Flow flow, List<Component> startComps) {
		return new ExceptionFlowExecuter(flow, startComps);
	}

	@Override
	protected boolean processExecuteResult(ExecuteResult er)
		throws FlowException
	{
		StreamDataObject os = er.getStream();
		
		switch (er.status()) {
		// Status 0 is a normal finish, and the sub-flow's resulting stream is passed downstream.
		case 0:
			// 実行後のストリームを出力ストリームに設定
			getOutputConnector().setStream(os);
			return true;
		// Status 1 is a failure. The first recorded exception decides the outcome, and every
		// branch throws, so control never falls into the default case.
		case 1:
			Exception e = er.getException(0);
			
			if (e instanceof CancelExecuteException) {
				Component lastExec = ((CancelExecuteException)e).getLastExecuteComponent();
				// The RequestKilledException blames the last component the sub-flow executed, or
				// this component if none was recorded.
				throw new RequestKilledException(lastExec == null ? this : lastExec);
			} else {
				String msg = null;
				if (e instanceof FlowException) {
					// A FlowException contributes its message prefixed with its component name,
					// while any other exception contributes only its plain message.
					msg = ((FlowException)e).getMessageWithComponentName();
				} else {
					msg = e.getMessage();
				}
				
				String errorMessage =  getMessage("3", _flow.getFullName(), msg);
				// Without a license above standard, an unresolved message text starting with "No
				// message: " is replaced by a fixed English text that names the flow and the
				// cause.
				if(!_hasLicenseAboveStandard && errorMessage.startsWith("No message: ")) {
					errorMessage = String.format("An exception flow aborted: %s (%s)", _flow.getFullName(),msg);
				}
				// 異常終了
				throw new SubFlowAbortException(e, errorMessage);
			}
		default:
			// Any other status is unexpected, and the status number becomes the exception message.
			throw new IllegalStateException(Integer.toString(er.status()));
		}
	}
	
	public static final String COMPONENT_NAME = "Exception";
}

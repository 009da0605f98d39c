/*
 * Runs an inline sub flow that starts at a given StartComponent, changing how SubFlowExecuter
 * handles transactions, suspension, rerun and exceptions. The start component can switch
 * transaction mode on, and execute() restores the caller's transaction flag once the run ends. The
 * rerun start point is left unchanged, and the inline start's sub components never suspend. A
 * global exception flow is used only when it ignores the error or can return an exception. end and
 * abort build this flow's result and call endFlow; abort also marks the result as failed and logs
 * an error.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.execute.handler.ExceptionHandler;
import com.pelvonia.asteria.flowengine2.execute.handler.IgnoreThrough;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.ExceptionFlowComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.ExceptionReturnComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowStartComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Mapable;

import java.util.Iterator;
import java.util.List;

public class InlineSubFlowExecuter extends SubFlowExecuter {

	/**
	 * Used both as the first component to execute and as the name shown in the start and end debug
	 * messages.
	 */
	private StartComponent _first;

	public InlineSubFlowExecuter(Flow flow, StartComponent first, List<Component> execList) {
		super(flow, execList);
		_first = first;
	}

	@Override
	protected void startMessage(ExecuteContext context) {
		context.debugInfo(9, _first.getFullName());
	}

	@Override
	protected void endMessage(ExecuteContext context, String time) {
		context.debugInfo(10, _first.getFullName(), time);
	}

	@Override
	protected Component getFirstExecuteComponent() {
		return _first;
	}

	@Override
	protected void setupStartComponent(ExecuteContext context, StreamDataObject stream, Mapable param) {
		// This only switches the transaction on. Because execute() restores the earlier flag, a
		// transaction enabled here lasts for this run only.
		if (!context.isTransaction() && _first.isTransaction()) {
			context.setTransaction(true);
		}
	}

	/**
	 * inline subflowはrerunのフローを変更しない.
	 * 通常は、最初に実行した部分からrerunさせるが、
	 * inline subflowの場合は、SubStartComponentやinlineSubFlowから、
	 * 実行を開始したいため
	 */
	@Override
	protected boolean needToChangeRerunFirstComponent() {
		return false;
	}

	/**
	 * 最初のStartComponentでSuspendをさせない.
	 */
	@Override
	protected void suspendIfExecuteContextIsSuspended(ExecuteContext context, Component c) {
		// Sub components of the inline start never suspend; when exactly two components have run,
		// the suspend check is also skipped.
		if (c instanceof InlineSubFlowStartComponent.SubComponent) {
			return;
		}
		if(getExecutedComponentCount() == 2) {
			return;
		}
		super.suspendIfExecuteContextIsSuspended(context, c);
	}

	/**
	 * inline subflowの場合、UPDATE文などの間に、COMMIT文が挟まるのを防ぐ.
	 */
	@Override
	public ExecuteResult execute(ExecuteContext context, StreamDataObject stream, Mapable param) {
		// The caller's flag is saved before the run and put back in finally, so it is restored
		// even when the run throws.
		boolean bTran = context.isTransaction();
		try {
			return super.execute(context, stream, param);
		} finally {
			context.setTransaction(bTran);
		}
	}

	@Override
	protected ExceptionFlowComponent getExceptionFlow(Component c, FlowException e, ExecuteContext context) throws ExecuteException {
		// A null from the base class stays null, and any exception flow other than the flow's own
		// exception-property flow is returned as is. The flow's own flow is kept when it is a
		// dummy whose handler is IgnoreThrough, or when it has an ExceptionReturnComponent end
		// that returns an exception. Otherwise null is returned and no exception flow runs.
		ExceptionFlowComponent ret = super.getExceptionFlow(c, e, context);
		if (ret == null) {
			return null;
		}
		if (_flow.getExceptionProperty() == null || _flow.getExceptionProperty().getExceptionFlowComponent() != ret) {
			return ret;
		}
		if (ret instanceof FlowExecuter.DummyExceptionFlowComponent) {
			ExceptionHandler handler = ((FlowExecuter.DummyExceptionFlowComponent) ret).getHandler();
			if (handler instanceof IgnoreThrough) {
				return ret;
			}
		} else {
			Iterator<Component> iterator = ret.getFlow().components();
			while (iterator.hasNext()) {
				Component component = iterator.next();
				if (!component.isEndComponent()) {
					continue;
				}
				if (!(component instanceof ExceptionReturnComponent)) {
					continue;
				}
				if (((ExceptionReturnComponent) component).isExceptionReturn()) {
					return ret;
				}
			}
		}
		// FlowGlobalExceptionのフローは実行しない
		return null;
	}

	@Override
	protected ExecuteResult end(ExecuteContext context, EndComponent endComponent) {
		// The result records the end component, and endFlow is called with false; abort passes
		// true.
		ExecuteResult er = new ExecuteResult(_flow);
		er.setEndComponent(endComponent);
		endFlow(context, _execCurrent, false);
		return er;
	}

	@Override
	protected ExecuteResult abort(ExecuteContext context, Exception e) {
		ExecuteResult er = new ExecuteResult(_flow);
		// Status 1 and the exception are stored in the result, and an error naming the flow is
		// logged.
		er.setStatus(1);
		er.addException(e);
		endFlow(context, _execCurrent, true);
		context.error(2001, _flow.getFullName());
		return er;
	}

}

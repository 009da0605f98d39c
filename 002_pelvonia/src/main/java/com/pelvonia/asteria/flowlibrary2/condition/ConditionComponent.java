/*
 * Branch component that evaluates its Condition property against the incoming stream and routes
 * that same stream to the true or the false branch by the result. init prepares the condition's
 * variables from the execution context before execute runs. When debug info is on, execute logs
 * the result together with the condition text. Raised errors carry the condition value as a
 * parameter, and compiling is delegated to ConditionCompiler.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleBranchComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

public class ConditionComponent extends SimpleBranchComponent{

	public static final String COMPONENT_NAME = "BranchFilterStart";
	@Override
	public String getComponentName() {return COMPONENT_NAME;}

	//プロパティキー
	public static final String PROPERTY_CONDITION = "Condition";
	public static final String PROPERTY_MODE = "EvaluateMode";
	//メッセージインデックス
	private static final String CONDITION_STATE = "1";

	private ConditionProperty _condition = new ConditionProperty("Condition", false, true);
	private ConditionModeProperty _mode = new ConditionModeProperty("EvaluateMode", ConditionProperty.MODE_OLDSPEC);

	public ConditionComponent() {
		super(0x03ff, 0x03ff, 0x03ff);

		getInputConnector().setAcceptContainer(false);

		registerProperty(_condition);
		registerProperty(_mode);

	}

	@Override
	public void init(ExecuteContext context) throws FlowException {

		_condition.initVariables(context);


	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {

		StreamDataObject stream = getInputConnector().getStream();

		final boolean ret = _condition.evaluate(stream);
		// The input stream object itself is routed by the boolean, rather than a new output being
		// built.
		setOutputStream(ret, stream);

		if(context.isDebugInfoEnabled())context.debugInfo(getMessage(CONDITION_STATE, ret, _condition.strValue()));

		return true;
	}

	@Override
	protected ComponentCompiler getCompiler() {return(new ConditionCompiler(this)); }

	@Override
	public void setExceptionParam(FlowException e) {
		e.addParam(PROPERTY_CONDITION, _condition.getValue());
	}
}

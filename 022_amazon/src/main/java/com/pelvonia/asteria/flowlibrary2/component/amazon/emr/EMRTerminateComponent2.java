/*
 * Declares a flow component registered as AWS_EMRTerminate2 with one property, ClusterId, which
 * the constructor registers after setting up both connectors. Execution is not supported: execute
 * always throws, and error-code conversion returns "201" for any input.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

/**
 * EMRクラスタ終了コンポーネント
 *
 */
public class EMRTerminateComponent2 extends EMRComponent {

	private static final String COMPONENT_NAME = "AWS_EMRTerminate2";

	private static final String PROPERTY_CLUSTER_ID = "ClusterId";

	private StringProperty _clusterId = new StringProperty(PROPERTY_CLUSTER_ID, true, true);

	public EMRTerminateComponent2() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);

		// This constructor registers only _clusterId.
		registerComponentProperties(_clusterId);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		throw new UnsupportedOperationException("Deprecated");
	}

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		return "201";
	}

}

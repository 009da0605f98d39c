/*
 * Declares a flow component registered as AWS_EMRRunJob2. Its properties are named for a target
 * cluster, a job with its type and jar or script, a failure action, a step id, a category of
 * parameters and ten numbered arguments. The constructor sets up both connectors, registers the
 * fixed properties in one call, and then registers the arguments one by one. Running the component
 * is not supported: execute throws on every call, and the AWS error-code conversion returns the
 * same code for any input.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.util.ArrayList;

/**
 * EMRジョブ追加コンポーネント
 *
 */
public class EMRRunJobComponent2 extends EMRComponent {
	
	private static final String COMPONENT_NAME = "AWS_EMRRunJob2";
	
	private static final String PROPERTY_CLUSTER_ID = "ClusterId";
	
	private static final String PROPERTY_JOB_NAME = "JobName";
	
	private static final String PROPERTY_JOB_TYPE = "JobType";
	
	private static final String PROPERTY_MAP_REDUCE_JAR = "MapReduceJar";
	
	private static final String PROPERTY_PIG_SCRIPT = "PigScript";
	
	private static final String PROPERTY_HIVE_SCRIPT = "HiveScript";
	
	private static final String PROPERTY_ACTION_ON_FAILURE = "ActionOnFailure";
	
	private static final String PROPERTY_ARG_PREFIX = "Arg";

	private static final String PROPERTY_PARAMETERS = "Parameters";
	
	private static final String PROPERTY_STEP_ID = "StepId";
	
	private static final String MESSAGE_CODE_JOB_FLOW_ID_NOT_SPECIFIED = "21";
	
	private static final String MESSAGE_CODE_UNKNOWN_JOB_TYPE = "22";
	
	private static final String RESOURCE_BUCKET_SUFFIX = ".elasticmapreduce";

	private static final int ARG_NUM = 10;
	
	private static final String JOB_TYPE_CUSTOM_JAR = "CUSTOM_JAR";

	private static final String JOB_TYPE_PIG = "PIG";

	private static final String JOB_TYPE_HIVE = "HIVE";
	
	private ArrayList<StringProperty> _args = new ArrayList<StringProperty>();

	private StringProperty _clusterId =new StringProperty(PROPERTY_CLUSTER_ID, true, true);
	
	private StringProperty _jobName =new StringProperty(PROPERTY_JOB_NAME, true, true);
	
	private StringProperty _jobType =new StringProperty(PROPERTY_JOB_TYPE, true, true);

	private StringProperty _mapReduceJar =new StringProperty(PROPERTY_MAP_REDUCE_JAR, false, true);
	
	private StringProperty _pigScript =new StringProperty(PROPERTY_PIG_SCRIPT, false, true);
	
	private StringProperty _hiveScript =new StringProperty(PROPERTY_HIVE_SCRIPT, false, true);
	
	private StringProperty _actionOnFailure =new StringProperty(PROPERTY_ACTION_ON_FAILURE, true, true);
	
	private StringProperty _stepId =new StringProperty(PROPERTY_STEP_ID, false, true);
	
	private SimpleCategoryProperty _parameters = new SimpleCategoryProperty(PROPERTY_PARAMETERS);
	
	public EMRRunJobComponent2() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);

		// Counts from 1 to ARG_NUM inclusive, so the names run Arg1 to Arg10, with no Arg0.
		for(int i = 1; i <= ARG_NUM ; ++i){
			_args.add(new StringProperty(PROPERTY_ARG_PREFIX + i, false, true));
		}

		registerComponentProperties(
			_clusterId,_jobName,_jobType,_mapReduceJar,_pigScript,_hiveScript,
			_actionOnFailure, _stepId, _parameters
		);

		// The arguments are registered after the fixed properties, each through its own call, in
		// the order Arg1 to Arg10.
		for(StringProperty arg:_args){
			registProperty(arg);
		}
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// The thrown exception is unchecked and is not a FlowException, whatever the context.
		throw new UnsupportedOperationException("Deprecated");
	}

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// Ignores awsErrorCode, so any code, including null, maps to "201".
		return "201";
	}

}

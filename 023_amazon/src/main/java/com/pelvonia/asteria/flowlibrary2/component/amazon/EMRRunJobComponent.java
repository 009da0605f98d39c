/*
 * Adds one step to an EMR job flow, optionally starting that job flow first. execute checks input
 * before any remote call. With RunJobFlow on, only the job flow property rules apply, because the
 * id will come from the service. With it off, a JobFlowId must be given. It then starts the flow
 * if asked and stores the returned id, and builds a StepFactory from the region's resource bucket.
 * Next it picks a custom JAR, Hive or Pig step by JobType and submits it with addJobFlowSteps.
 * Service errors are converted by createAWSException and client errors are wrapped in
 * FlowException. The stream is passed on only after success.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.CustomJarStep;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.HiveStep;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.PigStep;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.Step;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class EMRRunJobComponent extends AmazonComponent {
    private static final String PROPERTY_RUN_JOB_FLOW               = "RunJobFlow";
    private static final String PROPERTY_JOB_NAME                   = "JobName";
    private static final String PROPERTY_JOB_TYPE                   = "JobType";
    private static final String PROPERTY_MAP_REDUCE_JAR             = "MapReduceJar";
    private static final String PROPERTY_PIG_SCRIPT                 = "PigScript";
    private static final String PROPERTY_PIG_VERSION                = "PigVersion";
    private static final String PROPERTY_HIVE_SCRIPT                = "HiveScript";
    private static final String PROPERTY_HIVE_VERSION               = "HiveVersion";
    private static final String PROPERTY_ACTION_ON_FAILURE          = "ActionOnFailure";
    private static final String PROPERTY_ARG_PREFIX                 = "Arg";
    private static final String PROPERTY_PARAMETERS                 = "Parameters";

    /**
     * "21": no job flow id while RunJobFlow is off. "22": JobType matched none of the three types;
     * the bad value is passed with the code.
     */
    private static final String MESSAGE_CODE_JOB_FLOW_ID_NOT_SPECIFIED = "21";
    private static final String MESSAGE_CODE_UNKNOWN_JOB_TYPE        = "22";

    /**
     * Appended to the region to name the bucket given to StepFactory; for example, region
     * "us-east-1" yields "us-east-1.elasticmapreduce".
     */
    private static final String RESOURCE_BUCKET_SUFFIX = ".elasticmapreduce";
    
    /**
     * Number of positional argument properties, named Arg1 through Arg10.
     */
    private static final int ARG_NUM                    = 10;

    /**
     * Compared with String.equals in execute, so matching is exact and case-sensitive; "pig" does
     * not select PIG.
     */
    private static final String JOB_TYPE_CUSTOM_JAR     = "CUSTOM_JAR";
    private static final String JOB_TYPE_PIG            = "PIG";
    private static final String JOB_TYPE_HIVE           = "HIVE";

    private BooleanProperty _runJobFlow;
    
    private EMRJobFlowProperties _jobFlowProperties;
    
    private StringProperty _jobName;
    private StringProperty _jobType;
    private StringProperty _mapReduceJar;
    private StringProperty _pigScript;
    private StringProperty _pigVersion;
    private StringProperty _hiveScript;
    private StringProperty _hiveVersion;
    private StringProperty _actionOnFailure;
    
    private ArrayList<StringProperty> _args = new ArrayList<StringProperty>();
    
    private SimpleCategoryProperty _parameters;

    public EMRRunJobComponent() {
        getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(1);

        getOutputConnector().setAcceptType(511);

        // RunJobFlow gets false as its fourth argument, in the same slot where the job flow
        // properties receive their values.
        _runJobFlow = new BooleanProperty(PROPERTY_RUN_JOB_FLOW, false, true, false);
        
        // false keeps the job flow name and instance number from getting the flag, since steps may
        // be added to a flow that already exists.
        _jobFlowProperties = new EMRJobFlowProperties(false);
        
        // JobProperties
        _jobName                = new StringProperty(PROPERTY_JOB_NAME, true, true);
        _jobType              = new StringProperty(PROPERTY_JOB_TYPE, false, true);
        _mapReduceJar = new StringProperty(PROPERTY_MAP_REDUCE_JAR, false, true);
        _pigScript = new StringProperty(PROPERTY_PIG_SCRIPT, false, true);
        _pigVersion = new StringProperty(PROPERTY_PIG_VERSION, false, true);
        _hiveScript = new StringProperty(PROPERTY_HIVE_SCRIPT, false, true);
        _hiveVersion = new StringProperty(PROPERTY_HIVE_VERSION, false, true);
        // ActionOnFailure and JobName are the only step properties given true in the second
        // constructor position.
        _actionOnFailure = new StringProperty(PROPERTY_ACTION_ON_FAILURE, true, true);
        
        // Runs from 1 to ARG_NUM inclusive, producing Arg1..Arg10 in order. Each step builder
        // receives them as one list through withArgs.
        for (int i = 1; i <= ARG_NUM; i++) {
            _args.add(new StringProperty(PROPERTY_ARG_PREFIX + i, false, true));
        }

        _parameters = new SimpleCategoryProperty(PROPERTY_PARAMETERS);

        // Properties are registered in three passes: the step and flag properties, then the shared
        // job flow list, then each Arg through registProperty.
        registerComponentProperties(_runJobFlow,
                                    _jobName, _jobType, _mapReduceJar,
                                    _pigScript, _pigVersion, _hiveScript, _hiveVersion,
                                    _actionOnFailure, _parameters);
        
        registerComponentProperties(_jobFlowProperties.getPropertyList());

        for (StringProperty arg : _args) {
            registProperty(arg);
        }
    }

    public String getComponentName() {
        return "AWS_EMRRunJob";
    }

    @Override
    protected int getServiceType() {
        return AWSConst.SERVICE_EMR;
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        AmazonElasticMapReduceClient client = (AmazonElasticMapReduceClient) getServiceInterface(context);

        // With RunJobFlow on, the id is produced later, so only checkValues applies. Otherwise an
        // empty id fails with code "21" before any service call.
        if (_runJobFlow.booleanValue()) {
            _jobFlowProperties.checkValues(this);
        } else {
            if (StringUtil.isEmpty(_jobFlowProperties.getJobFlowId())) {
                throw new ComponentExceptionByMessageCode(this, MESSAGE_CODE_JOB_FLOW_ID_NOT_SPECIFIED);
            }
        }
        
  
        AccessInformation info = getAccessInformation(context);
        try {
            
            if (_runJobFlow.booleanValue()) {
                // Starts a new job flow from the shared properties. Its id must be stored before
                // the step request is built, because addJobFlowSteps reads the id from the same
                // property.
                RunJobFlowResult result = client.runJobFlow(_jobFlowProperties.getJobFlow(info.getRegion()).getRunJobFlowRequest());
    
                _jobFlowProperties.setJobFlowId(result.getJobFlowId());
            }
            // Access information is fetched again here. The region it holds selects the bucket,
            // for example "eu-west-1" gives "eu-west-1.elasticmapreduce".
            StepFactory factory = new StepFactory(getAccessInformation(context).getRegion() + RESOURCE_BUCKET_SUFFIX);
            
            Step step = null;
            // The custom JAR step takes the JAR and args but no Parameters. Hive and Pig take a
            // script, their own step version (separate from the install versions in the job flow
            // properties), the args and Parameters.
            if (_jobType.strValue().equals(JOB_TYPE_CUSTOM_JAR)) {
                step = new CustomJarStep(_jobName).withMapReduceJar(_mapReduceJar).withArgs(_args);
            } else if (_jobType.strValue().equals(JOB_TYPE_HIVE)) {
                step = new HiveStep(_jobName).withScript(_hiveScript).withVersion(_hiveVersion)
                                                 .withArgs(_args).withParameters(_parameters);
            } else if (_jobType.strValue().equals(JOB_TYPE_PIG)) {
                step = new PigStep(_jobName).withScript(_pigScript).withVersion(_pigVersion)
                                                .withArgs(_args).withParameters(_parameters);
            } else {
                throw new ComponentExceptionByMessageCode(this, MESSAGE_CODE_UNKNOWN_JOB_TYPE, _jobType.strValue());
            }
            
            // The target id is either the one configured or the one just returned by runJobFlow.
            client.addJobFlowSteps(step.getAddJobFlowStepsRequest(factory, _jobFlowProperties.getJobFlowId()));
            
        } catch (AmazonServiceException e) {
            // In debug mode the service error code and message are logged with the exception
            // before conversion.
            if (context.isDebugEnabled()) { context.debug(e.getErrorCode() + " , " + e.getMessage(), e); }
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            // Client-side failures, such as no response from the service, are wrapped unchanged in
            // FlowException.
            throw new FlowException(e);
        }
        // Reached only after every remote call succeeded, so the stream is passed on only on
        // success.
        passStream();

        return true;
    }

    /**
     * Compiler bound to the enclosing component; compile returns the result of
     * ComponentCompiler.compile unchanged.
     */
    class ObjectGetCompiler extends ComponentCompiler {
        ObjectGetCompiler() {
            super(EMRRunJobComponent.this);
        }

        @Override
        public Component compile(Element el) throws CompileException {
            Component cmp = super.compile(el);

            return cmp;
        }
    }

}

/*
 * Starts a new EMR job flow and records its id. The shared job flow properties are created with
 * the flag set, so the name and instance number get true in their second constructor position.
 * execute checks them with checkValues, asks the service to run the flow for the configured
 * region, and writes the returned id into the JobFlowId property. Service errors go through
 * createAWSException, and client errors are wrapped in FlowException.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.AccessInformation;

public class EMRStartComponent extends AmazonComponent {
    
    private EMRJobFlowProperties _jobFlowProperties;

    public EMRStartComponent() {
        getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(1);

        getOutputConnector().setAcceptType(511);

        // true marks the job flow name and instance number, unlike the run-job component, which
        // passes false.
        _jobFlowProperties = new EMRJobFlowProperties(true);
        
        registerComponentProperties(_jobFlowProperties.getPropertyList());
    }

    public String getComponentName() {
        return "AWS_EMRStart";
    }

    @Override
    protected int getServiceType() {
        return AWSConst.SERVICE_EMR;
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        AmazonElasticMapReduceClient client = (AmazonElasticMapReduceClient) getServiceInterface(context);

        // Checked before any remote call; debugging without a log URL fails here with code "11".
        _jobFlowProperties.checkValues(this);
        
        try {
            
            AccessInformation info = getAccessInformation(context);
            RunJobFlowResult result = client.runJobFlow(_jobFlowProperties.getJobFlow(info.getRegion()).getRunJobFlowRequest());

            // Replaces any configured JobFlowId with the id of the flow just started.
            _jobFlowProperties.setJobFlowId(result.getJobFlowId());
            
        } catch (AmazonServiceException e) {
            if (context.isDebugEnabled()) { context.debug(e.getErrorCode() + " , " + e.getMessage(), e); }
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            throw new FlowException(e);
        }
        // Only reached when the job flow was started.
        passStream();

        return true;
    }


}

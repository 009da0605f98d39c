/*
 * Terminates one EMR job flow whose id is taken from the component's own JobFlowId property.
 * execute builds a TerminateJobFlowsRequest holding just that id and sends it. Service errors are
 * logged in debug mode and converted by createAWSException, and client errors are wrapped in
 * FlowException. The stream is passed on only when the call succeeds. This property has the same
 * name as the one in the shared job flow properties, but it is a separate object, so nothing in
 * this code copies an id between components.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.TerminateJobFlowsRequest;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import org.w3c.dom.Element;

public class EMRTerminateComponent extends AmazonComponent {

    private static final String PROPERTY_JOB_FLOW_ID                = "JobFlowId";
    
    private StringProperty _jobFlowId;

    public EMRTerminateComponent() {
        getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(1);

        getOutputConnector().setAcceptType(511);

        // The id property gets true in the second constructor position, like JobName in the
        // run-job component.
        _jobFlowId = new StringProperty(PROPERTY_JOB_FLOW_ID, true, true);

        registerComponentProperties(_jobFlowId);
    }

    public String getComponentName() {
        return "AWS_EMRTerminate";
    }

    @Override
    protected int getServiceType() {
        return AWSConst.SERVICE_EMR;
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        AmazonElasticMapReduceClient client = (AmazonElasticMapReduceClient) getServiceInterface(context);

        try {
            
            TerminateJobFlowsRequest req = new TerminateJobFlowsRequest();
            // Only one id is sent. The id is not checked for emptiness before the request, so any
            // error comes back from the service.
            req.withJobFlowIds(_jobFlowId.strValue());
            client.terminateJobFlows(req);
            
        } catch (AmazonServiceException e) {
            if (context.isDebugEnabled()) {
                // Unlike the start and run-job components, the exception object is not passed to
                // debug, so only the code and message are logged.
                context.debug(e.getErrorCode() + " , " + e.getMessage());
            }
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            throw new FlowException(e);
        }
        passStream();

        return true;
    }


    /**
     * Compiler bound to the enclosing component; compile adds nothing to
     * ComponentCompiler.compile.
     */
    class ObjectGetCompiler extends ComponentCompiler {
        ObjectGetCompiler() {
            super(EMRTerminateComponent.this);
        }

        @Override
        public Component compile(Element el) throws CompileException {
            Component cmp = super.compile(el);

            return cmp;
        }
    }

}

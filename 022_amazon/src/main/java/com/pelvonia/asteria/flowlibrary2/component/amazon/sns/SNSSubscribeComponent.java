/*
 * Subscribes the configured endpoint to an SNS topic over the given protocol, and stores the
 * subscription ARN returned by SNS in the SubscriptionArn property, where later parts of the flow
 * can read it. TopicArn and Endpoint must be non-empty before the client is obtained. AWS service
 * errors are converted with code 1 and their message, and other SDK errors with "301". The input
 * stream is then passed on.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.SubscribeRequest;
import software.amazon.awssdk.services.sns.model.SubscribeResponse;

public class SNSSubscribeComponent extends SNSComponent {

    private static final String COMPONENT_NAME = "AWS_SNSSubscribe";
    private static final String PROP_SNS_PROTOCOL = "SnsProtocol";
    private static final String PROP_ENDPOINT = "Endpoint";
    private static final String PROP_SUBSCRIPTION_ARN = "SubscriptionArn";

    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "2";

    private StringProperty _topicArn;
    private StringProperty _snsProtocol;
    private StringProperty _endPoint;
    private StringProperty _subscriptionArn;

    public SNSSubscribeComponent(){
        _topicArn = new StringProperty("TopicArn", true, true);
        _snsProtocol = new StringProperty(PROP_SNS_PROTOCOL, true, true);
        _endPoint = new StringProperty(PROP_ENDPOINT, true, true);
        _subscriptionArn = new StringProperty(PROP_SUBSCRIPTION_ARN, false, true);

        registerComponentProperties(_topicArn, _snsProtocol, _endPoint, _subscriptionArn);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext context) throws FlowException {

        // A missing TopicArn or Endpoint fails with code "2" and names the property; the protocol
        // is not checked and is sent even when blank.
        if (StringUtil.isEmpty(_topicArn.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, "TopicArn");
        }

        SubscribeRequest.Builder request;
        request = SubscribeRequest.builder().topicArn(_topicArn.strValue()).protocol(_snsProtocol.strValue());

        // This check runs before getSnsClient, so a missing endpoint fails without any client
        // being obtained.
        if(!StringUtil.isEmpty(_endPoint.strValue())){
            request.endpoint(_endPoint.strValue());
        }else{
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_ENDPOINT);
        }

        SnsClient sns = getSnsClient(context);

        try {
            SubscribeResponse res = sns.subscribe(request.build());
            // The property is updated only after a successful call, so a failure leaves its
            // previous value in place; for protocols that need confirmation, SNS may return
            // "pending confirmation" here instead of an ARN.
            _subscriptionArn.setValue(res.subscriptionArn());
        } catch (AwsServiceException e) {
            if (context.isDebugInfoEnabled()) {
                context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
            }

            throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
        } catch(SdkException e) {
            throw createComponentExceptionBySdkException(e, 2, "301");
        }

        passStream();

        return true;
    }

}

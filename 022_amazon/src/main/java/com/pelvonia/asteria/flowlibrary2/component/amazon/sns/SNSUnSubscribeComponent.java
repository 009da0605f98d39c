/*
 * Deletes the SNS subscription named by the SubscriptionArn property and then passes the input
 * stream on. The ARN must be non-empty, or execute fails with code "2" before any client is
 * obtained. AWS service errors are logged when debug output is on and converted with code 1 and
 * their message; other SDK errors get code "301".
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
import software.amazon.awssdk.services.sns.model.UnsubscribeRequest;

public class SNSUnSubscribeComponent extends SNSComponent {

    private static final String COMPONENT_NAME = "AWS_SNSUnSubscribe";
    private static final String PROP_SUBSCRIPTION_ARN = "SubscriptionArn";

    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "2";

    private StringProperty _subscriptionArn;

    public SNSUnSubscribeComponent() {

        _subscriptionArn = new StringProperty(PROP_SUBSCRIPTION_ARN, true, true);

        registerComponentProperties(_subscriptionArn);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext context) throws FlowException {
        if (StringUtil.isEmpty(_subscriptionArn.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_SUBSCRIPTION_ARN);
        }

        SnsClient sns = getSnsClient(context);

        try {
            sns.unsubscribe(UnsubscribeRequest.builder().subscriptionArn(_subscriptionArn.strValue()).build());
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

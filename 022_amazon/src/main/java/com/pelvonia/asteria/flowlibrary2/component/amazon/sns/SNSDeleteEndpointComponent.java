/*
 * Deletes one SNS platform endpoint identified by the required EndpointArn property. The
 * constructor registers that single property. execute rejects an empty ARN with message code "2",
 * builds a DeleteEndpointRequest and sends it through the client taken from the execution context.
 * It then calls passStream and returns true. Service errors map to a component exception with code
 * 1 and the AWS message. Other SDK errors map to code 2 with message code "301". No response data
 * is kept.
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
import software.amazon.awssdk.services.sns.model.DeleteEndpointRequest;

/**
 * Amazon Simple Notification Service(SNS)のEndpointを削除するコンポーネント
 *
 */
public class SNSDeleteEndpointComponent extends SNSComponent {

    // コンポーネント名
    private static final String COMPONENT_NAME = "AWS_SNSDeleteEndpoint";

    // プロパティ名
    private static final String PROP_ENDPOINT_ARN       = "EndpointArn";                  // SNS Endpoint ARN

    // エラーコード
    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "2"; // 必須プロパティ未定義エラー

    /**
     * SNS Endpoint Arn
     */
    private StringProperty _endpointArn = new StringProperty(PROP_ENDPOINT_ARN, true, true);

    /**
     * コンストラクタ
     */
    public SNSDeleteEndpointComponent() {
        super();

        // プロパティの登録
        registerComponentProperties(
                _endpointArn
        );
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext ec) throws FlowException {

        // The check runs before getSnsClient, so a missing ARN fails without contacting AWS.
        if (StringUtil.isEmpty(_endpointArn.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_ENDPOINT_ARN);
        }

        SnsClient sns = getSnsClient(ec);

        try {

            DeleteEndpointRequest.Builder reqBuilder = DeleteEndpointRequest.builder();
            reqBuilder.endpointArn(_endpointArn.strValue());
            DeleteEndpointRequest req = reqBuilder.build();
            // The response is discarded. Success is known only because no exception was thrown.
            sns.deleteEndpoint(req);

        } catch (AwsServiceException e) {
            if (ec.isDebugInfoEnabled()) {
            	// Logs the AWS error code and message joined by " , ", but only when debug info is
            	// on.
            	ec.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
            }
            throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());

        } catch (SdkException e) {
            // AwsServiceException extends SdkException, so this clause handles only the remaining
            // SDK failures, such as client-side errors.
            throw createComponentExceptionBySdkException(e, 2, "301");
        }

        // Runs only when deletion did not throw.
        passStream();

        return true;
    }
}

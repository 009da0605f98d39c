/*
 * Deletes an SNS topic identified by the required TopicArn property. The constructor registers
 * that property. execute rejects an empty ARN with message code "2", builds a DeleteTopicRequest
 * and sends it with the client from the execution context. It then calls passStream and returns
 * true. A service error becomes a component exception with code 1 carrying the AWS message. Any
 * other SDK error becomes code 2 with message code "301". The delete response is not read.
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
import software.amazon.awssdk.services.sns.model.DeleteTopicRequest;

/**
 * Amazon Simple Notification Service(SNS)のTOPICを削除するコンポーネント
 *
 */
public class SNSDeleteTopicComponent extends SNSComponent {

    // コンポーネント名
    private static final String COMPONENT_NAME = "AWS_SNSDeleteTopic";

    // プロパティ名
    private static final String PROP_TOPIC_ARN      = "TopicArn";                  // SNS Topic ARN

    // エラーコード
    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "2"; // 必須プロパティ未定義エラー

    /**
     * SNS Topic ARN
     */
    private StringProperty _topicArn = new StringProperty(PROP_TOPIC_ARN, true, true);

    /**
     * コンストラクタ
     */
    public SNSDeleteTopicComponent() {
        super();

        // プロパティの登録
        registerComponentProperties(
                _topicArn
        );
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext ec) throws FlowException {

        // The ARN is validated before a client is obtained, so an empty property fails without a
        // network call.
        if (StringUtil.isEmpty(_topicArn.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_TOPIC_ARN);
        }

        SnsClient sns = getSnsClient(ec);

        try {

            DeleteTopicRequest.Builder reqBuilder = DeleteTopicRequest.builder();
            reqBuilder.topicArn(_topicArn.strValue());
            DeleteTopicRequest req = reqBuilder.build();
            // Success is signalled only by the absence of an exception. The response object is
            // ignored.
            sns.deleteTopic(req);

        } catch (AwsServiceException e) {
            if (ec.isDebugInfoEnabled()) {
            	// Debug text is the AWS error code, " , ", then the exception message.
            	ec.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
            }
            throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());

        } catch (SdkException e) {
            // The service-exception clause must stay above this one because AwsServiceException is
            // a subclass of SdkException.
            throw createComponentExceptionBySdkException(e, 2, "301");
        }

        passStream();

        return true;
    }
}

/*
 * Creates an SNS topic named by the required TopicName property and writes the ARN that the
 * service returns into the TopicArn property. The constructor registers both properties. execute
 * then checks the name, builds a CreateTopicRequest, sends it and calls passStream before
 * returning true. Service-side failures become a component exception with code 1 and the AWS
 * message. Other SDK failures become code 2 with message code "301".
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
import software.amazon.awssdk.services.sns.model.CreateTopicRequest;
import software.amazon.awssdk.services.sns.model.CreateTopicResponse;

/**
 * Amazon Simple Notification Service(SNS)のTopicを作成するコンポーネント
 *
 */
public class SNSCreateTopicComponent extends SNSComponent {

    // コンポーネント名
    private static final String COMPONENT_NAME = "AWS_SNSCreateTopic";

    // プロパティ名
    private static final String PROP_TOPIC_NAME = "TopicName";                  // SNSTopic名

    /**
     * Output property: execute fills it from the createTopic response, so later steps can read the
     * new topic's ARN.
     */
    private static final String PROP_TOPIC_ARN  = "TopicArn";

    // エラーコード
    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "2"; // 必須プロパティ未定義エラー

    /**
     * SNS Topic名
     */
    private StringProperty _topicName = new StringProperty(PROP_TOPIC_NAME, true, true);

    // Topic ARN
    private StringProperty _topicArn = new StringProperty(PROP_TOPIC_ARN, false, true);

    /**
     * コンストラクタ
     */
    public SNSCreateTopicComponent() {
        super();

        // プロパティの登録
        registerComponentProperties(
                _topicName,
                _topicArn
        );
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext ec) throws FlowException {

        // The name is checked before getSnsClient is called. An empty TopicName therefore fails
        // with message code "2" naming the property, and no client is obtained.
        if (StringUtil.isEmpty(_topicName.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_TOPIC_NAME);
        }

        SnsClient sns = getSnsClient(ec);

        try {

            CreateTopicRequest.Builder reqBuilder = CreateTopicRequest.builder();
            reqBuilder.name(_topicName.strValue());
            CreateTopicRequest req = reqBuilder.build();
            CreateTopicResponse res = sns.createTopic(req);
            // The response ARN overwrites any value TopicArn held before this run.
            _topicArn.setValue(res.topicArn());

        } catch (AwsServiceException e) {
            // Debug output is built only when enabled. It joins the AWS error code and the message
            // with " , ".
            if (ec.isDebugInfoEnabled()) {
            	ec.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
            }
            throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());

        } catch (SdkException e) {
            // AwsServiceException is a subclass of SdkException, so it must be caught first. This
            // clause therefore sees only failures that are not service error responses. Reversing
            // the two clauses would not compile.
            throw createComponentExceptionBySdkException(e, 2, "301");
        }

        // Reached only after a successful create. Every failure path above throws before this
        // point.
        passStream();

        return true;
    }
}

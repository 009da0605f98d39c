/*
 * Publishes one SNS message to the configured topic, taking its body from the input stream.
 * execute first checks that TopicArn and Subject are set and starts the request with them. It then
 * adds one TTL attribute per listed mobile push platform when a non-negative TTL is given, and
 * copies in the user-defined attributes. Finally it reads the message from the stream, sends the
 * request and passes the stream on. The override at the end maps any AWS error code to the
 * component code "201".
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.MessageAttributeValue;
import software.amazon.awssdk.services.sns.model.PublishRequest;

public class SNSPublishComponent extends SNSComponent {

    private static final String COMPONENT_NAME = "AWS_SNSPublish";

    private static final String PROP_SUBJECT = "Subject";
    private static final String PROP_TTL = "TimeToLive";
    private static final String PROP_MESSAGE_ATTRIBUTES = "MessageAttributes";
    private static final String DATA_TYPE_STRING = "String";
    private static final String DATA_TYPE_STRING_ARRAY = "String.Array";
    private static final String DATA_TYPE_NUMBER = "Number";
    private static final String DATA_TYPE_BINARY = "Binary";

    /**
     * Component message codes for a blank stream message and a missing required property.
     */
    private static final String ERROR_CODE_STREAM_NOT_FOUND = "2";
    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "3";

    /**
     * Platform-specific TTL attribute keys; all of them receive the same TTL value.
     */
    private static final String ADM_TTL_KEY = "AWS.SNS.MOBILE.ADM.TTL";
    private static final String APNS_TTL_KEY = "AWS.SNS.MOBILE.APNS.TTL";
    private static final String APNS_SANDBOX_TTL_KEY = "AWS.SNS.MOBILE.APNS_SANDBOX.TTL";
    private static final String BAIDU_TTL_KEY = "AWS.SNS.MOBILE.BAIDU.TTL";
    private static final String GCM_TTL_KEY = "AWS.SNS.MOBILE.GCM.TTL";
    private static final String WNS_TTL_KEY = "AWS.SNS.MOBILE.WNS.TTL";

    private StringProperty _topicArn;
    private StringProperty _subject;
    private IntegerProperty _ttl;
    private SNSCategoryProperty _messageAttributes;

    public SNSPublishComponent() {
        _topicArn = new StringProperty("TopicArn", true, true);
        _subject = new StringProperty(PROP_SUBJECT, true, true);
        _ttl = new IntegerProperty(PROP_TTL, false, true, -1L);
        _messageAttributes = new SNSCategoryProperty(PROP_MESSAGE_ATTRIBUTES);

        registerComponentProperties(_topicArn, _subject, _ttl, _messageAttributes);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext context) throws FlowException {

        // Both TopicArn and Subject are required; an empty value fails with code "3" and names the
        // property.
        if (StringUtil.isEmpty(_topicArn.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, "TopicArn");
        }

        if (StringUtil.isEmpty(_subject.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_SUBJECT);
        }

        PublishRequest.Builder publishRequest = PublishRequest.builder();
        publishRequest.subject(_subject.strValue());
        publishRequest.topicArn(_topicArn.strValue());

        // TTL is skipped when unset, blank or negative, while 0 is accepted. Example: a TTL of 60
        // adds the six platform keys, each with data type String and value "60".
        Value ttl = _ttl.getValue();
		Map<String, MessageAttributeValue> messageAttributes = new HashMap<>();
        if (ttl != null && !StringUtil.isEmpty(ttl.strValue()) && ttl.intValue() >= 0) {
			String strTtl = String.valueOf(ttl.intValue());

			messageAttributes.put(ADM_TTL_KEY, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING).stringValue(strTtl).build());
			messageAttributes.put(APNS_TTL_KEY, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING).stringValue(strTtl).build());
			messageAttributes.put(APNS_SANDBOX_TTL_KEY, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING).stringValue(strTtl).build());
			messageAttributes.put(BAIDU_TTL_KEY, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING).stringValue(strTtl).build());
			messageAttributes.put(GCM_TTL_KEY, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING).stringValue(strTtl).build());
			messageAttributes.put(WNS_TTL_KEY, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING).stringValue(strTtl).build());
        }

        // Entries with an empty key or a null or blank value are skipped, and so are entries whose
        // data type is null. Types String and String.Array are kept as they are, and any other
        // type is sent as Number. Because these entries are added after the TTL ones, a user key
        // equal to a TTL key replaces it.
        VariableList variables = _messageAttributes.getVariables();
		Iterator it = variables.keySet().iterator();
		while (it.hasNext()) {
            String key = (String) it.next();
            if (StringUtil.isEmpty(key)) continue;

            Value v = variables.getValue(key);
            if (v == null || StringUtil.isEmpty(v.strValue())) continue;

            String type = _messageAttributes.getDataType(key);

            if (context.isDebugInfoEnabled()) {
                context.debugInfo(key + "  " + type + "  " + v.strValue());
            }

            if (type != null) {
				if (type.equals(DATA_TYPE_STRING)) {
					messageAttributes.put(key, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING).stringValue(v.strValue()).build());
				} else if (type.equals(DATA_TYPE_STRING_ARRAY)) {
					messageAttributes.put(key, MessageAttributeValue.builder().dataType(DATA_TYPE_STRING_ARRAY).stringValue(v.strValue()).build());
				} else {
					messageAttributes.put(key, MessageAttributeValue.builder().dataType(DATA_TYPE_NUMBER).stringValue(v.strValue()).build());
				}
            }
        }

        // Attributes are attached only when at least one was added.
        if (!messageAttributes.isEmpty()) publishRequest.messageAttributes(messageAttributes);

        try  {
            StreamDataObject stream = getInputConnector().getStream();

            // Only stream types 2 and 512 supply the message, and a blank one fails with code "2";
            // for any other type no message is set here.
            if (stream.getType() == 2 || stream.getType() == 512) {
                if (StringUtil.isEmpty(stream.strValue())) {
                    throw new ComponentExceptionByMessageCode(this, ERROR_CODE_STREAM_NOT_FOUND);
                }

                // stream type 512 is sent with a JSON message structure
                if (stream.getType() == 512) {
                    publishRequest.messageStructure("json");
                }

                publishRequest.message(stream.strValue());
            }
        } catch (StreamException e) {
            throw createComponentExceptionByStreamException(e);
        }

        SnsClient sns = getSnsClient(context);

        try {
            sns.publish(publishRequest.build());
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

    /**
     * Ignores the given AWS error code and always returns "201".
     */
    @Override
    protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
        return  "201";
    }
}

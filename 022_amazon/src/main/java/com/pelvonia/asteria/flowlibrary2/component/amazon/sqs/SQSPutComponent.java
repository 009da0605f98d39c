/*
 * Sends each stream on the input connector as one message to an Amazon SQS queue with the AWS SDK
 * v2 SqsClient, then hands the streams on. execute checks each stream's type and calls putMessage,
 * which builds the body in createMessage, adds a group ID and a deduplication ID when the queue
 * value ends in ".fifo", and turns the MessageAttributes property into typed SQS attributes.
 * Stream, service and SDK failures are wrapped as component exceptions with message codes. One
 * client and the same property values serve every message of a single execute call.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;

public class SQSPutComponent extends SQSComponent {
	private static final String COMPONENT_NAME = "AWS_SQS(Put)";

	private static final String PROP_DO_ENCODE = "DoEncode";
	
	private static final String ERROR_CODE_STREAM_TYPE = "2";
	private static final String ERROR_CODE_REQUIRED_PROP_MESSAGE_GROUP_ID_NOT_FOUND = "3";
	private static final String ERROR_CODE_REQUIRED_PROP_DEDUPLICATION_ID_NOT_FOUND = "4";

	private static final String SETTING_MESSAGE_DEDUPLICATION_ID_NONE = "None";
	private static final String SETTING_MESSAGE_DEDUPLICATION_ID_AUTO_GRANT = "AutoGrant";
	private static final String SETTING_MESSAGE_DEDUPLICATION_ID_USE_MESSAGE_DEDUPLICATION_ID = "UseMessageDeduplicationId";
	/**
	 * These indexes must match the order of the addEnumeration calls in the constructor, because
	 * putMessage switches on the selected index and not on the setting name.
	 */
	private static final int SETTING_MESSAGE_DEDUPLICATION_ID_NONE_INDEX = 0;
	private static final int SETTING_MESSAGE_DEDUPLICATION_ID_AUTO_GRANT_INDEX = 1;
	private static final int SETTING_MESSAGE_DEDUPLICATION_ID_USE_MESSAGE_DEDUPLICATION_ID_INDEX = 2;
	
	private static final String DATA_TYPE_STRING = "String";
	private static final String DATA_TYPE_NUMBER = "Number";

	private StringProperty _queueName = new StringProperty("QueueName", true, true);
	private BooleanProperty _doEncode = new BooleanProperty(PROP_DO_ENCODE, false, true, true);
	private StringProperty _messageGroupId = new StringProperty("MessageGroupId", false, true);
	private StringProperty _messageDeduplicationId = new StringProperty("MessageDeduplicationId", false, true);
	/**
	 * Defaults to None, so a FIFO send with this setting unchanged carries only a group ID.
	 */
	private EnumProperty _settingMessageDeduplicationId = new EnumProperty("SettingMessageDeduplicationId", true, false, SETTING_MESSAGE_DEDUPLICATION_ID_NONE);
	private SimpleCategoryProperty _messageAttributes = new SimpleCategoryProperty("MessageAttributes");

	public SQSPutComponent() {
		getInputConnector().setAcceptType(495);
		getInputConnector().setAcceptLinkCount(1);
		
		getOutputConnector().setAcceptType(1023);
		
		registerProperty(_queueName);
		registerProperty(_doEncode);
		registerProperty(_messageGroupId);
		registerProperty(_messageDeduplicationId);
		
		// The entries are added in index order 0, 1, 2 before the property is registered.
		_settingMessageDeduplicationId.addEnumeration(SETTING_MESSAGE_DEDUPLICATION_ID_NONE);
		_settingMessageDeduplicationId.addEnumeration(SETTING_MESSAGE_DEDUPLICATION_ID_AUTO_GRANT);
		_settingMessageDeduplicationId.addEnumeration(SETTING_MESSAGE_DEDUPLICATION_ID_USE_MESSAGE_DEDUPLICATION_ID);
		
		registerProperty(_settingMessageDeduplicationId);
		registerProperty(_messageAttributes);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		String queueName = _queueName.strValue();
		StreamDataObject[] streamArray = getInputConnector().getStreamArray();
		int streamCount = streamArray.length;
		SqsClient sqs = getSqsClient(context);
		// Streams are sent one by one, so a failure part way leaves earlier ones already in the
		// queue; with three streams and a bad type on the second, the first is sent before the
		// exception.
		for (int i = 0; i < streamCount; i++) {
			StreamDataObject stream = streamArray[i];
			// エンコードしない場合は文字列ストリームのみ受け付ける
			if ((_doEncode.booleanValue() == false)
					&& (stream.getType() != 2)) {
				throw new ComponentExceptionByMessageCode(this, ERROR_CODE_STREAM_TYPE, 
						StreamType.toString(stream.getType()));
			}
			//メッセージ送信
			putMessage(sqs, context, queueName, stream);
		}
		passStream();
		
		return true;
	}

	/**
	 * queueUrl receives the QueueName property value from execute, and the same string is used
	 * both as the request target and for the FIFO suffix test.
	 */
	private void putMessage(SqsClient sqs, ExecuteContext context, String queueUrl, StreamDataObject stream) throws FlowException {
		try {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(String.format("put Queue [%s] StreamType [%s]" , queueUrl, StreamType.toString(stream.getType())));
			}
			SendMessageRequest.Builder request = SendMessageRequest.builder()
					.queueUrl(queueUrl)
					.messageBody(createMessage(stream));
			//FIFOキューの場合は必須プロパティである"MessageGroupId"をリクエストに追加
			//重複排除IDは設定に応じて UUID を生成するか、"MessageDeduplicationId" プロパティの値をセット
			if (queueUrl.endsWith(".fifo")) {
				// Checked for each message, so a FIFO queue with an empty MessageGroupId fails
				// with code 3 before that stream is sent.
				String groupId = _messageGroupId.strValue();
				if (StringUtil.isEmpty(groupId)) {
					throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_MESSAGE_GROUP_ID_NOT_FOUND, "MessageGroupId");
				}
				request.messageGroupId(groupId);
				
				//重複メッセージ排除の設定
				int index = _settingMessageDeduplicationId.getIndex();
				// AutoGrant makes a new UUID for every message, so two sends of the same body get
				// different IDs and neither is dropped as a duplicate; the third option sends the
				// fixed property value, which is the same for every stream in one execute.
				switch (index) {
					case SETTING_MESSAGE_DEDUPLICATION_ID_NONE_INDEX:
						break;
					case SETTING_MESSAGE_DEDUPLICATION_ID_AUTO_GRANT_INDEX:
						request.messageDeduplicationId(new UUID().toString());
						break;
					case SETTING_MESSAGE_DEDUPLICATION_ID_USE_MESSAGE_DEDUPLICATION_ID_INDEX:
						String messageDeduplicationId = _messageDeduplicationId.strValue();
						if (StringUtil.isEmpty(messageDeduplicationId)) {
							throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_DEDUPLICATION_ID_NOT_FOUND, "MessageDeduplicationId");
						}
						request.messageDeduplicationId(messageDeduplicationId);
						break;
					default:
						break;
				}
			}//if end
			//MessageAttributesプロパティをコンバートしてセット
			if (_messageAttributes.size() > 0) {
				Map<String, MessageAttributeValue> attributes = new HashMap<String, MessageAttributeValue>();
				VariableList variables = _messageAttributes.getVariables();
				for (Iterator it = variables.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					if (StringUtil.isEmpty(key)) {
						continue;
					}
					Value value = variables.getValue(key);
					if ((value == null) || (StringUtil.isEmpty(value.strValue()))) {
						continue;
					}
					if (context.isDebugInfoEnabled()) {
						context.debugInfo(key + "  " + value.getType().toString() + "  " + value.strValue());
					}
					// SQS carries both kinds as string values and only the data type differs: an
					// integer 5 under "count" goes out as Number "5", and the text "abc" under
					// "name" goes out as String "abc".
					if (value.getType() == Value.TYPE_INTEGER) {
						attributes.put(
								key,
								MessageAttributeValue.builder()
									.dataType(DATA_TYPE_NUMBER)
									.stringValue(value.strValue())
									.build()
								);
					} else {
						attributes.put(
								key,
								MessageAttributeValue.builder()
									.dataType(DATA_TYPE_STRING)
									.stringValue(value.strValue())
									.build()
								);
					}
				}
				request.messageAttributes(attributes);
			}
			// One request goes out per stream; the returned message ID is used only for debug
			// output.
			SendMessageResponse result = sqs.sendMessage(request.build());
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(String.format("put MessageId [%s]", result.messageId()));
			}
		} catch (StreamException e) {
			throw createComponentExceptionByMessageCode(e, "2003");
		} catch (AwsServiceException ase) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(ase.awsErrorDetails().errorCode() + " , " + ase.getMessage(),  ase);
			}
			throw createComponentExceptionByAwsServiceException(ase, 1, ase.getMessage());
		} catch (SdkException sde) {
			// SDK errors that are not service responses land here and map to code 301.
			throw createComponentExceptionBySdkException(sde, 2, "301");
		}
	}

	/**
	 * With DoEncode on, the raw bytes of any stream type are Base64-encoded and turned into text,
	 * which is why execute demands string streams only when encoding is off.
	 */
	private String createMessage(StreamDataObject stream) throws StreamException {
		String message = "";
		if (_doEncode.booleanValue()) {
			try {
				message = new String(Encoder.encode(stream.byteValue(), "base64"), "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			message = stream.strValue();
		}
		
		return message;
	}

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		return "201";
	}
}

/*
 * Sends every stream on the input connector to the queue named by the QueueName property, one SQS
 * message each. The stream bytes are base64-encoded into the message body, and passStream is then
 * called. The input accepts a single link, and isRollbackDelete always returns false.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.UnsupportedEncodingException;

public class SQSPutComponent extends PutComponent {

	private StringProperty _queueName;

	public SQSPutComponent() {
		getInputConnector().setAcceptType(495);
		getInputConnector().setAcceptLinkCount(1);
		
		getOutputConnector().setAcceptType(511);
	}

	public String getComponentName() {
		return "AWS_SQS(Put)";
	}

	@Override
	protected int getServiceType() {
		return 2;
	}

	@Override
	protected void registerPutProperties() {
		_queueName = new StringProperty("QueueName", true, true);

		// These two inherited properties are cleared, and only QueueName is registered.
		_rollbackDelete = null;
		_alreadyExists = null;
		
		registProperty(_queueName);
	}

	@Override
	protected boolean isRollbackDelete() {
		return false;
	}

	@Override
	protected boolean doExecute(ExecuteContext context) throws FlowException {
		String queueName = _queueName.strValue();
		
		StreamDataObject[] streamArray = getInputConnector().getStreamArray();
		int len = streamArray.length;
		AmazonSQSClient sqs = (AmazonSQSClient)getServiceInterface(context);
		// Streams are sent in array order with one request each; an exception on one stream stops
		// the loop, and messages sent before it stay sent.
		for (int i = 0; i < len; i +=1) {
			StreamDataObject stream = streamArray[i];
			putMessage(sqs, context, queueName, stream);
		}
		passStream();
		return true;
	}

	private void putMessage(AmazonSQSClient sqs, ExecuteContext context,
			String queueUrl, StreamDataObject stream) throws FlowException {
		try {
			if (context.isDebugEnabled()) {
				context.debug(String.format("put Queue [%s] StreamType [%s]",queueUrl, StreamType.toString(stream.getType())));
			}
			// The stream content is sent base64-encoded as the message body
			SendMessageRequest request = new SendMessageRequest(queueUrl, new String(Encoder.encode(stream.byteValue(), "base64"), "utf-8"));
			SendMessageResult result = sqs.sendMessage(request);
			if (context.isDebugEnabled()) {
				context.debug(String.format("put MessageId [%s]", result.getMessageId()));
			}
		} catch (UnsupportedEncodingException e) {
			throw new FlowException(e);
		} catch (AmazonServiceException e) {
			// Service errors go through createAWSException and client-side failures are wrapped
			// with code 1, while an encoding failure is wrapped without a code.
			throw createAWSException(e);
		} catch (AmazonClientException e) {
			throw new FlowException(e, 1);
		}
	}
}

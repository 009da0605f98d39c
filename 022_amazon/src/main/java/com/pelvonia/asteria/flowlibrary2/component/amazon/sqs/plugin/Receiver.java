package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContentsBuilder;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ReceiverBase;
import com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.CreateQueueResponse;
import software.amazon.awssdk.services.sqs.model.DeleteQueueRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

/**
 * Service-side handlers for the SQS browser. Each one wraps its SDK call in a Communicate that is
 * passed to response.
 */
public class Receiver extends ReceiverBase implements SQSPlugin{

	public Receiver(TestContext ctx, AccessInformation information) {
		super(ctx,information);
	}

	@Override
	public PluginResponse getQueues(PluginRequest request) throws FlowException {
		return response(new Communicate(_information) {


			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {
				SqsClient sqs = getSqsClient();
				// listQueues is called without a prefix. Each URL becomes a Row holding the URL,
				// then the name derived from it. createQueue writes its row in the same order.
				ListQueuesResponse result =sqs.listQueues();
				List<String> entries = result.queueUrls();
				Document doc = getContentsDocument(true);
				// Rows go under the first child of the document root.
				Element tab = (Element)doc.getDocumentElement().getFirstChild();
				for(String url:entries){
					Element row = doc.createElement("Row");
					tab.appendChild(row);
					row.appendChild(createDataElement(doc, url));
					row.appendChild(createDataElement(doc, Util.getQueueNameFromUrl(url)));
				}
				return new PluginResponse(doc);
			}
		});
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin.SQSPlugin#getQueueAttribute(com.pelvonia.asteria.flowengine2.soap.PluginRequest)
	 */
	@Override
	public PluginResponse getQueueAttribute(PluginRequest request)
			throws FlowException {
		return response(new Communicate(_information) {


			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {
				// The queueUrl request parameter is passed to the service as given.
				String url = request.getParamString("queueUrl");
				SqsClient sqs = getSqsClient();
				// ALL requests every attribute, but only the ones listed below are shown. An
				// absent attribute reads as null from the map.
				GetQueueAttributesResponse result = sqs.getQueueAttributes(GetQueueAttributesRequest.builder().queueUrl(url).attributeNames(Arrays.asList(QueueAttributeName.ALL)).build());
				Map<QueueAttributeName,String> attr = result.attributes();
				ContentsBuilder builder = new ContentsBuilder();
				String arn=attr.get(QueueAttributeName.QUEUE_ARN);
				// The title is the queue name taken from the ARN.
				builder.setTitle(Util.getQueueNameFromArn(arn));
				builder.addKeyValue("URL", url);
				builder.addKeyValue("QueueArn",arn);
				// Timestamps arrive as epoch seconds. Multiplying by 1000 gives the milliseconds
				// Date expects, e.g. 1700000000 becomes 1700000000000. An absent value makes
				// parseLong throw NumberFormatException.
				builder.addKeyValue("CreatedTimestamp",Util.formatDate(new Date(Long.parseLong(attr.get(QueueAttributeName.CREATED_TIMESTAMP))*1000)));
				builder.addKeyValue("LastModifiedTimestamp", Util.formatDate(new Date(Long.parseLong(attr.get(QueueAttributeName.LAST_MODIFIED_TIMESTAMP))*1000)));
				builder.addKeyValue("VisibilityTimeout", attr.get(QueueAttributeName.VISIBILITY_TIMEOUT));
				builder.addKeyValue("MessageRetentionPeriod", attr.get(QueueAttributeName.MESSAGE_RETENTION_PERIOD));
				builder.addKeyValue("MaximumMessageSize", attr.get(QueueAttributeName.MAXIMUM_MESSAGE_SIZE));
				builder.addKeyValue("ReceiveMessageWaitTimeSeconds", attr.get(QueueAttributeName.RECEIVE_MESSAGE_WAIT_TIME_SECONDS));
				builder.addKeyValue("ApproximateNumberOfMessages", attr.get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES));
				builder.addKeyValue("ApproximateNumberOfMessagesNotVisible", attr.get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE));
				return new PluginResponse(builder.getDocument());
			}
		});
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin.SQSPlugin#createQueue(com.pelvonia.asteria.flowengine2.soap.PluginRequest)
	 */
	@Override
	public PluginResponse createQueue(final PluginRequest request)
			throws FlowException {
		return response(new Communicate(_information) {

			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {
				SqsClient sqs = getSqsClient();
				String name = request.getParamString("name");
				CreateQueueRequest.Builder bulider = CreateQueueRequest.builder().queueName(name);
				// A name ending in .fifo gets FifoQueue and ContentBasedDeduplication set to true.
				// SQS requires that suffix for FIFO queues. Content-based deduplication lets
				// messages be sent without a deduplication id.
				if(name.endsWith(".fifo")){
					Map<QueueAttributeName, String> attributes = new HashMap<QueueAttributeName, String>(){{
						put(QueueAttributeName.FIFO_QUEUE,Boolean.TRUE.toString());
						put(QueueAttributeName.CONTENT_BASED_DEDUPLICATION,Boolean.TRUE.toString());
					}};
					bulider.attributes(attributes);
				}
				CreateQueueResponse result = sqs.createQueue(bulider.build());
				Document doc = getContentsDocument(true);
				Element tab = (Element)doc.getDocumentElement().getFirstChild();
				Element row = doc.createElement("Row");
				tab.appendChild(row);
				// Same row layout as getQueues: the URL the service returned, then the requested
				// name.
				row.appendChild(createDataElement(doc, result.queueUrl()));
				row.appendChild(createDataElement(doc, name));
				return new PluginResponse(doc);
			}
		});
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin.SQSPlugin#deleteQueue(com.pelvonia.asteria.flowengine2.soap.PluginRequest)
	 */
	@Override
	public PluginResponse deleteQueue(final PluginRequest request)
			throws FlowException {
		return response(new Communicate(_information) {

			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {
				SqsClient sqs = getSqsClient();
				String url = request.getParamString("queueUrl");
				sqs.deleteQueue(DeleteQueueRequest.builder().queueUrl(url).build());
				// Deletion returns only a "true" result document, with no queue data.
				return new PluginResponse(getContentsDocument(Boolean.TRUE.toString()));
			}
		});
	}

}

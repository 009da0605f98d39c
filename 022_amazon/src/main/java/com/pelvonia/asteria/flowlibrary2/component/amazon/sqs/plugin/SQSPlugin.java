/*
 * Shared string constants for the SQS plugin: request parameter keys, operation names, and queue
 * attribute names. Sender implements this interface and builds every request from one METHOD_ name
 * plus PARAM_ keys, so changing a value here changes the requests Sender sends.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

public interface SQSPlugin {
	public final static String PARAM_NAME = "name";
	public final static String PARAM_TYPE = "type";
	public final static String PARAM_TOKEN = "token";
	/**
	 * Key for the queue URL in getQueueAttributes and deleteQueue; createQueue sends PARAM_NAME
	 * instead.
	 */
	public final static String PARAM_QUEUE_URL = "queueUrl";
	public final static String SQS_PARAM_ALL = "All";
	public final static String SLASH = "/";

	/**
	 * Sender passes one of these to createRequest to choose the operation a request performs.
	 */
	public static final String METHOD_GET_MESSAGES = "getMessages";
	public static final String METHOD_GET_QUEUES = "getQueues";
	public static final String METHOD_GET_QUEUE_ATTRIBUTE = "getQueueAttribute";
	public static final String METHOD_CREATE_QUEUE = "createQueue";
	public static final String METHOD_DELETE_QUEUE = "deleteQueue";

	public static final String SNS_ATTRIBUTE_DISPLAY_NAME = "DisplayName";

	public static final String QUEUE_ATTR_URL = "URL";
	/**
	 * These values use the SQS queue attribute names, spelled and capitalized as SQS defines them.
	 */
	public static final String QUEUE_ATTR_WAIT_TIME = "ReceiveMessageWaitTimeSeconds";
	public static final String QUEUE_ATTR_VISIBILITY_TIMEOUT = "VisibilityTimeout";
	public static final String QUEUE_ATTR_APPROXIMATE_NUMBER_MESSAGES = "ApproximateNumberOfMessages";
	public static final String QUEUE_ATTR_APPROXIMATE_NUMBER_MESSAGES_NOT_VISIBLE = "ApproximateNumberOfMessagesNotVisible";
	public static final String QUEUE_ATTR_CREATED = "CreatedTimestamp";
	public static final String QUEUE_ATTR_MODIFIED = "LastModifiedTimestamp";
	public static final String QUEUE_ATTR_ARN = "QueueArn";
	public static final String QUEUE_ATTR_MAX_MESSAGE_SIZE = "MaximumMessageSize";
	public static final String QUEUE_ATTR_MESSAGE_RETENTION_PERIOD = "MessageRetentionPeriod";
}

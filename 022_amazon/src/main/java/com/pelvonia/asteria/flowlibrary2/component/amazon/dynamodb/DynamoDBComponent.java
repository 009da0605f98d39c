/*
 * Base for DynamoDB flow components. It maps DynamoDB error code strings to the component's own
 * code strings and picks the DynamoDbClient from whichever connection source is set. It also lets
 * a subclass register a Receiver class, which pluginCall instantiates for each request. Subclasses
 * call registerPlugin, and optionally setPluginAttributes, in their constructor before any
 * pluginCall, and the attribute map set there is handed to every Receiver created.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.ClientProvider;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Receiver;

import java.util.Map;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

public abstract class DynamoDBComponent extends AmazonWebServiceComponent   {
	/**
	 * Attribute name under which each output record carries a boolean request status; the delete
	 * component sets it to false for items DynamoDB left unprocessed.
	 */
	public static final String REQUEST_RESPONSE ="RequestStatus";

	public static final String HASH_KEY ="HashKey";
	public static final String RANGE_KEY ="RangeKey";
	
	protected static final String AWS_ERROR_CODE_ACCESS_DENIED_EXCEPTION= "AccessDeniedException";
	protected static final String AWS_ERROR_CODE_PROVISIONED_THROUGHPUT_EXCEEDED_EXCEPTION = "ProvisionedThroughputExceededException";
	protected static final String AWS_ERROR_CODE_RESOURCE_NOT_FOUND_EXCEPTION = "ResourceNotFoundException";
	protected static final String AWS_ERROR_CODE_UNRECOGNIZED_CLIENT_EXCEPTION = "UnrecognizedClientException";
	protected static final String AWS_ERROR_CODE_VALIDATION_EXCEPTION = "ValidationException";
	
	protected static final String COMPONENT_ERROR_CODE_ACCESS_DENIED_EXCEPTION = "202";
	protected static final String COMPONENT_ERROR_CODE_PROVISIONED_THROUGHPUT_EXCEEDED_EXCEPTION = "203";
	protected static final String COMPONENT_ERROR_CODE_RESOURCE_NOT_FOUND_EXCEPTION = "204" ;
	protected static final String COMPONENT_ERROR_CODE_UNRECOGNIZED_CLIENT_EXCEPTION = "205";
	protected static final String COMPONENT_ERROR_CODE_VALIDATION_EXCEPTION = "206";

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// Matches the exact error code text; any code not listed here falls back to "201".
		switch(awsErrorCode) {
			case AWS_ERROR_CODE_ACCESS_DENIED_EXCEPTION: return COMPONENT_ERROR_CODE_ACCESS_DENIED_EXCEPTION;
			case AWS_ERROR_CODE_PROVISIONED_THROUGHPUT_EXCEEDED_EXCEPTION: return COMPONENT_ERROR_CODE_PROVISIONED_THROUGHPUT_EXCEEDED_EXCEPTION;
			case AWS_ERROR_CODE_RESOURCE_NOT_FOUND_EXCEPTION: return COMPONENT_ERROR_CODE_RESOURCE_NOT_FOUND_EXCEPTION ;
			case AWS_ERROR_CODE_UNRECOGNIZED_CLIENT_EXCEPTION: return COMPONENT_ERROR_CODE_UNRECOGNIZED_CLIENT_EXCEPTION;
			case AWS_ERROR_CODE_VALIDATION_EXCEPTION: return COMPONENT_ERROR_CODE_VALIDATION_EXCEPTION;
			default : return "201";
		}
	}
	
	protected DynamoDbClient getDynamoDbClient(ExecuteContext context) throws ComponentException {
		try {
			// Client sources are tried in a fixed order: the no-connection provider first, then
			// the shared connection's related object, which must be a ClientProvider or the cast
			// fails, and only then the AWS connection.
			if(_noConnectionClientProvider != null) {
				return _noConnectionClientProvider.getDynamoDbClient();
			}else if(_commonConnection != null){
				return ((ClientProvider)_commonConnection.getRelatedObject()).getDynamoDbClient();
			}else {
				return _awsConnection.getClientProvider().getDynamoDbClient();
			}
		} catch (ConnectionException e) {
			// Connection failures are rethrown as the component's failed-to-get-client exception,
			// keeping the original message.
			throw createFailedToGetClientException(e,e.getMessage());
		}
	}

	/**
	 * Receiver class set by registerPlugin; it must have a public constructor taking a
	 * TestContext, and while it is null pluginCall always fails.
	 */
	private Class _pluginCallClass = null;
	private Map<String,Object> _pluginAttributeMap = null;
	
	protected void registerPlugin(Class pluginClass) {
		_pluginCallClass = pluginClass;
	}
	
	protected void setPluginAttributes(Map<String,Object> attributes) {
		_pluginAttributeMap = attributes;
	}
	
	public PluginResponse pluginCall(TestContext context,PluginRequest request) throws FlowException {
		if(_pluginCallClass  != null) {
			try {
				// A new Receiver is built on every call, so no receiver state carries over between
				// plugin requests; reflection, cast and receive errors are all wrapped in a single
				// FlowException.
				Object object = _pluginCallClass.getConstructor(TestContext.class).newInstance(context);
				Receiver receiver = (Receiver)object;
				receiver.setPluginAttributes(_pluginAttributeMap);
				return receiver.receive(request);
			} catch (Exception e) {
				throw new FlowException(e);
			}
		}else {
			throw new FlowException("This Component not registered class for PluginCall.");
		}
	}
}

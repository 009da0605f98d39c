/*
 * Base class for the SQS components that supplies an SqsClient and answers plugin calls.
 * getSqsClient picks the client source in a fixed order: a provider set up without a connection
 * first, then the object attached to a common connection, and otherwise the component's AWS
 * connection. pluginCall resolves access information from the request and hands the receive work
 * to a Receiver.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.ClientProvider;
import com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin.Receiver;

import software.amazon.awssdk.services.sqs.SqsClient;

public abstract class SQSComponent extends AmazonWebServiceComponent
								   implements SQSConstants
{
	/**
	 * Property name shared with the subclasses in this package.
	 */
	static final String PROP_MESSAGE_ATTRIBUTES = "MessageAttributes";
	protected SqsClient getSqsClient(ExecuteContext ec) throws ComponentException 
	{
		try
		{
			if(_noConnectionClientProvider != null )
			{
				return _noConnectionClientProvider.getSqsClient();
			}
			else if(_commonConnection != null )
			{
				ClientProvider cp = (ClientProvider)_commonConnection.getRelatedObject();
				return cp.getSqsClient();
			}
			else
			{
				return _awsConnection.getClientProvider().getSqsClient();
			}
		}
		catch(ConnectionException e)
		{
			// Connection failures surface as the component's failed-to-get-client exception,
			// carrying the original message.
			throw createFailedToGetClientException(e, e.getMessage());
		}
	}

	
	
	@Override
	public PluginResponse pluginCall(TestContext tc,PluginRequest request)
			throws FlowException 
	{
		
		AccessInformation info = getAccessInformationForPluginCall(tc,request);				
		Receiver rec = new Receiver(tc, info);
		return rec.receive(request,Receiver.class);
	}

}

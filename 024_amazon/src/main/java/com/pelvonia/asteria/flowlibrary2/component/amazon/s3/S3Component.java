/*
 * Supplies synchronous and asynchronous S3 clients to the concrete S3 components and sends
 * design-time plugin calls to a Receiver. Both client getters choose the client source in the same
 * fixed order: a connection-less provider first, then a shared connection's related object, then
 * the component's own AWS connection. A ConnectionException from any source becomes a component
 * exception that carries the connection message.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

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
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.Receiver;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;

public abstract class S3Component extends AmazonWebServiceComponent implements S3Constants{

	/**
	 * Amazon S3Client 객체를 반환한다.
	 * 
	 * @param context the execute context
	 * @return the S3Client
	 * @throws ComponentException if failed to get client
	 */
	protected S3Client getS3Client(ExecuteContext context) throws ComponentException {
		try {
			// The connection-less provider wins even when a connection is also set, so this check
			// must stay first.
			if (_noConnectionClientProvider != null) {
				return _noConnectionClientProvider.getS3Client();
			}
			if (_commonConnection != null) {
				// The shared connection's related object is cast to ClientProvider, and only
				// ConnectionException is translated by the catch below.
				return ((ClientProvider) _commonConnection.getRelatedObject()).getS3Client();
			}
			return _awsConnection.getClientProvider().getS3Client();
		} catch (ConnectionException ce) {
			// The caller sees a component exception rather than the raw ConnectionException.
			throw createFailedToGetClientException(ce, ce.getMessage());
		}
	}
	
	/**
	 * Amazon S3AsyncClient 객체를 반환한다.
	 * 
	 * @param context the execute context
	 * @return the S3AsyncClient
	 * @throws ComponentException if failed to get client
	 */
	protected S3AsyncClient getS3AsyncClient(ExecuteContext context) throws ComponentException {
		try {
			// Same source order as getS3Client, so both clients always come from the same
			// provider.
			if (_noConnectionClientProvider != null) {
				return _noConnectionClientProvider.getS3AsyncClient();
			}
			if (_commonConnection != null) {
				return ((ClientProvider) _commonConnection.getRelatedObject()).getS3AsyncClient();
			}
			return _awsConnection.getClientProvider().getS3AsyncClient();
		} catch (ConnectionException ce) {
			throw createFailedToGetClientException(ce, ce.getMessage());
		}
	}
	
	@Override
	public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
		// Access details come from the test context and request, not from the execute-time
		// connection fields.
		AccessInformation accessInfo = getAccessInformationForPluginCall(context, request);
		Receiver receiver = new Receiver(context, accessInfo);
		// The Receiver handles the request itself, with its own class passed as the handler type.
		return receiver.receive(request, Receiver.class);
	}
}

/*
 * Supplies S3 clients to subclasses: a synchronous one, an asynchronous one and an asynchronous
 * one for multipart upload. All three getters choose their source in the same order. They take the
 * no-connection provider if set, else the common connection's related object used as a
 * ClientProvider, else the provider of the AWS connection. A ConnectionException from any source
 * is rethrown as a component exception. Plugin calls are handled by a Receiver built from the test
 * context and derived access information.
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

/**
 * Implementing S3Constants lets this class and its subclasses use the AWS error code names
 * unqualified, as S3BaseComponent does with AWS_ERROR_CODE_NO_SUCH_BUCKET.
 */
public abstract class S3Component extends AmazonWebServiceComponent implements
		S3Constants {
	
	
	/**
	 * 各Clientを取得するメソッド
	 * 
	 * @param context
	 *            ExecuteContext
	 * @return S3Client
	 * @throws ComponentException
	 *             Clientを生成することができなかった場合
	 */
	protected S3Client getS3Client(ExecuteContext context) throws ComponentException {
		try {
			if (_noConnectionClientProvider != null) {
				return _noConnectionClientProvider.getS3Client();
			} else if (_commonConnection != null) {
				// The related object of the common connection must be a ClientProvider, or the
				// cast fails.
				return ((ClientProvider) _commonConnection.getRelatedObject()).getS3Client();
			} else {
				return _awsConnection.getClientProvider().getS3Client();
			}
		} catch (ConnectionException e) {
			// Only ConnectionException is converted here; its message is passed on as the reason.
			throw createFailedToGetClientException(e,  e.getMessage());
		}
	}
	
	/**
	 * 各Clientを取得するメソッド
	 * 
	 * @param context
	 *            ExecuteContext
	 * @return S3AsyncClient
	 * @throws ComponentException
	 *             Clientを生成することができなかった場合
	 */
	protected S3AsyncClient getS3AsyncClient(ExecuteContext context) throws ComponentException {
		try {
			// Uses the same source order as getS3Client, so a change to the order has to be made
			// in all three getters.
			if (_noConnectionClientProvider != null) {
				return _noConnectionClientProvider.getS3AsyncClient();
			} else if (_commonConnection != null) {
				return ((ClientProvider) _commonConnection.getRelatedObject()).getS3AsyncClient();
			} else {
				return _awsConnection.getClientProvider().getS3AsyncClient();
			}
		} catch (ConnectionException e) {
			throw createFailedToGetClientException(e,  e.getMessage());
		}
	}
	
	/**
	 * 各Clientを取得するメソッド
	 * 
	 * @param context
	 *            ExecuteContext
	 * @return マルチパートアップロード用の S3AsyncClient
	 * @throws ComponentException
	 *             Clientを生成することができなかった場合
	 */
	protected S3AsyncClient getS3MultipartUploadAsyncClient(ExecuteContext context) throws ComponentException {
		try {
			if (_noConnectionClientProvider != null) {
				return _noConnectionClientProvider.getS3MultipartUploadAsyncClient();
			} else if (_commonConnection != null) {
				return ((ClientProvider) _commonConnection.getRelatedObject()).getS3MultipartUploadAsyncClient();
			} else {
				return _awsConnection.getClientProvider().getS3MultipartUploadAsyncClient();
			}
		} catch (ConnectionException e) {
			throw createFailedToGetClientException(e,  e.getMessage());
		}
	}
	

	
	// プラグイン呼び出しを Receiver に処理させる。
	public PluginResponse pluginCall(TestContext context, PluginRequest request)
			throws FlowException {
		// Access information is taken from the test context and the request before the Receiver is
		// created, because the Receiver needs it at construction.
		AccessInformation information = getAccessInformationForPluginCall(
				context, request);
		return new Receiver(context, information).receive(request,
				Receiver.class);
	}
	
}

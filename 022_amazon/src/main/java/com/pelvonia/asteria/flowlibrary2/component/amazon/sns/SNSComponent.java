/*
 * Base for SNS flow components: it resolves the SnsClient a subclass uses, forwards designer
 * plugin calls to the SNS Receiver, and maps every AWS error code to component code "201".
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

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
import com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin.Receiver;

import software.amazon.awssdk.services.sns.SnsClient;

/**
 * Amazon SNSに関連する処理を行うコンポーネントのabstractクラスです。<br>
 *
 */
public abstract class SNSComponent extends AmazonWebServiceComponent implements SNSConstants{
	
	protected SnsClient getSnsClient(ExecuteContext context) throws ComponentException {
		try{
			// Sources are tried in fixed order: the no-connection provider first, then the shared
			// connection's related object cast to ClientProvider, then the AWS connection's
			// provider.
			if ( _noConnectionClientProvider != null ) {
				return _noConnectionClientProvider.getSnsClient();
			}
			else if ( _commonConnection != null ) {
				return ((ClientProvider)_commonConnection.getRelatedObject()).getSnsClient();
			}
			else {
				return _awsConnection.getClientProvider().getSnsClient();
			}
		}
		catch(ConnectionException ce){
			// Connection failures are rethrown as the failed-to-get-client component exception
			// carrying the original message.
			throw createFailedToGetClientException(ce, ce.getMessage());
		}
	}
	
	public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
		AccessInformation information = getAccessInformationForPluginCall(context, request);
		// Receiverで、リクエストに応じたメソッドを呼び出して返却値を取得
		return new Receiver(context, information).receive(request, Receiver.class);
	}
	
	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// Ignores its argument, so the SNS-specific component codes 211 to 218 in SNSConstants are
		// not produced here.
		return "201";
	}	

}

/*
 * Registers a device token with an SNS platform application. execute checks that
 * PlatformApplicationArn and Token are set, sends a CreatePlatformEndpoint request, stores the
 * returned endpoint ARN in the EndpointArn property and passes the stream on. Failures from AWS or
 * the SDK become component exceptions instead of results.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.CreatePlatformEndpointRequest;
import software.amazon.awssdk.services.sns.model.CreatePlatformEndpointResponse;

/**
 * トークンを受信するモバイルアプリケーションインスタンスを表すエンドポイントを作成します。<br>
 *
 */
public class SNSCreateEndpointComponent extends SNSComponent{

	private static final String COMPONENT_NAME = "AWS_SNSCreateEndpoint";
	
	private static final String PROP_TOKEN = "Token";
	private static final String PROP_END_POINT_ARN = "EndpointArn";
	
	/**
	 * Message code for a missing required property; the property name is the message argument.
	 */
	private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND = "2";
	
	private StringProperty _token = new StringProperty(PROP_TOKEN, true , true);
	private StringProperty _platformAppArn = new StringProperty(PROP_PLATFORM_APPLICATION_ARN, true, true);	
	/**
	 * Output property filled from the response; it is set only after the call succeeds.
	 */
	private StringProperty _endPointArn = new StringProperty(PROP_END_POINT_ARN, false, true);


	public SNSCreateEndpointComponent() {
		registerComponentProperties(_platformAppArn, _token, _endPointArn);
	}
	
	/**
	 * コンポーネント名を取得します。
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * 受信したトークンを受け取るモバイルアプリケーションインスタンスを表すエンドポイントを作成します。
	 *
	 * @param	context	実行コンテキストオブジェクト
	 *
	 * @return	<code>true</code><br>
	 *			エンドポイントの作成に成功した場合。
	 *
	 * @throws	ComponentException	必須プロパティが空の場合や、クライアントの取得・エンドポイントの作成に失敗したときにスローされ、
	 *								コンポーネントの処理を中止してFlowを異常終了させる。
	 * @throws	FlowException		コンポーネント個別に管理する例外をスロー場合、FlowExceptionを継承する必要がある。
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// プロパティ.PlatformApplicationArnが空の場合エラー
		if(StringUtil.isEmpty(_platformAppArn.strValue())){
			// PlatformApplicationArn is checked first, so when both values are empty the error
			// names it rather than Token.
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_PLATFORM_APPLICATION_ARN);
		}

		// プロパティ.Tokenが空の場合エラー
		if( StringUtil.isEmpty(_token.strValue())){
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_TOKEN);
		}

		CreatePlatformEndpointRequest request = CreatePlatformEndpointRequest.builder()
				.platformApplicationArn(_platformAppArn.strValue())
				.token(_token.strValue())
				.build();

		// The client is obtained only after validation, so a missing property fails before any
		// connection is used; getSnsClient may throw its own ComponentException.
		SnsClient sns = getSnsClient(context);
		
		try {
			CreatePlatformEndpointResponse res = sns.createPlatformEndpoint(request);			
			_endPointArn.setValue(res.endpointArn());
		} catch(AwsServiceException e) {
			// デバッグ出力
			if(context.isDebugInfoEnabled()) {
				// The AWS error code is logged alongside the message only when debug output is
				// enabled.
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
			}
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch(SdkException e) {
			// AwsServiceException is a subtype of SdkException in the AWS SDK, so it must be
			// caught first; any other SDK failure goes through
			// createComponentExceptionBySdkException with 2 and "301".
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
		
		// Reached only on success; the component passes the stream on and returns true.
		passStream();
		return true;
	}
	
}

/*
 * Base class for the flow components that call AWS: it registers the shared connection and
 * exception properties, and it builds the AccessInformation that subclasses use to reach the
 * service. The constructor registers the properties. init then fills _accessInformation in one of
 * two ways: from a named connection, looked up through getConnection with a fallback between the
 * two connection types, or from the credential properties set directly on the component. term
 * clears that state and closes any ClientProvider that init built for direct mode, so init must
 * run before subclasses read the fields. The many exception factories wrap SDK, stream and AWS
 * service failures into ComponentExceptionByMessageCode with the original cause attached.
 * setExceptionParam later reads that cause back, and getAccessInformationForPluginCall resolves
 * access details for plugin requests without running init.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.connection.CommonConnection;
import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.Util;
import com.pelvonia.asteria.flowlibrary2.component.amazon.connection.AWSConnection;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.UseConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;

/**
 * Subclasses supply the AWS-to-component error code mapping, and read _accessInformation after
 * init has set it.
 */
public abstract class AmazonWebServiceComponent extends SimpleComponent
		implements AmazonWebServiceConstants {

	/** UseConnectionプロパティ */
	protected UseConnectionProperty _useConnection = new UseConnectionProperty(PROP_USE_CONNECTION, true, false, true);
	
	/** 接続定義プロパティ */
	protected ConnectionProperty _connection = new ConnectionProperty("AWSConnection", PROP_CONNECTION, false, "CommonConnection");
	/** アクセスキープロパティ */
	protected StringProperty _accessKey = new StringProperty(PROP_ACCESS_KEY, false, true);
	/** シークレットキープロパティ */
	protected PasswordProperty _secretKey = new PasswordProperty(PROP_SECRET_KEY, false, true);
	/** タイムアウトプロパティ */
	protected IntegerProperty _timeout = new IntegerProperty(PROP_TIMEOUT, false, true, 60L);
	/** リクエストタイムアウト */
	protected IntegerProperty _requestTimeout = new IntegerProperty(PROP_REQUEST_TIMEOUT, false, true, 0L);
	/** プロキシ設定プロパティ */
	protected BooleanProperty _useProxy = new BooleanProperty(PROP_USE_PROXY, false, true, false);

	/** プロトコルプロパティ */
	protected EnumProperty _protocol = new EnumProperty(PROP_PROTOCOL, false, true, "https");

	/** リージョン */
	protected StringProperty _region = new StringProperty(PROP_REGION, false, true);

	/** AWS の一時認証情報を発行するための AWS アクセスキーを持つユーザーと異なるアカウントへの IAM ロール */
	protected StringProperty _assumeRoleArn = new StringProperty(PROP_ASSUME_ROLE_ARN, false, true);
	/** IAMロールの制限時間 */
	protected IntegerProperty _durationSeconds = new IntegerProperty(PROP_DURATION_SECONDS, false, true, 3600L);

	/** AWSAPIエクセプションプロパティ */
	protected ExceptionProperty _apiException = new ExceptionProperty(PROP_API_EXCEPTION, ERROR_STATE_API);
	/** 接続エクセプションプロパティ */
	protected ExceptionProperty _connectException = new ExceptionProperty(PROP_CONNECT_EXCEPTION, ERROR_STATE_CONNECT);


	/** アベイラビリティーゾーン指定なし */
	protected static final String AVAILABILITY_ZONE_NO_PREFERENCE = "none";

	// ライセンスファイル
	private static final String LICENSE_NAME = "flowservice-amazon";

	/** 接続定義 */
	protected AWSConnection _awsConnection = null;
	/**
	 * Set only when init resolved a CommonConnection; for that path the ClientProvider lives on
	 * the connection's related object, not in this class.
	 */
	protected CommonConnection _commonConnection = null;
	/**
	 * Created only in direct mode (UseConnection off), and owned by this component: term closes
	 * it, while a provider cached on a CommonConnection is never closed here.
	 */
	protected ClientProvider _noConnectionClientProvider = null;
	/**
	 * Assigned on every successful init path and nulled by term, so it is non-null only between
	 * the two.
	 */
	protected AccessInformation _accessInformation = null;

	/** plugin call用 connection  */
	public static final String PARAM_CONNECTION = "connection";
	/**
	 * Plugin request parameters: PARAM_CONNECTION names a connection, and when that is empty
	 * PARAM_ACCESS_INFORMATION carries text that Util.parse turns into AccessInformation.
	 */
	public static final String PARAM_ACCESS_INFORMATION = "access.information";


	/**
	 * コンストラクタ
	 */
	public AmazonWebServiceComponent() {
		super();
		// Both property groups are registered in the constructor, so init and the flow editor find
		// them before any subclass registers its own.
		registerConnectionProperties();
		registerAmazonWebServiceExceptionProperties();

		// コネクタ
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);
	}

	/**
	 * ライセンスSTRを取得します。
	 *
	 * ライセンスファイル名を返却します。
	 */
	@Override
	public String getLicenseStr() {
		return LICENSE_NAME;
	}

	/**
	 * 接続プロパティ登録
	 */
	private void registerConnectionProperties() {
		_useConnection.setConnectionProperty(_connection);
		// Only these two values are accepted; the property's default, set where it is declared, is
		// "https".
		_protocol.addEnumeration("https");
		_protocol.addEnumeration("http");
		registerComponentProperties(
			  _connection
			, _useConnection
			, _accessKey
			, _secretKey

			, _timeout
			, _requestTimeout
			, _useProxy
			, _protocol
			, _assumeRoleArn
			, _durationSeconds
		);

		// Region is registered in a separate call after the other connection properties.
		registerComponentProperties(_region);
	}

	/**
	 * エクセプションプロパティ登録
	 */
	private void registerAmazonWebServiceExceptionProperties() {
		registerComponentProperties(_apiException, _connectException);
	}

	/**
	 * プロパティ登録
	 * @param properties 登録プロパティ配列
	 */
	protected void registerComponentProperties(Property... properties) {
		registerProperty(properties);
	}

	/**
	 * プロパティ登録
	 * @param properties 登録プロパティ
	 */
	protected void registerComponentProperties(Collection<Property> properties) {
		// Registers one at a time, which for any collection gives the same result as the varargs
		// overload.
		for (Property p : properties) {
			registerProperty(p);
		}
	}

	/**
	 * @see com.pelvonia.asteria.flowlibrary2.component.IComponent#init(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {

		// Connection mode takes credentials from a stored connection definition; otherwise the
		// component's own AccessKey, SecretKey and related properties are used.
		if (_useConnection.booleanValue()) {
			try {
				Connection conn = getConnection(context);
				if (conn instanceof AWSConnection) {
					_awsConnection = (AWSConnection)conn;
					// An AWSConnection already holds its access information, so nothing is built
					// or cached here.
					_accessInformation = _awsConnection.getAccessInfomation();
				} else if (conn instanceof CommonConnection) {
					// A CommonConnection still works but triggers a warning that names the
					// connection property.
					context.warn(1081, _connection.getName());
					CommonConnection commonConnection = (CommonConnection)conn;

					// timeout設定値が数値であることを確認
					if(!StringUtil.isEmpty(commonConnection.getValue("timeout"))){
						// The parsed value is discarded; the call exists only so a non-numeric
						// timeout such as "60s" throws NumberFormatException, an
						// IllegalArgumentException, which the catch below turns into a connection
						// definition error.
						Integer.parseInt(commonConnection.getValue("timeout"));
					}
					// ClientProviderを取得する。
					Object obj = commonConnection.getRelatedObject();
					// The first init on a given CommonConnection builds AccessInformation and
					// caches a ClientProvider on it as the related object; later inits reuse that
					// provider's access information instead of rebuilding it.
					if (obj != null && obj instanceof ClientProvider) {
						// ClientProviderがnullじゃない場合はアクセス情報取得する。
						_accessInformation = ((ClientProvider)obj).getAccessInformation();
					} else {
						_accessInformation = new AccessInformation(commonConnection);
						commonConnection.setRelatedObject(new ClientProvider(_accessInformation));
					}

					_commonConnection = commonConnection;
				} else {
					// 不正な接続定義です.
					throw new ComponentExceptionByMessageCode(
							  this
							, ERROR_CODE_CONNECTION_DEFINITION_ERROR
							, "AWSConnection not found.");
				}
			} catch (IllegalArgumentException | FlowException | ConnectionException e) {
				// サーバー接続に失敗した場合のエラーメッセージ
				term(context);
				// term runs first so any field assigned before the failure is cleared; then the
				// error is rethrown as a connection definition error carrying the original
				// message.
				throw createConnectionDefinitionException(e, e.getMessage());
			}

		} else {
			String region = _region.strValue();
			try {
				// 直接接続
				_accessInformation = new AccessInformation(
						  _accessKey.strValue()
						, _secretKey.strValue()
						, _timeout.intValue()
						, _requestTimeout.intValue()
						, _protocol.strValue()
						, _useProxy.booleanValue()
						, region
						, _assumeRoleArn.strValue()
						, _durationSeconds.intValue());
				// Kept in a field so that term can close this provider.
				_noConnectionClientProvider = new ClientProvider(_accessInformation);
			} catch (IllegalArgumentException | PropertyException | ConnectionException e) {
				// サーバー接続に失敗した場合のエラーメッセージ
				term(context);
				// Same handling as the connection path: fields are cleared, then the bad property
				// or credential value is reported as a connection definition error.
				throw createConnectionDefinitionException(e
						, e.getMessage());
			}

		}
	}


	/** 接続定義取得 */
	private Connection getConnection(ExecuteContext context) throws FlowException {
		// Tries the configured connection type first, and on FlowException looks up the same name
		// under the other type. For example, a property typed "AWSConnection" named "prod" that is
		// not found is retried as CommonConnection "prod". A second failure propagates to init's
		// catch.
		try {
			// まずデフォルトの接続定義種別の接続定義名として接続定義取得を試行
			return context.getConnection(_connection);
		} catch (FlowException e) {
			// 失敗した場合は別の接続定義種別の接続定義名として接続定義を取得
			if (_connection.getConnectionType().equals("AWSConnection")) {
				return context.getConnection("CommonConnection", _connection.getConnectionName());
			} else {
				return context.getConnection("AWSConnection", _connection.getConnectionName());
			}
		}
	}


	/**
	 * 接続定義エクセプション作成
	 * @param e 元原因エクセプション
	 * @param message メッセージ
	 * @return 接続定義エクセプション
	 */
	protected ComponentException createConnectionDefinitionException(Exception e, String message) {
		// All connection setup failures share ERROR_CODE_CONNECTION_DEFINITION_ERROR; only the
		// message differs.
		return createComponentExceptionByMessageCode(e, ERROR_CODE_CONNECTION_DEFINITION_ERROR, message);
	}

	/**
	 * StreamExceptionからComponentExceptionを作成
	 * @param cause StreamExceptionエクセプション
	 * @return ComponentException
	 */
	protected ComponentException createComponentExceptionByStreamException(
		StreamException cause) {
		return createComponentExceptionByMessageCode(cause, ERROR_CODE_STREAM_ERROR);
	}

	/**
	 * クライアント取得失敗エクセプションを作成
	 * @param cause 元原因エクセプション
	 * @param message メッセージ
	 * @return ComponentException
	 */
	protected ComponentException createFailedToGetClientException(
		Exception cause, String message) {
		return createComponentExceptionByMessageCode(cause, ERROR_CODE_FAILED_TO_GET_CLIENT_ERROR, message);
	}

	/**
	 * Amazon の通信で発生したエラーを変換する。
	 */
	protected ComponentException createComponentExceptionBySdkException(
		SdkException cause, int state, String errorCode) {
		// The caller picks both the state (for example ERROR_STATE_API or ERROR_STATE_CONNECT) and
		// the error code; the SDK's own message becomes the single message argument.
		return createComponentExceptionByMessageCode(cause, state, errorCode, cause.getMessage());
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータなし)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, int state, String errorCode) {
		// The state-carrying overloads all pad missing message arguments with null and funnel into
		// the three-argument form below.
		return createComponentExceptionByMessageCode(cause, state, errorCode, null, null, null);
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータ1)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, int state, String errorCode,
		Object messageArg1) {
		return createComponentExceptionByMessageCode(cause, state, errorCode, messageArg1, null, null);
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータ2)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, int state, String errorCode,
		Object messageArg1, Object messageArg2) {
		return createComponentExceptionByMessageCode(cause, state, errorCode, messageArg1, messageArg2, null);
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータ3)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, int state, String errorCode,
		Object messageArg1, Object messageArg2, Object messageArg3) {
		// The cause is attached so that setExceptionParam can later inspect it for
		// AwsServiceException details.
		ComponentExceptionByMessageCode e = new ComponentExceptionByMessageCode(this,
				errorCode, messageArg1, messageArg2, messageArg3,
				state);
		e.setOriginalException(cause);
		return e;
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータなし)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, String errorCode) {
		// These overloads build the exception without a state value; otherwise they match the
		// state-carrying family above.
		return createComponentExceptionByMessageCode(cause, errorCode, null, null, null);
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータ1)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, String errorCode,
		Object messageArg1) {
		return createComponentExceptionByMessageCode(cause, errorCode, messageArg1, null, null);
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータ2)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, String errorCode,
		Object messageArg1, Object messageArg2) {
		return createComponentExceptionByMessageCode(cause, errorCode, messageArg1, messageArg2, null);
	}

	/**
	 * ComponentExceptionByMessageCodeを生成します。(パラメータ3)
	 */
	protected ComponentExceptionByMessageCode createComponentExceptionByMessageCode(
		Exception cause, String errorCode,
		Object messageArg1, Object messageArg2, Object messageArg3) {
		ComponentExceptionByMessageCode e = new ComponentExceptionByMessageCode(this, errorCode, messageArg1, messageArg2, messageArg3);
		e.setOriginalException(cause);
		return e;
	}

	/**
	 * AWSで発生したエラーを変換する
	 * @param cause AWSサービスException
	 * @param state エラーステータス
	 * @return ComponentException
	 */
	protected ComponentException createComponentExceptionByAwsServiceException(
			AwsServiceException cause, int state) {
		// The error code string from the AWS error details is passed through the subclass mapping,
		// so which component code results depends on the concrete component.
		return createComponentExceptionByMessageCode(cause, state, convertAWSErrorCodeToComponentErrorCode(cause.awsErrorDetails().errorCode()));
	}

	/**
	 * AWSで発生したエラーを変換する
	 * @param cause AWSサービスException
	 * @param state エラーステータス
	 * @param messageArg1 メッセージパラメータ1
	 * @return ComponentException
	 */
	protected ComponentException createComponentExceptionByAwsServiceException(
			AwsServiceException cause, int state, Object messageArg1) {
		return createComponentExceptionByMessageCode(cause, state, convertAWSErrorCodeToComponentErrorCode(cause.awsErrorDetails().errorCode()), messageArg1);
	}

	/**
	 * AWSで発生したエラーを変換する
	 * @param cause AWSサービスException
	 * @param state エラーステータス
	 * @param messageArg1 メッセージパラメータ1
	 * @param messageArg2 メッセージパラメータ2
	 * @return ComponentException
	 */
	protected ComponentException createComponentExceptionByAwsServiceException(
			AwsServiceException cause, int state, Object messageArg1, Object messageArg2) {
		return createComponentExceptionByMessageCode(cause, state, convertAWSErrorCodeToComponentErrorCode(cause.awsErrorDetails().errorCode()), messageArg1, messageArg2);
	}

	/**
	 * AWSで発生したエラーを変換する
	 * @param cause AWSサービスException
	 * @param state エラーステータス
	 * @param messageArg1 メッセージパラメータ1
	 * @param messageArg2 メッセージパラメータ2
	 * @param messageArg3 メッセージパラメータ3
	 * @return ComponentException
	 */
	protected ComponentException createComponentExceptionByAwsServiceException(
			AwsServiceException cause, int state, Object messageArg1, Object messageArg2, Object messageArg3) {
		return createComponentExceptionByMessageCode(cause, state, convertAWSErrorCodeToComponentErrorCode(cause.awsErrorDetails().errorCode()), messageArg1, messageArg2, messageArg3);
	}

	/**
	 * AWSのエラーコード → componentエラーコードに変換する.
	 * @param errorCode
	 * @return ERROR_CODE
	 */
	protected abstract String convertAWSErrorCodeToComponentErrorCode(String errorCode);

	/**
	 * @see com.pelvonia.asteria.flowlibrary2.component.IComponent#term(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	@Override
	public void term(ExecuteContext context) {
		// Clears the state from every init path; it is safe to call after a partial init, which is
		// how init's catch blocks use it.
		_accessInformation = null;
		if(_noConnectionClientProvider != null){
			// Only the direct-mode provider is closed, because this component created it; a
			// provider cached on a CommonConnection stays open for reuse.
			_noConnectionClientProvider.close();
		}
		_noConnectionClientProvider = null;
		_awsConnection = null;
		_commonConnection = null;
	}


	/**
	 * エクセプションパラメータ追加
	 */
	@Override
	public void setExceptionParam(FlowException e) {
		// Only exceptions in the API state whose cause is an AwsServiceException gain the Code and
		// Message parameters; all others pass through unchanged.
		if (e.getState() == ERROR_STATE_API
				&& e.getOriginalException() != null
				&& e.getOriginalException() instanceof AwsServiceException) {
			AwsServiceException ex = (AwsServiceException)e.getOriginalException();
			e.addParam(EXPARAM_CODE, new Value(ex.awsErrorDetails().errorCode()));
			e.addParam(EXPARAM_MESSAGE, new Value(ex.getMessage()));
		}
	}

	protected AccessInformation getAccessInformationForPluginCall(TestContext context, PluginRequest request) throws FlowException {
		AccessInformation information = null;
		// A non-empty connection name takes priority over any serialized access information in the
		// request.
		String con = request.getParamString(PARAM_CONNECTION);
		try {
			if (!StringUtil.isEmpty(con)) {
				try {
					// Looks the name up as an AWSConnection first; on ConnectionException it
					// retries as a CommonConnection and builds fresh AccessInformation from it,
					// without caching a provider.
					AWSConnection connection = (AWSConnection) FlowEngine.getConnectionManager(context.getProjectOwner()).getConnection("AWSConnection", con);
					information = connection.getAccessInfomation();
				} catch (ConnectionException e) {
					CommonConnection commonConnection = (CommonConnection) FlowEngine.getConnectionManager(context.getProjectOwner()).getConnection("CommonConnection", con);
					information = new AccessInformation(commonConnection);
				}
			} else {
				// With no connection name, the access details come as text in the request; the
				// reader is closed in finally even if parsing fails.
				StringReader reader = new StringReader(request.getParamString(PARAM_ACCESS_INFORMATION));
				try {
					information = Util.parse(reader) ;
				} finally {
					reader.close();
				}
			}
			return information;
		} catch (ConnectionException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_CONNECTION_DEFINITION_ERROR, "connection is not found.") ;
		} catch (IOException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_CONNECTION_DEFINITION_ERROR, e.getMessage()) ;
		} catch (Throwable e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_CONNECTION_DEFINITION_ERROR, e.getMessage()) ;
		}
	}
}

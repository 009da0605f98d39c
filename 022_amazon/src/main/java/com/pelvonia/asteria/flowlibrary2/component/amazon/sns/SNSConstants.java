/*
 * Shared names for SNS components: the property names TopicArn and PlatformApplicationArn, the
 * error code strings AWS returns, and the component error codes they correspond to. SNSComponent
 * implements this interface, so every SNS component can use these constants unqualified. The eight
 * SNS-specific AWS codes pair one-to-one by name with component codes 211 through 218; for example
 * NotFound corresponds to 214. All values are Strings, so comparisons must use equals, and
 * look-alike codes such as InternalFailure and InternalError, or InvalidParameter and
 * InvalidParameterValue, are distinct values.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

/**
 * Interface fields are implicitly public, static and final, so implementing classes inherit these
 * as constants rather than state; the component codes are numeric strings, matching the String
 * returned by convertAWSErrorCodeToComponentErrorCode.
 */
public interface SNSConstants {
	
	/**
	 * Exact, case-sensitive string used as a property name; changing it changes the name the
	 * property is registered and reported under.
	 */
	public static final String PROP_TOPIC_ARN =									"TopicArn";
	/**
	 * SNSCreateEndpointComponent registers its required StringProperty under this name and passes
	 * it as the argument of error "2" when the value is empty, so the message names this property.
	 */
	public static final String PROP_PLATFORM_APPLICATION_ARN =					"PlatformApplicationArn";
	
	/** AWS共通エラーコード定義 start **/
	/**
	 * ヘッダーの「x-amz-Date」または「Date」が入力されていない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INCOMPLETE_SIGNATURE = 			"IncompleteSignature";				
	/**
	 * AWSで何らかの問題が生じた場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INTERNAL_FAILURE = 				"InternalFailure";
	/**
	 * 指定したアクションがサポートされていない、または許可されていない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INVALID_ACTION = 					"InvalidAction";
	/**
	 * 指定したAWSアクセスキーIDが存在しない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INVALID_CLIENT_TOKEN_ID = 		"InvalidClientTokenId";
	/**
	 * 互いに排他的なパラメータを指定した場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INVALID_PARAMETER_COMBINATION = 	"InvalidParameterCombination";
	/**
	 * 誤ったパラメータを指定した場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INVALID_PARAMETER_VALUE = 		"InvalidParameterValue";
	/**
	 * 誤ったクエリーパラメータを指定した場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INVALID_QUERY_PARAMETER = 		"InvalidQueryParameter";
	/**
	 * 不備のある形式のクエリーStringを指定した場合に返されます
	 */
	public static final String AWS_ERROR_CODE_MALFORMED_QUERY_STRING = 			"MalformedQueryString";
	/**
	 * リクエストにアクションパラメータが含まれていない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_MISSING_ACTION = 					"MissingAction";
	/**
	 * リクエストに有効なAWS認証情報が含まれていない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_MISSING_AUTHENTICATION_TOKEN = 	"MissingAuthenticationToken";	
	/**
	 * 指定したアクションに必要なパラメータを指定しなかった場合に返されます
	 */
	public static final String AWS_ERROR_CODE_MISSING_PARAMETER = 				"MissingParameter";
	/**
	 * オプションのAWSサービスに申し込んでいない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_OPT_IN_REQUIRED = 				"OptInRequired";
	/**
	 * 有効期限が切れたリクエストを処理しようとした場合に返されます
	 */
	public static final String AWS_ERROR_CODE_REQUEST_EXPIRED = 				"RequestExpired";
	/**
	 * サービスが一時的に利用できない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_SERVICE_UNAVAILABLE = 			"ServiceUnavailable";
	/**
	 * 大量のリクエストがスロットリングの閾値を超えた場合に返されます
	 */
	public static final String AWS_ERROR_CODE_THROTTLING = 						"Throttling";
	/** AWS共通エラーコード定義 end **/
	
	/** Amazon SNS 固有エラーコード定義 start **/
	/**
	 * 認証に失敗した場合に返されます
	 */
	public static final String AWS_ERROR_CODE_AUTHORIZATION_ERROR = 			"AuthorizationError";		// (AuthorizationErrorException)
	/**
	 * 内部エラーが発生した場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INTERNAL_ERROR = 					"InternalError";		// (InternalErrorException)
	/**
	 * パラメータが不正な場合に返されます
	 */
	public static final String AWS_ERROR_CODE_INVALID_PARAMETER = 				"InvalidParameter";		// (InvalidParameterException)
	/**
	 * 指定されたリソースが存在しない場合に返されます
	 */
	public static final String AWS_ERROR_CODE_NOT_FOUND = 						"NotFound";				// (NotFoundException)
	/**
	 * トピックに対して登録可能なサブスクリプション数を超えた場合に返されます
	 */
	public static final String AWS_ERROR_CODE_SUBSCRIPTION_LIMIT_EXCEEDED = 	"SubscriptionLimitExceeded";		// (SubscriptionLimitExceededException)
	/**
	 * アカウントで登録可能なトピックの数を超えた場合に返されます
	 */
	public static final String AWS_ERROR_CODE_TOPIC_LIMIT_EXCEEDED = 			"TopicLimitExceeded";		// (TopicLimitExceededException)
	/**
	 * プッシュ通知先エンドポイントが無効の場合に返されます
	 */
	public static final String AWS_ERROR_CODE_ENDPOINT_DISABLED = 				"EndpointDisabled";		// (EndpointDisabledException)
	/**
	 * PlatformApplication(アプリケーションプラットフォーム)が無効の場合に返されます
	 */
	public static final String AWS_ERROR_CODE_PLATFORM_APPLICATION_DISABLED = 	"PlatformApplicationDisabled";		// (PlatformApplicationDisabledException)
	/** Amazon SNS 固有エラーコード定義 end **/
	
	/** コンポーネント固有エラーコード定義 start **/
	/**
	 * AuthorizationErrorに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_AUTHORIZATION_ERROR = 		"211";
	/**
	 * InternalErrorに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_INTERNAL_ERROR = 			"212";
	/**
	 * InvalidParameterに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_INVALID_PARAMETER = 		"213";
	/**
	 * NotFoundに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_NOT_FOUND = 				"214";
	/**
	 * SubscriptionLimitExceededに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_SUBSCRIPTION_LIMIT_EXCEEDED = "215";
	/**
	 * TopicLimitExceededに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_TOPIC_LIMIT_EXCEEDED = 		"216";
	/**
	 * EndpointDisabledに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_ENDPOINT_DISABLED = 		"217";
	/**
	 * PlatformApplicationDisabledに対応するコンポーネントエラーコード
	 */
	public static final String COMPONENT_ERROR_CODE_PLATFORM_APPLICATION_DISABLED = "218";
	/** コンポーネント固有エラーコード定義 end **/
	
}

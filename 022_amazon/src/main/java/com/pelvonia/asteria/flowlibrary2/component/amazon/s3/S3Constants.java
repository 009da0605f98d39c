package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

/**
 * S3 関連のアイテムをまとめたインタフェースです。
 */
public interface S3Constants {

	/**
	 * AWS のエラーコード「AccessDenied」
	 */
	public static final String AWS_ERROR_CODE_ACCESS_DENIED = "AccessDenied";
	/**
	 * AWS のエラーコード「AccountProblem」
	 */
	public final static String AWS_ERROR_CODE_ACCOUNT_PROBLEM ="AccountProblem";
	/**
	 * AWS のエラーコード「AmbiguousGrantByEmailAddress」
	 */
	public final static String AWS_ERROR_CODE_AMBIGUOUS_GRANT_BY_EMAIL_ADDRESS
			= "AmbiguousGrantByEmailAddress";
	/**
	 * AWS のエラーコード「BadDigest」
	 */
	public final static String AWS_ERROR_CODE_BAD_DIGEST = "BadDigest";
	/**
	 * AWS のエラーコード「BucketAlreadyExists」
	 */
	public final static String AWS_ERROR_CODE_BUCKET_ALREADY_EXISTS
			= "BucketAlreadyExists";
	/**
	 * AWS のエラーコード「BucketAlreadyOwnedByYou」
	 */
	public final static String AWS_ERROR_CODE_BUCKET_ALREADY_OWNED_BY_YOU
			= "BucketAlreadyOwnedByYou";
	/**
	 * AWS のエラーコード「BucketNotEmpty」
	 */
	public final static String AWS_ERROR_CODE_BUCKET_NOT_EMPTY
			= "BucketNotEmpty";
	/**
	 * AWS のエラーコード「CredentialsNotSupported」
	 */
	public final static String AWS_ERROR_CODE_CREDENTIALS_NOT_SUPPORTED
			= "CredentialsNotSupported";
	/**
	 * AWS のエラーコード「CrossLocationLoggingProhibited」
	 */
	public final static String AWS_ERROR_CODE_CROSS_LOCATION_LOGGING_PROHIBITED
			= "CrossLocationLoggingProhibited";
	/**
	 * AWS のエラーコード「EntityTooSmall」
	 */
	public final static String AWS_ERROR_CODE_ENTITY_TOO_SMALL
			= "EntityTooSmall";
	/**
	 * AWS のエラーコード「EntityTooLarge」
	 */
	public final static String AWS_ERROR_CODE_ENTITY_TOO_LARGE
			= "EntityTooLarge";
	/**
	 * AWS のエラーコード「ExpiredToken」
	 */
	public final static String AWS_ERROR_CODE_EXPIRED_TOKEN
			= "ExpiredToken";
	/**
	 * AWS のエラーコード「IllegalVersioningConfigurationException」
	 */
	public final static String AWS_ERROR_CODE_ILLEGAL_VERSIONING_CONFIGURATION_EXCEPTION
			= "IllegalVersioningConfigurationException";
	/**
	 * AWS のエラーコード「IncompleteBody」
	 */
	public final static String AWS_ERROR_CODE_INCOMPLETE_BODY
			= "IncompleteBody";
	/**
	 * AWS のエラーコード「IncorrectNumberOfFilesInPostRequest」
	 */
	public final static
			String AWS_ERROR_CODE_INCORRECT_NUMBER_OF_FILES_IN_POST_REQUEST
			= "IncorrectNumberOfFilesInPostRequest";
	/**
	 * AWS のエラーコード「InlineDataTooLarge」
	 */
	public final static String AWS_ERROR_CODE_INLINE_DATA_TOO_LARGE
			= "InlineDataTooLarge";
	/**
	 * AWS のエラーコード「InternalError」
	 */
	public final static String AWS_ERROR_CODE_INTERNAL_ERROR
			= "InternalError";
	/**
	 * AWS のエラーコード「InvalidAccessKeyId」
	 */
	public final static String AWS_ERROR_CODE_INVALID_ACCESS_KEY_ID
			= "InvalidAccessKeyId";
	/**
	 * AWS のエラーコード「InvalidAddressingHeader」
	 */
	public final static String AWS_ERROR_CODE_INVALID_ADDRESSING_HEADER
			= "InvalidAddressingHeader";
	/**
	 * AWS のエラーコード「InvalidArgument」
	 */
	public final static String AWS_ERROR_CODE_INVALID_ARGUMENT
			= "InvalidArgument";
	/**
	 * AWS のエラーコード「InvalidBucketName」
	 */
	public final static String AWS_ERROR_CODE_INVALID_BUCKET_NAME
			= "InvalidBucketName";
	/**
	 * AWS のエラーコード「InvalidBucketState」
	 */
	public final static String AWS_ERROR_CODE_INVALID_BUCKET_STATE
			= "InvalidBucketState";
	/**
	 * AWS のエラーコード「InvalidDigest」
	 */
	public final static String AWS_ERROR_CODE_INVALID_DIGEST
			= "InvalidDigest";
	/**
	 * AWS のエラーコード「InvalidLocationConstraint」
	 */
	public final static String AWS_ERROR_CODE_INVALID_LOCATION_CONSTRAINT
			= "InvalidLocationConstraint";
	/**
	 * AWS のエラーコード「InvalidObjectState」
	 */
	public final static String AWS_ERROR_CODE_INVALID_OBJECT_STATE
			= "InvalidObjectState";
	/**
	 * AWS のエラーコード「InvalidPart」
	 */
	public final static String AWS_ERROR_CODE_INVALID_PART
			= "InvalidPart";
	/**
	 * AWS のエラーコード「InvalidPartOrder」
	 */
	public final static String AWS_ERROR_CODE_INVALID_PART_ORDER
			= "InvalidPartOrder";
	/**
	 * AWS のエラーコード「InvalidPayer」
	 */
	public final static String AWS_ERROR_CODE_INVALID_PAYER
			= "InvalidPayer";
	/**
	 * AWS のエラーコード「InvalidPolicyDocument」
	 */
	public final static String AWS_ERROR_CODE_INVALID_POLICY_DOCUMENT
			= "InvalidPolicyDocument";
	/**
	 * AWS のエラーコード「InvalidRange」
	 */
	public final static String AWS_ERROR_CODE_INVALID_RANGE
			= "InvalidRange";
	/**
	 * AWS のエラーコード「InvalidRequest」
	 */
	public final static String AWS_ERROR_CODE_INVALID_REQUEST
			= "InvalidRequest";
	/**
	 * AWS のエラーコード「InvalidSecurity」
	 */
	public final static String AWS_ERROR_CODE_INVALID_SECURITY
			= "InvalidSecurity";
	/**
	 * AWS のエラーコード「InvalidSOAPRequest」
	 */
	public final static String AWS_ERROR_CODE_INVALID_S_O_A_P_REQUEST
			= "InvalidSOAPRequest";
	/**
	 * AWS のエラーコード「InvalidStorageClass」
	 */
	public final static String AWS_ERROR_CODE_INVALID_STORAGE_CLASS
			= "InvalidStorageClass";
	/**
	 * AWS のエラーコード「InvalidTargetBucketForLogging」
	 */
	public final static String AWS_ERROR_CODE_INVALID_TARGET_BUCKET_FOR_LOGGING
			= "InvalidTargetBucketForLogging";
	/**
	 * AWS のエラーコード「InvalidToken」
	 */
	public final static String AWS_ERROR_CODE_INVALID_TOKEN
			= "InvalidToken";
	/**
	 * AWS のエラーコード「InvalidURI」
	 */
	public final static String AWS_ERROR_CODE_INVALID_U_R_I
			= "InvalidURI";
	/**
	 * AWS のエラーコード「KeyTooLong」
	 */
	public final static String AWS_ERROR_CODE_KEY_TOO_LONG
			= "KeyTooLong";
	/**
	 * AWS のエラーコード「MalformedACLError」
	 */
	public final static String AWS_ERROR_CODE_MALFORMED_A_C_L_ERROR
			= "MalformedACLError";
	/**
	 * AWS のエラーコード「MalformedPOSTRequest」
	 */
	public final static String AWS_ERROR_CODE_MALFORMED_P_O_S_T_REQUEST
			= "MalformedPOSTRequest";
	/**
	 * AWS のエラーコード「MalformedXML」
	 */
	public final static String AWS_ERROR_CODE_MALFORMED_X_M_L
			= "MalformedXML";
	/**
	 * AWS のエラーコード「MaxMessageLengthExceeded」
	 */
	public final static String AWS_ERROR_CODE_MAX_MESSAGE_LENGTH_EXCEEDED
			= "MaxMessageLengthExceeded";
	/**
	 * AWS のエラーコード「MaxPostPreDataLengthExceededError」
	 */
	public final static String AWS_ERROR_CODE_MAX_POST_PRE_DATA_LENGTH_EXCEEDED_ERROR
			= "MaxPostPreDataLengthExceededError";
	/**
	 * AWS のエラーコード「MetadataTooLarge」
	 */
	public final static String AWS_ERROR_CODE_METADATA_TOO_LARGE
			= "MetadataTooLarge";
	/**
	 * AWS のエラーコード「MethodNotAllowed」
	 */
	public final static String AWS_ERROR_CODE_METHOD_NOT_ALLOWED
			= "MethodNotAllowed";
	/**
	 * AWS のエラーコード「MissingAttachment」
	 */
	public final static String AWS_ERROR_CODE_MISSING_ATTACHMENT
			= "MissingAttachment";
	/**
	 * AWS のエラーコード「MissingContentLength」
	 */
	public final static String AWS_ERROR_CODE_MISSING_CONTENT_LENGTH
			= "MissingContentLength";
	/**
	 * AWS のエラーコード「MissingRequestBodyError」
	 */
	public final static String AWS_ERROR_CODE_MISSING_REQUEST_BODY_ERROR
			= "MissingRequestBodyError";
	/**
	 * AWS のエラーコード「MissingSecurityElement」
	 */
	public final static String AWS_ERROR_CODE_MISSING_SECURITY_ELEMENT
			= "MissingSecurityElement";
	/**
	 * AWS のエラーコード「MissingSecurityHeader」
	 */
	public final static String AWS_ERROR_CODE_MISSING_SECURITY_HEADER
			= "MissingSecurityHeader";
	/**
	 * AWS のエラーコード「NoLoggingStatusForKey」
	 */
	public final static String AWS_ERROR_CODE_NO_LOGGING_STATUS_FOR_KEY
			= "NoLoggingStatusForKey";
	/**
	 * AWS のエラーコード「NoSuchBucket」
	 */
	public final static String AWS_ERROR_CODE_NO_SUCH_BUCKET
			= "NoSuchBucket";
	/**
	 * AWS のエラーコード「NoSuchKey」
	 */
	public final static String AWS_ERROR_CODE_NO_SUCH_KEY
			= "NoSuchKey";
	/**
	 * AWS のエラーコード「NoSuchLifecycleConfiguration」
	 */
	public final static String AWS_ERROR_CODE_NO_SUCH_LIFECYCLE_CONFIGURATION
			= "NoSuchLifecycleConfiguration";
	/**
	 * AWS のエラーコード「NoSuchUpload」
	 */
	public final static String AWS_ERROR_CODE_NO_SUCH_UPLOAD
			= "NoSuchUpload";
	/**
	 * AWS のエラーコード「NoSuchVersion」
	 */
	public final static String AWS_ERROR_CODE_NO_SUCH_VERSION
			= "NoSuchVersion";
	/**
	 * AWS のエラーコード「NotImplemented」
	 */
	public final static String AWS_ERROR_CODE_NOT_IMPLEMENTED
			= "NotImplemented";
	/**
	 * AWS のエラーコード「NotSignedUp」
	 */
	public final static String AWS_ERROR_CODE_NOT_SIGNED_UP
			= "NotSignedUp";
	/**
	 * AWS のエラーコード「NotSuchBucketPolicy」
	 */
	public final static String AWS_ERROR_CODE_NOT_SUCH_BUCKET_POLICY
			= "NotSuchBucketPolicy";
	/**
	 * AWS のエラーコード「OperationAborted」
	 */
	public final static String AWS_ERROR_CODE_OPERATION_ABORTED
			= "OperationAborted";
	/**
	 * AWS のエラーコード「PermanentRedirect」
	 */
	public final static String AWS_ERROR_CODE_PERMANENT_REDIRECT
			= "PermanentRedirect";
	/**
	 * AWS のエラーコード「PreconditionFailed」
	 */
	public final static String AWS_ERROR_CODE_PRECONDITION_FAILED
			= "PreconditionFailed";
	/**
	 * AWS のエラーコード「Redirect」
	 */
	public final static String AWS_ERROR_CODE_REDIRECT
			= "Redirect";
	/**
	 * AWS のエラーコード「RestoreAlreadyInProgress」
	 */
	public final static String AWS_ERROR_CODE_RESTORE_ALREADY_IN_PROGRESS
			= "RestoreAlreadyInProgress";
	/**
	 * AWS のエラーコード「RequestIsNotMultiPartContent」
	 */
	public final static String AWS_ERROR_CODE_REQUEST_IS_NOT_MULTI_PART_CONTENT
			= "RequestIsNotMultiPartContent";
	/**
	 * AWS のエラーコード「RequestTimeout」
	 */
	public final static String AWS_ERROR_CODE_REQUEST_TIMEOUT
			= "RequestTimeout";
	/**
	 * AWS のエラーコード「RequestTimeTooSkewed」
	 */
	public final static String AWS_ERROR_CODE_REQUEST_TIME_TOO_SKEWED
			= "RequestTimeTooSkewed";
	/**
	 * AWS のエラーコード「RequestTorrentOfBucketError」
	 */
	public final static String AWS_ERROR_CODE_REQUEST_TORRENT_OF_BUCKET_ERROR
			= "RequestTorrentOfBucketError";
	/**
	 * AWS のエラーコード「SignatureDoesNotMatch」
	 */
	public final static String AWS_ERROR_CODE_SIGNATURE_DOES_NOT_MATCH
			= "SignatureDoesNotMatch";
	/**
	 * AWS のエラーコード「ServiceUnavailable」
	 */
	public final static String AWS_ERROR_CODE_SERVICE_UNAVAILABLE
			= "ServiceUnavailable";
	/**
	 * AWS のエラーコード「SlowDown」
	 */
	public final static String AWS_ERROR_CODE_SLOW_DOWN
			= "SlowDown";
	/**
	 * AWS のエラーコード「TemporaryRedirect」
	 */
	public final static String AWS_ERROR_CODE_TEMPORARY_REDIRECT
			= "TemporaryRedirect";
	/**
	 * AWS のエラーコード「TokenRefreshRequired」
	 */
	public final static String AWS_ERROR_CODE_TOKEN_REFRESH_REQUIRED
			= "TokenRefreshRequired";
	/**
	 * AWS のエラーコード「TooManyBuckets」
	 */
	public final static String AWS_ERROR_CODE_TOO_MANY_BUCKETS
			= "TooManyBuckets";
	/**
	 * AWS のエラーコード「UnexpectedContent」
	 */
	public final static String AWS_ERROR_CODE_UNEXPECTED_CONTENT
			= "UnexpectedContent";
	/**
	 * AWS のエラーコード「UnresolvableGrantByEmailAddress」
	 */
	public final static String AWS_ERROR_CODE_UNRESOLVABLE_GRANT_BY_EMAIL_ADDRESS
			= "UnresolvableGrantByEmailAddress";
	/**
	 * AWS のエラーコード「UserKeyMustBeSpecified」
	 */
	public final static String AWS_ERROR_CODE_USER_KEY_MUST_BE_SPECIFIED
			= "UserKeyMustBeSpecified";
}

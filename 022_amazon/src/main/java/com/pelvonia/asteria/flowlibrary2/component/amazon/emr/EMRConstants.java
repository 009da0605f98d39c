/*
 * Defines string constants that hold AWS error codes. Each name is the prefix AWS_ERROR_CODE_
 * followed by the code split into upper-case words. Interface fields are implicitly public, static
 * and final, and every value here is a literal, so each is a compile-time constant. The compiler
 * copies these values into any class that refers to them, so a changed value reaches those classes
 * only after they are recompiled. EMRComponent implements this interface, so its subclasses can
 * use the names without qualification. The type has no methods and holds no mutable state.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

/**
 * EMR関連コンポーネントにおける定数定義
 *
 */
public interface EMRConstants {
	
	// AWS error code
	public static final String AWS_ERROR_CODE_ACCESS_DENIED 
		= "AccessDenied";
	
	/**
	 * Values keep the exact mixed-case spelling of the codes, and String.equals is case-sensitive,
	 * so a lower-case "accountproblem" would equal none of them.
	 */
	public static final String AWS_ERROR_CODE_ACCOUNT_PROBLEM
		= "AccountProblem";
	
	public static final String AWS_ERROR_CODE_AMBIGUOUS_GRANT_BY_EMAIL_ADDRESS 
		= "AmbiguousGrantByEmailAddress";
	
	public static final String AWS_ERROR_CODE_BAD_DIGEST
		= "BadDigest";
	
	public static final String AWS_ERROR_CODE_BUCKET_ALREADY_EXISTS
		= "BucketAlreadyExists";
	
	public static final String AWS_ERROR_CODE_BUCKET_ALREADY_OWNED_BY_YOU
		= "BucketAlreadyOwnedByYou";
	
	public static final String AWS_ERROR_CODE_BUCKET_NOT_EMPTY 
		= "BucketNotEmpty";
	
	public static final String AWS_ERROR_CODE_CREDENTIALS_NOT_SUPPORTED 
		= "CredentialsNotSupported";
	
	public static final String AWS_ERROR_CODE_CROSS_LOCATION_LOGGING_PROHIBITED
		= "CrossLocationLoggingProhibited";
	
	public static final String AWS_ERROR_CODE_ENTITY_TOO_SMALL
		= "EntityTooSmall";
	
	/**
	 * The list runs roughly alphabetically by value but not strictly, as here where EntityTooLarge
	 * follows EntityTooSmall. Position has no effect, since each constant stands alone.
	 */
	public static final String AWS_ERROR_CODE_ENTITY_TOO_LARGE 
		= "EntityTooLarge";
	
	public static final String AWS_ERROR_CODE_EXPIRED_TOKEN 
		= "ExpiredToken";
	
	/**
	 * The value ends in Exception but is a plain string, not a reference to a Java exception
	 * class.
	 */
	public static final String AWS_ERROR_CODE_ILLEGAL_VERSIONING_CONFIGURATION_EXCEPTION 
		= "IllegalVersioningConfigurationException";
	
	public static final String AWS_ERROR_CODE_INCOMPLETE_BODY
		= "IncompleteBody";
	
	public static final String AWS_ERROR_CODE_INCORRECT_NUMBER_OF_FILES_IN_POST_REQUEST
		= "IncorrectNumberOfFilesInPostRequest";
	
	public static final String AWS_ERROR_CODE_INLINE_DATA_TOO_LARGE
		= "InlineDataTooLarge";
	
	public static final String AWS_ERROR_CODE_INTERNAL_ERROR 
		= "InternalError";
	
	public static final String AWS_ERROR_CODE_INVALID_ACCESS_KEY_ID
		= "InvalidAccessKeyId";
	
	public static final String AWS_ERROR_CODE_INVALID_ADDRESSING_HEADER
		= "InvalidAddressingHeader";
	
	public static final String AWS_ERROR_CODE_INVALID_ARGUMENT 
		= "InvalidArgument";
	
	public static final String AWS_ERROR_CODE_INVALID_BUCKET_NAME 
		= "InvalidBucketName";
	
	public static final String AWS_ERROR_CODE_INVALID_BUCKET_STATE
		= "InvalidBucketState";
	
	public static final String AWS_ERROR_CODE_INVALID_DIGEST
		= "InvalidDigest";
	
	public static final String AWS_ERROR_CODE_INVALID_LOCATION_CONSTRAINT
		= "InvalidLocationConstraint";
	
	public static final String AWS_ERROR_CODE_INVALID_OBJECT_STATE
		= "InvalidObjectState";
	
	/**
	 * InvalidPart is a prefix of InvalidPartOrder, so a startsWith test would take the longer code
	 * for this one; only an exact comparison keeps them apart.
	 */
	public static final String AWS_ERROR_CODE_INVALID_PART
		= "InvalidPart";
	
	public static final String AWS_ERROR_CODE_INVALID_PART_ORDER 
		= "InvalidPartOrder";
	
	public static final String AWS_ERROR_CODE_INVALID_PAYER 
		= "InvalidPayer";
	
	public static final String AWS_ERROR_CODE_INVALID_POLICY_DOCUMENT
		= "InvalidPolicyDocument";
	
	public static final String AWS_ERROR_CODE_INVALID_RANGE
		= "InvalidRange";
	
	public static final String AWS_ERROR_CODE_INVALID_REQUEST
		= "InvalidRequest";
	
	public static final String AWS_ERROR_CODE_INVALID_SECURITY 
		= "InvalidSecurity";
	
	/**
	 * Acronyms in a value are spelt out letter by letter in the name: InvalidSOAPRequest becomes
	 * INVALID_S_O_A_P_REQUEST, and InvalidURI below becomes INVALID_U_R_I.
	 */
	public static final String AWS_ERROR_CODE_INVALID_S_O_A_P_REQUEST 
		= "InvalidSOAPRequest";
	
	public static final String AWS_ERROR_CODE_INVALID_STORAGE_CLASS
		= "InvalidStorageClass";
	
	public static final String AWS_ERROR_CODE_INVALID_TARGET_BUCKET_FOR_LOGGING
		= "InvalidTargetBucketForLogging";
	
	public static final String AWS_ERROR_CODE_INVALID_TOKEN 
		= "InvalidToken";
	
	public static final String AWS_ERROR_CODE_INVALID_U_R_I 
		= "InvalidURI";
	
	public static final String AWS_ERROR_CODE_KEY_TOO_LONG
		= "KeyTooLong";
	
	/**
	 * The same rule turns ACL into A_C_L, and the trailing Error of the value is kept as _ERROR in
	 * the name.
	 */
	public static final String AWS_ERROR_CODE_MALFORMED_A_C_L_ERROR 
		= "MalformedACLError";
	
	public static final String AWS_ERROR_CODE_MALFORMED_P_O_S_T_REQUEST
		= "MalformedPOSTRequest";
	
	public static final String AWS_ERROR_CODE_MALFORMED_X_M_L
		= "MalformedXML";
	
	public static final String AWS_ERROR_CODE_MAX_MESSAGE_LENGTH_EXCEEDED
		= "MaxMessageLengthExceeded";
	
	public static final String AWS_ERROR_CODE_MAX_POST_PRE_DATA_LENGTH_EXCEEDED_ERROR
		= "MaxPostPreDataLengthExceededError";
	
	public static final String AWS_ERROR_CODE_METADATA_TOO_LARGE
		= "MetadataTooLarge";
	
	public static final String AWS_ERROR_CODE_METHOD_NOT_ALLOWED
		= "MethodNotAllowed";
	
	public static final String AWS_ERROR_CODE_MISSING_ATTACHMENT
		= "MissingAttachment";
	
	public static final String AWS_ERROR_CODE_MISSING_CONTENT_LENGTH
		= "MissingContentLength";
	
	public static final String AWS_ERROR_CODE_MISSING_REQUEST_BODY_ERROR
		= "MissingRequestBodyError";
	
	public static final String AWS_ERROR_CODE_MISSING_SECURITY_ELEMENT
		= "MissingSecurityElement";
	
	public static final String AWS_ERROR_CODE_MISSING_SECURITY_HEADER
		= "MissingSecurityHeader";
	
	public static final String AWS_ERROR_CODE_NO_LOGGING_STATUS_FOR_KEY
		= "NoLoggingStatusForKey";
	
	public static final String AWS_ERROR_CODE_NO_SUCH_BUCKET
		= "NoSuchBucket";
	
	public static final String AWS_ERROR_CODE_NO_SUCH_KEY
		= "NoSuchKey";
	
	public static final String AWS_ERROR_CODE_NO_SUCH_LIFECYCLE_CONFIGURATION
		= "NoSuchLifecycleConfiguration";
	
	public static final String AWS_ERROR_CODE_NO_SUCH_UPLOAD
		= "NoSuchUpload";
	
	public static final String AWS_ERROR_CODE_NO_SUCH_VERSION 
		= "NoSuchVersion";
	
	public static final String AWS_ERROR_CODE_NOT_IMPLEMENTED
		= "NotImplemented";
	
	public static final String AWS_ERROR_CODE_NOT_SIGNED_UP
		= "NotSignedUp";
	
	public static final String AWS_ERROR_CODE_NOT_SUCH_BUCKET_POLICY 
		= "NotSuchBucketPolicy";
	
	public static final String AWS_ERROR_CODE_OPERATION_ABORTED 
		= "OperationAborted";
	
	public static final String AWS_ERROR_CODE_PERMANENT_REDIRECT
		= "PermanentRedirect";
	
	public static final String AWS_ERROR_CODE_PRECONDITION_FAILED
		= "PreconditionFailed";
	
	/**
	 * Redirect also occurs inside PermanentRedirect and TemporaryRedirect, so a contains or
	 * endsWith test would match all three; compare whole strings.
	 */
	public static final String AWS_ERROR_CODE_REDIRECT
		= "Redirect";
	
	/**
	 * Each value differs from every other, so mapping a code back to its name is one-to-one. When
	 * adding a code, check the whole list for an existing value, not just the alphabetical
	 * neighbours, because the order is not strict here either.
	 */
	public static final String AWS_ERROR_CODE_RESTORE_ALREADY_IN_PROGRESS
		= "RestoreAlreadyInProgress";

	public static final String AWS_ERROR_CODE_REQUEST_IS_NOT_MULTI_PART_CONTENT
		= "RequestIsNotMultiPartContent";
	
	/**
	 * RequestTimeout and RequestTimeTooSkewed share the prefix RequestTime, another pair that only
	 * a full-string comparison separates.
	 */
	public static final String AWS_ERROR_CODE_REQUEST_TIMEOUT
		= "RequestTimeout";
	
	public static final String AWS_ERROR_CODE_REQUEST_TIME_TOO_SKEWED
		= "RequestTimeTooSkewed";
	
	public static final String AWS_ERROR_CODE_REQUEST_TORRENT_OF_BUCKET_ERROR 
		= "RequestTorrentOfBucketError";
	
	public static final String AWS_ERROR_CODE_SIGNATURE_DOES_NOT_MATCH
		= "SignatureDoesNotMatch";
	
	public static final String AWS_ERROR_CODE_SERVICE_UNAVAILABLE
		= "ServiceUnavailable";
	
	public static final String AWS_ERROR_CODE_SLOW_DOWN
		= "SlowDown";
	
	public static final String AWS_ERROR_CODE_TEMPORARY_REDIRECT
		= "TemporaryRedirect";
	
	public static final String AWS_ERROR_CODE_TOKEN_REFRESH_REQUIRED 
		= "TokenRefreshRequired";
	
	public static final String AWS_ERROR_CODE_TOO_MANY_BUCKETS 
		= "TooManyBuckets";
	
	public static final String AWS_ERROR_CODE_UNEXPECTED_CONTENT 
		= "UnexpectedContent";
	
	public static final String AWS_ERROR_CODE_UNRESOLVABLE_GRANT_BY_EMAIL_ADDRESS
		= "UnresolvableGrantByEmailAddress";
	
	public static final String AWS_ERROR_CODE_USER_KEY_MUST_BE_SPECIFIED 
		= "UserKeyMustBeSpecified";

}

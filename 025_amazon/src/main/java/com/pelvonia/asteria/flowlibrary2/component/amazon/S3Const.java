/*
 * Names of system properties for S3 request signing and the default region, plus the fallback
 * region value.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

public interface S3Const {
	/* Properties */
	String OPTION_ENABLE_V4 = "com.amazonaws.services.s3.enableV4";
	String OPTION_ENFORCE_V4 = "com.amazonaws.services.s3.enforceV4";
	String OPTION_DEFAULT_REGION = "asteria.aws.s3.region";

	String DEFAULT_REGION = "ap-northeast-1";
}

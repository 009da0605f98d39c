/*
 * An unchecked exception that wraps another throwable as its cause.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

public class S3FileSystemException extends RuntimeException {

	public S3FileSystemException(Throwable t) {
		super(t);
	}
}

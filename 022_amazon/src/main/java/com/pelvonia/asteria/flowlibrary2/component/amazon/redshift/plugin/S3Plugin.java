/*
 * Shared string constants for plugin requests: the METHOD values name the remote operation a
 * request is created for, and the PARAM values key the string arguments attached to it. Sender
 * implements this interface to use them unqualified.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

public interface S3Plugin {
	public final String SLASH = "/";
	public final String METHOD_LIST_BUCKETS = "listBuckets";
	public final String METHOD_LIST_OBJECTS = "listObjects";
	public final String METHOD_GET_OBJECT = "getObject";
	public final String METHOD_GET_BUCKET = "getBucket";
	public final String METHOD_CREATE_BUCKET = "createBucket";
	public final String METHOD_DELETE_BUCKET = "deleteBucket";
	public final String METHOD_DELETE_OBJECT = "deleteObject";

	public final String PARAM_NAME = "name";
	public final String PARAM_BUCKET = "bucket";
	public final String PARAM_BUCKET_CREATE_DATE = "bucketCreateDate";
	public final String PARAM_KEY = "key";
}

/*
 * Answers plugin requests against S3 storage: listing, creating and deleting buckets, listing and
 * deleting objects, and reading bucket or object metadata. Each public method wraps its work in an
 * anonymous Communicate built from the inherited access information and hands it to response().
 * The S3 call therefore runs inside process(), and whatever process() returns or throws passes
 * through that one path. List results are DOM documents from getContentsDocument(true), with one
 * Row per item and one data element per column under the document element's first child. Metadata
 * results are key/value documents built with ContentsBuilder.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.Util;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContentsBuilder;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ReceiverBase;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Redshift에 대하여 다른 시스템과의 데이터 교환을 위해 다른 컴포넌트에서 이용될 수 있는 데이터 수신기능<br>
 */
public class Receiver extends ReceiverBase implements S3Plugin
{
	// Meta-Data
	private static final String META_VERSION_ID = "VersionId";
	/**
	 * Keys for the object metadata pairs that getObject writes; META_VERSION_ID above belongs to
	 * the same set.
	 */
	private static final String META_MD5 = "MD5";
	private static final String META_ETAG = "Etag";
	private static final String META_CONTENT_DISPOSITION = "ContentDisposition";
	private static final String META_CACHE_CONTROL = "CacheControl";
	private static final String META_ENCODING = "ContentEncoding";
	private static final String META_LAST_MODIFIED = "LastModified";
	private static final String META_CONTENT_LENGTH = "ContentLength";
	private static final String META_CONTENT_TYPE = "ContentType";

	/**
	 * Keys for the three bucket metadata pairs that getBucket writes.
	 */
	private static final String META_CREATE_DATE = "CreateDate";
	private static final String META_REGION = "Region";
	private static final String META_BUCKET_NAME = "BucketName";

	/**
	 * 생성자 메소드
	 *
	 * @param info Information
	 * @param ctx Context
	 */
	public Receiver(TestContext ctx, AccessInformation info)
	{
		super(ctx, info);
	}

	/**
	 * 버킷 목록을 조회한다.
	 *
	 * @param req PluginRequest
	 * @return PluginResponse
	 * @throws FlowException
	 */
	public PluginResponse listBuckets(PluginRequest req) throws FlowException
	{
		// Each Row holds two columns, the bucket name and its creation date formatted by
		// Util.formatDate; an account with no buckets yields a table with no rows.
		return response(new Communicate(_information)
		{
			@Override
			public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException
			{
				S3Client s3 = getS3Client();

				Document doc = getContentsDocument(true);
				// The cast relies on getContentsDocument(true) placing the table element as the
				// document element's first child; listObjects and createBucket rely on the same
				// layout.
				Element tab = (Element)doc.getDocumentElement().getFirstChild();

				for (Bucket bucket : s3.listBuckets().buckets())
				{
					Element row = doc.createElement("Row");
					tab.appendChild(row);

					row.appendChild(createDataElement(doc, bucket.name()));
					// creationDate() is an Instant, so it is turned into a java.util.Date before
					// being passed to Util.formatDate.
					row.appendChild(createDataElement(doc, Util.formatDate(Date.from(bucket.creationDate()))));
				}
				return new PluginResponse(doc);
			}
		});
	}

	/**
	 * 버킷에 대한 메타 데이터를 조회한다.
	 */
	public PluginResponse getBucket(PluginRequest req) throws FlowException
	{
		// Only the region comes from S3. The bucket name and creation date are echoed back from
		// the request parameters "bucket" and "bucketCreateDate", so the date is never checked
		// against S3.
		return response(new Communicate(_information)
		{
			@Override
			public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException
			{
				String bucketName = req.getParamString("bucket");
				String date = req.getParamString("bucketCreateDate");

				S3Client s3 = getS3Client();

				ContentsBuilder builder = new ContentsBuilder();

				GetBucketLocationResponse locationResponse = s3.getBucketLocation(GetBucketLocationRequest.builder().bucket(bucketName).build());

				builder.setTitle(bucketName);

				builder.addKeyValue(META_BUCKET_NAME, bucketName);
				// The raw location constraint string as S3 sent it.
				builder.addKeyValue(META_REGION, locationResponse.locationConstraintAsString());
				builder.addKeyValue(META_CREATE_DATE, date);

				return new PluginResponse(builder.getDocument());
			}
		});
	}

	/**
	 * 오브젝트 목록을 조회한다.
	 *
	 * @param req PluginRequest
	 * @return PluginResponse
	 * @throws FlowException
	 */
	public PluginResponse listObjects(PluginRequest req) throws FlowException
	{
		return response(new Communicate(_information)
		{
			public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException
			{
				String bucket = req.getParamString("bucket");
				String keyName = req.getParamString("key");

				// The "/" delimiter makes S3 group keys below the next slash into common prefixes,
				// which are reported as folders. It also makes S3 return NextMarker, which the
				// paging loop below depends on.
				ListObjectsRequest.Builder requestBuilder = ListObjectsRequest.builder().bucket(bucket).delimiter("/");
				// An empty key lists the bucket root; otherwise only keys starting with it are
				// listed, e.g. key "a/" lists what lies directly under a/.
				if (!StringUtil.isEmpty(keyName))
					requestBuilder.prefix(keyName);

				Document doc = getContentsDocument(true);
				Element tab = (Element)doc.getDocumentElement().getFirstChild();

				// LIST
				try
				{
					// The builder is reused across pages, and from the second request on it
					// carries the marker of the previous response. The loop stops once a response
					// carries no NextMarker, which happens on the last page.
					String marker = null;
					List<String> dirList = new ArrayList<String>();
					List<String> fileList = new ArrayList<String>();
					do
					{
						if (!StringUtil.isEmpty(marker))
							requestBuilder.marker(marker);

						ListObjectsResponse listing = getS3Client().listObjects(requestBuilder.build());
						marker = listing.nextMarker();

						// Folders and files are gathered over all pages first, so every folder row
						// precedes every file row in the output.
						dirList.addAll(listing.commonPrefixes().stream().map(commonPrefix -> commonPrefix.prefix()).collect(Collectors.toList()));
						for (S3Object s3Object : listing.contents())
						{
							// Skips the placeholder object whose key equals the requested prefix,
							// e.g. the object "a/" when listing "a/". With no key nothing is
							// skipped, since equals(null) is false.
							if (s3Object.key().equals(keyName))
								continue;
							fileList.add(s3Object.key());
						}
					} while (!StringUtil.isEmpty(marker));

					// Example: keys "a/", "a/b.txt" and "a/c/d.txt" listed with key "a/" give the
					// folder row [bucket, "a/c/", false, "a/"] and then the file row [bucket,
					// "a/b.txt", true, "a/"]. The third column is true only for files, and the
					// fourth repeats the requested key.
					for (String dirName : dirList)
					{
						Element row = doc.createElement("Row");
						tab.appendChild(row);

						row.appendChild(createDataElement(doc, bucket));
						row.appendChild(createDataElement(doc, dirName));
						row.appendChild(createDataElement(doc, Boolean.FALSE.toString()));
						row.appendChild(createDataElement(doc, keyName));
					}
					for (String fileName : fileList)
					{
						Element row = doc.createElement("Row");
						tab.appendChild(row);

						row.appendChild(createDataElement(doc, bucket));
						row.appendChild(createDataElement(doc, fileName));
						row.appendChild(createDataElement(doc, Boolean.TRUE.toString()));
						row.appendChild(createDataElement(doc, keyName));
					}
				}
				catch (SdkException e)
				{
					// Prints the trace and rethrows the same exception, so the failure still
					// leaves process() instead of a partly filled document being returned.
					e.printStackTrace();
					throw e;
				}
				return new PluginResponse(doc);
			}
		});
	}

	/**
	 * 버킷을 생성한다.
	 *
	 * @param req PluginRequest
	 * @return PluginResponse
	 * @throws FlowException
	 */
	public PluginResponse createBucket(PluginRequest req) throws FlowException
	{
		// The single Row holds the location string S3 returns for the new bucket.
		return response(new Communicate(_information)
		{
			@Override
			public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException
			{
				// S3 Bucket
				S3Client s3 = getS3Client();
				Document doc = getContentsDocument(true);

				String bucket = req.getParamString("bucket");

				CreateBucketResponse createResponse = s3.createBucket(CreateBucketRequest.builder().bucket(bucket).build());

				// Create Rows
				Element tab = (Element)doc.getDocumentElement().getFirstChild();

				Element row = doc.createElement("Row");
				tab.appendChild(row);
				row.appendChild(createDataElement(doc, createResponse.location()));
				return new PluginResponse(doc);
			}
		});
	}

	/**
	 * 버킷을 삭제한다.
	 *
	 * @param req PluginRequest
	 * @return PluginResponse
	 * @throws FlowException
	 */
	public PluginResponse deleteBucket(PluginRequest req) throws FlowException
	{
		// Returns the empty contents document on success. Any S3 error, for example for a bucket
		// that still holds objects, propagates out of process().
		return response(new Communicate(_information)
		{
			@Override
			public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException
			{
				S3Client s3 = getS3Client();
				Document doc = getContentsDocument(true);

				String bucket = req.getParamString("bucket");

				s3.deleteBucket(DeleteBucketRequest.builder().bucket(bucket).build());
				return new PluginResponse(doc);
			}
		});
	}

	/**
	 * 버킷의 오브젝트를 삭제한다.
	 *
	 * @param req PluginRequest
	 * @return PluginResponse
	 * @throws FlowException
	 */
	public PluginResponse deleteObject(PluginRequest req) throws FlowException
	{
		// Returns the empty contents document; S3 does not fail a delete of a missing key, so
		// success does not prove the key existed.
		return response(new Communicate(_information)
		{
			public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException
			{
				S3Client s3 = getS3Client();
				Document doc = getContentsDocument(true);

				String bucket = req.getParamString("bucket");
				String keyName = req.getParamString("key");

				s3.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(keyName).build());
				return new PluginResponse(doc);
			}
		});
	}

	/**
	 * 버킷의 오브젝트에 대한 메타 데이터를 조회한다.
	 *
	 * @param req PluginRequest
	 * @return PluginResponse
	 * @throws FlowException
	 */
	public PluginResponse getObject(PluginRequest req) throws FlowException
	{
		// Metadata comes from the response of getObjectAsBytes, which also reads the full object
		// body into memory; the body itself is not used here.
		return response(new Communicate(_information)
		{
			public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException
			{
				String bucket = req.getParamString("bucket");
				String objectKey = req.getParamString("key");

				S3Client s3 = getS3Client();

				ResponseBytes<GetObjectResponse> objectResponse = s3.getObjectAsBytes(GetObjectRequest.builder().bucket(bucket).key(objectKey).build());
				GetObjectResponse meta = objectResponse.response();

				ContentsBuilder builder = new ContentsBuilder();

				// The title has the form "<key> @<bucket>", e.g. "a/b.txt @logs".
				builder.setTitle(objectKey + " @" + bucket);

				builder.addKeyValue(META_CONTENT_TYPE, meta.contentType());
				builder.addKeyValue(META_CONTENT_LENGTH, Long.toString(meta.contentLength()));
				builder.addKeyValue(META_LAST_MODIFIED, Util.formatDate(Date.from(meta.lastModified())));

				String contentEncoding = meta.contentEncoding();
				builder.addKeyValue(META_ENCODING, contentEncoding);

				builder.addKeyValue(META_CACHE_CONTROL, meta.cacheControl());
				builder.addKeyValue(META_CONTENT_DISPOSITION, meta.contentDisposition());
				builder.addKeyValue(META_ETAG, meta.eTag());
				// MD5 is always written as an empty value; only the ETag from S3 is reported.
				builder.addKeyValue(META_MD5, "");
				builder.addKeyValue(META_VERSION_ID, meta.versionId());

				// User defined metadata
				Map<String, String> userMeta = meta.metadata();
				// User-defined metadata follows the fixed keys, one pair per entry, under its own
				// key name.
				for (Map.Entry<String, String> entry : userMeta.entrySet())
				{
					builder.addKeyValue(entry.getKey(), entry.getValue());
				}

				return new PluginResponse(builder.getDocument());
			}
		});
	}
}

/*
 * Performs S3 operations for the plugin's browser and returns the results as XML documents wrapped
 * in PluginResponse. Each public method passes an anonymous Communicate, built from _information,
 * to the base class's response method, and its process() gets an S3Client through getS3Client.
 * Listing methods add Row elements, one data element per column, under the first child of the root
 * element of getContentsDocument(true). Detail methods instead build a key/value document with
 * ContentsBuilder. Parameters "bucket", "key" and "bucketCreateDate" are read from the
 * PluginRequest, and the delete operations return a contents document with no rows.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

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
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Amazon S3 Plug-in Receiver
 *   Flow의 Input part에 S3 관련 Operation을 처리하고 요청에 따라서 관련 정보 반환
 */
public class Receiver extends ReceiverBase implements S3Plugin {

	/**
	 * Key names for object metadata in the key/value document built by getObject.
	 */
	private final static String	META_VERSION_ID				= "VersionId";
	private final static String	META_MD5						= "MD5";
	private final static String	META_ETAG						= "Etag";
	private final static String	META_CONTENT_DISPOSITION	= "ContentDisposition";
	private final static String	META_CACHE_CONTROL			= "CacheControl";
	private final static String	META_ENCODING					= "ContentEncoding";
	private final static String	META_LAST_MODIFIED			= "LastModified";
	private final static String	META_CONTENT_LENGTH		= "ContentLength";
	private final static String	META_CONTENT_TYPE			= "ContentType";

	/**
	 * Key names for bucket details in the key/value document built by getBucket.
	 */
	private final static String	META_CREATE_DATE			= "CreateDate";
	private final static String	META_REGION					= "Region";
	private final static String	META_BUCKET_NAME			= "BucketName";

	public Receiver(TestContext ctx, AccessInformation info) {
		super(ctx, info);
	}

	public PluginResponse listBuckets(final PluginRequest req) throws FlowException {
		return response(new Communicate(_information) {
			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {

				S3Client s3 = getS3Client();

				Document doc = getContentsDocument(true);
				// Rows are appended to the first child of the document's root element, not to the
				// root itself.
				Element tab = (Element) doc.getDocumentElement().getFirstChild();
				Element row = null;
				// Each bucket becomes a two-column row: its name, then its creation date formatted
				// by Util.formatDate.
				ListBucketsResponse res = s3.listBuckets();

				for (software.amazon.awssdk.services.s3.model.Bucket bucket : res.buckets()) {
					row = doc.createElement("Row");
					tab.appendChild(row);
					row.appendChild(createDataElement(doc, bucket.name()));
					row.appendChild(createDataElement(doc, Util.formatDate(Date.from(bucket.creationDate()))));				
				}

				return new PluginResponse(doc);
			}
		});
	}

	public PluginResponse getBucket(final PluginRequest req) throws FlowException {
		return response(new Communicate(_information) {
			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {

				String bucketName = req.getParamString("bucket");
				// The creation date is not fetched from S3; it is echoed from the request
				// parameter unchanged.
				String date = req.getParamString("bucketCreateDate");
				S3Client s3 = getS3Client();
				ContentsBuilder builder = new ContentsBuilder();

				GetBucketLocationResponse rs = s3.getBucketLocation(GetBucketLocationRequest.builder().
						bucket(bucketName).build());

				builder.setTitle(bucketName);
				builder.addKeyValue(META_BUCKET_NAME, bucketName);
				// The raw location constraint string as S3 sent it.
				builder.addKeyValue(META_REGION, rs.locationConstraintAsString());
				builder.addKeyValue(META_CREATE_DATE, date);

				return new PluginResponse(builder.getDocument());
			}
		});
	}

	public PluginResponse listObjects(final PluginRequest req) throws FlowException {
		return response(new Communicate(_information) {
			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {
				String bucket = req.getParamString("bucket");
				String keyName = req.getParamString("key");
				// The "/" delimiter makes S3 group keys below the next slash into common prefixes,
				// so one folder level is listed: with prefix "a/", key "a/b/c" comes back as
				// prefix "a/b/" and key "a/x" as an object.
				ListObjectsRequest.Builder requestBuilder = ListObjectsRequest.builder().bucket(bucket).delimiter("/");

				// With no key the listing starts at the bucket root.
				if (!StringUtil.isEmpty(keyName)) {
					requestBuilder.prefix(keyName);
				}

				Document doc = getContentsDocument(true);
				Element tab = (Element) doc.getDocumentElement().getFirstChild();
				Element row = null;

				try {
					// Pagination state: each response's nextMarker is fed into the next request,
					// and the loop ends once it is null or empty.
					String marker = null;
					List<String> dirList = new ArrayList<String>();
					List<String> fileList = new ArrayList<String>();

					do {

						if (!StringUtil.isEmpty(marker)) {
							requestBuilder.marker(marker);
						}
						
						ListObjectsResponse listing = getS3Client().listObjects(requestBuilder.build());
						marker = listing.nextMarker();

						dirList.addAll(listing.commonPrefixes().stream().map(s -> s.prefix()).
								collect(Collectors.toList()));

						for (S3Object sum : listing.contents()) {

							// Skips the object whose key equals the prefix itself, such as "a/"
							// when listing "a/", so a folder does not appear inside itself.
							if (sum.key().equals(keyName)) {
								continue;
							}

							fileList.add(sum.key());
						}


					} while (!StringUtil.isEmpty(marker));

					// All folder rows come before all file rows; each row has four columns:
					// bucket, name, "false" or "true" for whether it is a file, and the requested
					// prefix as parent path.
					for (String dirName : dirList) {
						row = doc.createElement("Row");
						tab.appendChild(row);
						row.appendChild(createDataElement(doc, bucket));  // bucket name
						row.appendChild(createDataElement(doc, dirName)); // folder name
						row.appendChild(createDataElement(doc, Boolean.FALSE.toString())); // is not file
						row.appendChild(createDataElement(doc, keyName)); // parent path
					}

					for (String fileName : fileList) {
						row = doc.createElement("Row");
						tab.appendChild(row);
						row.appendChild(createDataElement(doc, bucket));  // bucket name
						row.appendChild(createDataElement(doc, fileName)); // file name
						row.appendChild(createDataElement(doc, Boolean.TRUE.toString())); // is file
						row.appendChild(createDataElement(doc, keyName)); // parent path
					}

				} catch (SdkException e) {
					e.printStackTrace();
					throw e;
				}

				return new PluginResponse(doc);
			}
		});
	}

	public PluginResponse createBucket(final PluginRequest req) throws FlowException {
		return response(new Communicate(_information) {
			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {

				S3Client s3 = getS3Client();
				Document doc = getContentsDocument(true);
				Element row = null;
				String bucket = req.getParamString("bucket");
				// The result is a single one-column row holding the location string from the
				// create response.
				CreateBucketResponse b = 
						s3.createBucket(CreateBucketRequest.builder().bucket(bucket).build());

				Element tab = (Element) doc.getDocumentElement().getFirstChild();
				row = doc.createElement("Row");
				tab.appendChild(row);
				row.appendChild(createDataElement(doc, b.location()));

				return new PluginResponse(doc);
			}
		});
	}

	public PluginResponse deleteBucket(final PluginRequest req) throws FlowException {
		return response(new Communicate(_information) {
			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {

				S3Client s3 = getS3Client();
				Document doc = getContentsDocument(true);
				String bucket = req.getParamString("bucket");
				// No rows are added; success is the returned empty document and failure arrives as
				// an exception.
				s3.deleteBucket(DeleteBucketRequest.builder().bucket(bucket).build());

				return new PluginResponse(doc);
			}
		});
	}

	public PluginResponse deleteObject(final PluginRequest req) throws FlowException {
		return response(new Communicate(_information) {
			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {

				S3Client s3 = getS3Client();
				Document doc = getContentsDocument(true);
				String bucket = req.getParamString("bucket");
				String keyName = req.getParamString("key");
				s3.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(keyName).build());
				
				return new PluginResponse(doc);
			}
		});
	}

	public PluginResponse getObject(final PluginRequest req) throws FlowException {
		return response(new Communicate(_information) {

			// Size limit in bytes: bodies shorter than 5,000,000 bytes are embedded in the
			// response document.
			private final long SHOW_CONTENT_LIMITATION = 5000000;

			@Override
			public PluginResponse process()
					throws IOException, ConnectionException,
					SdkException, AwsServiceException {

				String bucket = req.getParamString("bucket");
				String objectKey = req.getParamString("key");
				S3Client s3 = getS3Client();
				// getObjectAsBytes reads the whole body into memory before the size check below.
				ResponseBytes<GetObjectResponse> object =
						s3.getObjectAsBytes(GetObjectRequest.builder().bucket(bucket).key(objectKey).build());

				GetObjectResponse meta = object.response();
				ContentsBuilder builder = new ContentsBuilder();

				builder.setTitle(objectKey + " @" + bucket);

				builder.addKeyValue(META_CONTENT_TYPE, meta.contentType());
				builder.addKeyValue(META_CONTENT_LENGTH, Long.toString(meta.contentLength()));
				builder.addKeyValue(META_LAST_MODIFIED, Util.formatDate(Date.from(meta.lastModified())));

				String contentEncoding = meta.contentEncoding();

				builder.addKeyValue(META_ENCODING, contentEncoding);
				builder.addKeyValue(META_CACHE_CONTROL, meta.cacheControl());
				builder.addKeyValue(META_CONTENT_DISPOSITION, meta.contentDisposition());
				builder.addKeyValue(META_ETAG, meta.eTag());
				// MD5 is always written with an empty value.
				builder.addKeyValue(META_MD5, "");
				builder.addKeyValue(META_VERSION_ID, meta.versionId());

				Map<String, String> userMeta = meta.metadata();

				// User metadata entries are added after the fixed keys, each under its own name.
				for (Entry<String, String> ent : userMeta.entrySet()) {
					builder.addKeyValue(ent.getKey(), ent.getValue());
				}

				// A 4,999,999-byte object is embedded and a 5,000,000-byte one is not; Base64
				// turns binary data into ASCII text, about 4/3 of the original size, so decoding
				// it as UTF-8 loses nothing.
				if (meta.contentLength() < SHOW_CONTENT_LIMITATION) {
					builder.setData(new String(Base64.getEncoder().encode(object.asByteArray()), "utf-8"),
							meta.contentType(), contentEncoding);
				}

				return new PluginResponse(builder.getDocument());
			}
		});
	}
}

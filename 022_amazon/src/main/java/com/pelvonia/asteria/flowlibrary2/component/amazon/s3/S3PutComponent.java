/*
 * Uploads the last stream from the input connector to an S3 object. Big-data streams go up as a
 * multipart upload in 5 MiB parts, and other streams go up in a single PutObject call. Before
 * uploading, it can refuse to overwrite an existing key, and it derives a content type from the
 * stream type when the property is empty. When RollbackDelete is on, execute registers the
 * component as a transaction and each finished upload records its bucket and key. Rollback then
 * deletes the recorded objects, commit only forgets them, and init must run first so that the list
 * exists.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.DeleteEntry;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;
import software.amazon.awssdk.utils.Md5Utils;

/**
 * Implementing Transaction lets the flow engine call commit or rollback after execute has
 * registered the component through context.addTransaction. The undo state is the per-instance
 * _deleteList.
 */
public class S3PutComponent extends S3Component implements Transaction {
	private static final String COMPONENT_NAME = "AWS_S3(Put)";
	/**
	 * Message code for a refused overwrite; execute passes the same value as the literal "2".
	 */
	private static final String CODE_ALREADY_EXISTS = "2";
	private static final String PROP_ALLOW_OVERWRITE_NAME = "AllowOverwrite";
	private static final String PROP_WITH_CONTENT_MD5 = "WithContentMD5";
	private static final String PROP_CONTENT_TYPE = "ContentType";
	private StringProperty _bucketName;
	private StringProperty _objectName;
	private BooleanProperty _allowOverwrite;
	private StringProperty _contentType;
	private BooleanProperty _rollbackDelete;
	private ExceptionProperty _alreadyExists;
	private BooleanProperty _serverSideEncryption;
	private BooleanProperty _withContentMD5;
	/**
	 * Created only in init when RollbackDelete is true, and null otherwise. For that reason
	 * commit, rollback and both upload paths check isRollbackDelete before touching it.
	 */
	private ArrayList<DeleteEntry> _deleteList = null;
	/**
	 * Size of each multipart part: 5 * 1024 * 1024 = 5,242,880 bytes, which is the smallest size
	 * S3 accepts for any part except the last.
	 */
	private static int AWS_MIN_PART_SIZE = 5 * 1024 * 1024;

	public S3PutComponent() {
		_bucketName = new StringProperty("BucketName", true, true);
		_objectName = new StringProperty("ObjectName", true, true);
		_allowOverwrite = new BooleanProperty("AllowOverwrite", true, false,
				true);
		_contentType = new StringProperty("ContentType", false, true);
		_rollbackDelete = new BooleanProperty("RollbackDelete", false, false,
				false);
		_alreadyExists = new ExceptionProperty("AlreadyExistException", 5);
		_serverSideEncryption = new BooleanProperty("Encryption", true, false,
				true);
		_withContentMD5 = new BooleanProperty("WithContentMD5", true, false,
				false);

		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);

		registerComponentProperties(_rollbackDelete,
				_alreadyExists, _serverSideEncryption, _withContentMD5);
		registerComponentProperties(_bucketName, _objectName,
				_allowOverwrite, _contentType);
	}

	public String getComponentName() {
		return "AWS_S3(Put)";
	}

	public void init(ExecuteContext context) throws FlowException {
		super.init(context);
		// The list exists only while the flag is set, and term sets it back to null.
		if (isRollbackDelete()) {
			_deleteList = new ArrayList();
		}
	}

	public void term(ExecuteContext context) {
		super.term(context);
		_deleteList = null;
	}

	/**
	 * Commit keeps the uploaded objects and just empties the list, so a later rollback finds
	 * nothing to delete.
	 */
	public void commit(ExecuteContext context) throws FlowException {
		if (isRollbackDelete()) {
			_deleteList.clear();
			return;
		}
	}

	/**
	 * Deletes every object uploaded since the last commit or rollback. The finally clears the list
	 * even when a delete throws, so entries after the failing one are dropped, not retried.
	 */
	public void rollback(ExecuteContext context) throws FlowException {
		if (!isRollbackDelete()) {
			return;
		}
		try {
			deleteProcess(context);
		} finally {
			_deleteList.clear();
		}
	}

	private boolean isRollbackDelete() {
		return _rollbackDelete.booleanValue();
	}

	private void addDeleteEntry(DeleteEntry ent) {
		_deleteList.add(ent);
	}

	/**
	 * Deletes in upload order, and the first failing delete throws, which skips the remaining
	 * entries.
	 */
	private void deleteProcess(ExecuteContext context) throws FlowException {
		for (DeleteEntry de : _deleteList) {
			deleteObject(context, de.getOwnerName(), de.getName());
		}
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// Registration happens on each execute call and before any upload or existence check.
		if (isRollbackDelete()) {
			context.addTransaction(this);
		}
		boolean overWrite = _allowOverwrite.booleanValue();
		String bucketName = _bucketName.strValue();
		String objectName = _objectName.strValue();
		String contentType = _contentType.strValue();
		try {
			StreamDataObject[] streamArray = getInputConnector()
					.getStreamArray();
			int len = streamArray.length;
			// With no input stream nothing is uploaded, but the stream is still passed on and true
			// is returned.
			if (len > 0) {
				// Only the last stream is uploaded; with three streams, index 2 is used.
				StreamDataObject stream = streamArray[(len - 1)];
				// With overwrite disabled, an existing key throws the AlreadyExist exception, and
				// its message names the bucket and object; nothing is uploaded.
				if (!overWrite) {
					if (existsObject(context, bucketName, objectName)) {
						throw new ComponentExceptionByMessageCode(this,
								"2", "Bucket:" + bucketName + ", Object:"
										+ objectName,
								5);
					}
				}
				// A null or empty ContentType property falls back to a type derived from the
				// stream.
				if (contentType == null || contentType.length() == 0) {
					contentType = getStreamContentType(stream);
				}
				// Big-data streams are read through an InputStream in parts, while other streams
				// are loaded whole through byteValue.
				if (stream.canProcessBigData()) {
					multipartUploadObject(context, bucketName, objectName,
							contentType, stream);
				} else {
					putObject(context, bucketName, objectName, contentType,
							stream);
				}
			}
		} catch (StreamException e) {
			throw createComponentExceptionByStreamException(e);
		}
		passStream();
		return true;
	}

	/**
	 * Lists keys that start with objectName and reports true only on an exact key match. For
	 * example, with "a.txt" requested, a bucket holding only "a.txt.bak" gives false.
	 */
	private boolean existsObject(ExecuteContext context, String bucketName,
			String objectName) throws FlowException {
		S3Client client = getS3Client(context);
		try {
			ListObjectsRequest request = ListObjectsRequest.builder()
					.bucket(bucketName).prefix(objectName).build();

			ListObjectsResponse objects = client.listObjects(request);
			List<S3Object> objs = objects.contents();
			return objs.stream().anyMatch(o -> objectName.equals(o.key()));
		} catch (AwsServiceException e) {
			// Service errors are logged with their AWS error code when debug output is on, then
			// converted with their message; other SDK errors are converted separately.
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , "
						+ e.getMessage(), e);
			}
			throw createComponentExceptionByAwsServiceException(e, 1,
					e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	private void multipartUploadObject(ExecuteContext context,
			String bucketName, String objectName, String contentType,
			StreamDataObject stream) throws FlowException {
		S3Client client = getS3Client(context);
		try {
			CreateMultipartUploadRequest.Builder createBuilder = CreateMultipartUploadRequest
					.builder().bucket(bucketName).key(objectName)
					.contentType(contentType);
			if (_serverSideEncryption.booleanValue()) {
				createBuilder.serverSideEncryption(ServerSideEncryption.AES256);
			}

			CreateMultipartUploadRequest createMultipartUploadRequest = createBuilder.build();

			// The upload id ties every part and the final complete request to the same pending
			// upload.
			String uploadId = client.createMultipartUpload(
					createMultipartUploadRequest).uploadId();

			int partNr = 1;
			// One buffer is reused for all parts; each part is sent before the next readPart
			// overwrites it.
			byte[] buffer = new byte[AWS_MIN_PART_SIZE];
			List<CompletedPart> completedParts = new ArrayList();

			try (InputStream is = stream.getDataInputStream();) {
				// readPart fills the buffer fully except at end of stream, so every part but the
				// last is 5,242,880 bytes. For example, 12,582,912 bytes of data give parts of
				// 5,242,880, 5,242,880 and 2,097,152 bytes. An empty stream runs the loop zero
				// times, and the complete request then carries no parts.
				for (int read = readPart(is, buffer); read > -1; read = readPart(
						is, buffer)) {

					ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, read);

					UploadPartRequest.Builder requestBuilder = UploadPartRequest
							.builder().bucket(bucketName).key(objectName)
							.uploadId(uploadId).partNumber(partNr);
					if (_withContentMD5.booleanValue()) {
						byte[] tmp;
						// the digest is taken over the whole backing array, so a short part needs its own copy
						if (AWS_MIN_PART_SIZE > read) {
							tmp = new byte[read];
							System.arraycopy(buffer, 0, tmp, 0, read);
							bytes = ByteBuffer.wrap(tmp, 0, read);
						}
						// The digest covers bytes.array(), the whole backing array. For a full
						// part that array is exactly the buffer, and for a short part it is the
						// trimmed copy.
						requestBuilder = requestBuilder.contentMD5(Md5Utils
								.md5AsBase64(bytes.array()));
					}
					UploadPartResponse response = client.uploadPart(
							requestBuilder.build(), RequestBody.fromByteBuffer(bytes));

					String etag = response.eTag();

					// Part numbers start at 1 and rise by one per part; the ETag returned for each
					// part must be sent back in the complete request.
					completedParts.add(CompletedPart.builder()
							.partNumber(partNr).eTag(etag).build());

					partNr++;
				}

				CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload
						.builder().parts(completedParts).build();

				CompleteMultipartUploadRequest completeMultipartUploadRequest = CompleteMultipartUploadRequest
						.builder().bucket(bucketName).key(objectName)
						.uploadId(uploadId)
						.multipartUpload(completedMultipartUpload).build();

				// The object is written only once completion succeeds, so the rollback entry is
				// recorded after this call and not before.
				client.completeMultipartUpload(completeMultipartUploadRequest);
				if (isRollbackDelete()) {
					addDeleteEntry(new DeleteEntry(bucketName, objectName));
				}
			}

		} catch (AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , "
						+ e.getMessage(), e);
			}
			throw createComponentExceptionByAwsServiceException(e, 1,
					e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		} catch (IOException e) {
			throw createComponentExceptionByStreamException(new StreamException(
					e));
		}
	}

	/**
	 * Holds the whole stream in memory, and the content length and MD5 both come from that one
	 * byte array.
	 */
	private void putObject(ExecuteContext context, String bucketName,
			String objectName, String contentType, StreamDataObject stream)
			throws FlowException {
		S3Client client = getS3Client(context);
		try {
			byte[] data = stream.byteValue();

			PutObjectRequest.Builder builder = PutObjectRequest.builder()
					.bucket(bucketName).key(objectName)
					.contentType(contentType)
					.contentLength(Long.valueOf(data.length));
			if (_serverSideEncryption.booleanValue()) {
				builder.serverSideEncryption(ServerSideEncryption.AES256);
			}

			if (_withContentMD5.booleanValue()) {
				builder.contentMD5(Md5Utils.md5AsBase64(data));
			}
			client.putObject(builder.build(),
					RequestBody.fromBytes(data));
			// Recorded only after putObject returns, so a failed put leaves nothing for rollback
			// to delete.
			if (isRollbackDelete()) {
				addDeleteEntry(new DeleteEntry(bucketName, objectName));
			}
		} catch (AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , "
						+ e.getMessage(), e);
			}
			throw createComponentExceptionByAwsServiceException(e, 1,
					e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	/**
	 * InputStream.read may return fewer bytes than asked, so this loops until the buffer is full
	 * or the stream ends. For example, with 3 bytes left it returns 3, and the next call returns
	 * -1 because nothing was read.
	 */
	private static int readPart(InputStream is, byte[] buffer)
			throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = is.read(buffer, total, buffer.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total > 0 ? total : -1;
	}

	/**
	 * Used only by rollback; a failure is converted like the upload errors and propagates out of
	 * deleteProcess.
	 */
	private void deleteObject(ExecuteContext context, String bucketName,
			String objectName) throws FlowException {
		S3Client client = getS3Client(context);
		try {
			DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest
					.builder().bucket(bucketName).key(objectName).build();

			client.deleteObject(deleteObjectRequest);

		} catch (AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , "
						+ e.getMessage(), e);
			}
			throw createComponentExceptionByAwsServiceException(e, 1,
					e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	/**
	 * Only StreamDataText streams supply an encoding, so other stream types get no charset unless
	 * their case adds one. Types 8 and 16 always get UTF-8 whatever the stream's encoding, and any
	 * type without a case gets application/octet-stream with no charset.
	 */
	private String getStreamContentType(StreamDataObject stream) {
		String encoding = null;
		if ((stream instanceof StreamDataText)) {
			encoding = ((StreamDataText) stream).getEncoding();
		}
		switch (stream.getType()) {
		case 256:
			return getContentTypeWithCharset("application/xml", encoding);
		case 2:
		case 32:
			return getContentTypeWithCharset("text/plain", encoding);
		case 4:
			return getContentTypeWithCharset("text/html", encoding);
		case 8:
		case 16:
			return getContentTypeWithCharset("application/xml",
					StandardCharsets.UTF_8.name());
		case 512:
			return getContentTypeWithCharset("application/json", encoding);
		}
		return "application/octet-stream";
	}

	/**
	 * Returns "201" for every AWS error code; the argument is not used.
	 */
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		return "201";
	}

	/**
	 * When StringUtil.isEmpty holds for the encoding, the bare type is returned; otherwise
	 * ("text/plain", "UTF-8") becomes "text/plain; charset=UTF-8".
	 */
	private String getContentTypeWithCharset(String contentType, String encoding) {
		return StringUtil.isEmpty(encoding) ? contentType : String.format(
				"%s; charset=%s", new Object[] { contentType, encoding });
	}
}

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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

/**
 * Amazon S3 service component.
 */
public class S3PutComponent extends S3Component implements Transaction {

	private static final String COMPONENT_NAME = "AWS_S3(Put)";

	
	private static final String CODE_ALREADY_EXISTS = "2";

	
	private static final String PROP_ALLOW_OVERWRITE_NAME = "AllowOverwrite";
	
	private static final String PROP_CONTENT_TYPE = "ContentType";

	// basic
	private StringProperty _bucketName = new StringProperty("BucketName", true, true);

	private StringProperty _objectName = new StringProperty("ObjectName", true, true);

	private BooleanProperty _allowOverwrite = new BooleanProperty(PROP_ALLOW_OVERWRITE_NAME, true, false, true);
	
	private StringProperty _contentType = new StringProperty(PROP_CONTENT_TYPE, false, true);

	// advanced
	private BooleanProperty _rollbackDelete = new BooleanProperty("RollbackDelete", false, false, false);
	
	private ExceptionProperty _alreadyExists = new ExceptionProperty("AlreadyExistException", 5);
	
	private BooleanProperty _serverSideEncryption = new BooleanProperty("Encryption", true, false, true);

	private ArrayList<DeleteEntry> _deleteList = null;

	/**
	 * Instantiates a new S3 put component.
	 */
	public S3PutComponent() {
		// Accept any type of streams.
		getInputConnector().setAcceptType(1023);
		// Exactly one input link is accepted.
		getInputConnector().setAcceptLinkCount(1);
		// Output any type of streams.
		getOutputConnector().setAcceptType(1023);

		// register properties
		registerComponentProperties(_rollbackDelete, _alreadyExists, _serverSideEncryption); // advanced
		registerComponentProperties(_bucketName, _objectName, _allowOverwrite,_contentType); // basic
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);

		if (isRollbackDelete()) {
			_deleteList = new ArrayList<DeleteEntry>();
		}
	}

	@Override
	public void term(ExecuteContext context) {
		super.term(context);
		// Drops the list after termination. init recreates it when RollbackDelete is set.
		_deleteList = null;
	}

	public void commit(ExecuteContext context) throws FlowException {
		if (isRollbackDelete()) {
			// Commit keeps the uploaded objects and only forgets the queued entries.
			_deleteList.clear();
		}
	}

	public void rollback(ExecuteContext context) throws FlowException {

		if (!isRollbackDelete()) {
			return;
		}
		try {
			deleteProcess(context);
		} finally {
			// Cleared even when a delete fails, so a later rollback does not repeat the same
			// entries.
			_deleteList.clear();
		}
	}

	/**
	 * Rollback 시 삭제를 수행하도록 할 것인지 여부<br>
	 * true : rollback 실행시 rollback 구간에서 처리되는 object를 삭제한다. false : rollback 실행시
	 * rollback 구간에서 처리되는 object를 삭제하지 않는다.
	 * 
	 * @return Rollback시에대한 S3 Object 삭제 처리 여부
	 */
	private boolean isRollbackDelete() {
		return _rollbackDelete.booleanValue();
	}

	/**
	 * 삭제 등록할 Bucket과 Object Name을 Entry 목록으로 추가
	 * 
	 * @param entry
	 *            삭제 object entry
	 */
	private void addDeleteEntry(DeleteEntry entry) {
		_deleteList.add(entry);
	}

	/**
	 * 삭제 예약리스트 목록의 Bucket과 Object Name에 관한 S3 Object 삭제 처리를 수행함.
	 * 
	 * @param context
	 *            the context
	 * @throws FlowException
	 *             the component exception
	 */
	private void deleteProcess(ExecuteContext context) throws FlowException {
		// Stops at the first failed delete. Remaining keys are left in S3.
		for (DeleteEntry entry : _deleteList) {
			deleteObject(context, entry.getOwnerName(), entry.getName());
		}
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		if (isRollbackDelete()) {
			context.addTransaction(this);
		}

		boolean overWrite = _allowOverwrite.booleanValue();
		String bucketName = _bucketName.strValue();
		String objectName = _objectName.strValue();
		String contentType = _contentType.strValue();
		
		try {
			StreamDataObject[] streamArray = getInputConnector().getStreamArray();
			int len = streamArray.length;
			// With no input stream nothing is uploaded, but the input is still passed on.
			if (len > 0) {
				// If several streams are present, only the last one is uploaded.
				StreamDataObject stream = streamArray[len - 1];

				// overwrite false일 경우만 기존 잔존 데이터에 대한 체크함. 잔존 데이터 존재 시 예외처리함.
				if (overWrite == false) {
					if (existsObject(context, bucketName, objectName)) {
						throw new ComponentExceptionByMessageCode(this, CODE_ALREADY_EXISTS, "Bucket:" + bucketName
								+ ", Object:" + objectName, 5);
					}
				}
				// An empty ContentType property falls back to a value derived from the stream
				// type.
				if (contentType == null || contentType.length() == 0) {
					contentType = getStreamContentType(stream);
				}
				putObject(context, bucketName, objectName, contentType, stream);
			}
		} catch (StreamException e) {
			throw createComponentExceptionByStreamException(e);
		}
		// The input stream is passed on as the output whether or not anything was uploaded.
		passStream();
		return true;
	}

	/**
	 * 지정된 Bucket에 Object가 존재하는지 확인함.
	 * 
	 * @param context
	 *            the context
	 * @param bucketName
	 *            the bucket name
	 * @param objectName
	 *            the object name
	 * @return true if already exists the object, otherwise false
	 * @throws FlowException
	 *             the component exception
	 */
	private boolean existsObject(ExecuteContext context, String bucketName, String objectName) throws FlowException {
		S3Client client = getS3Client(context);

		try {
			ListObjectsRequest listRequest = ListObjectsRequest.builder().bucket(bucketName).prefix(objectName)
					.build();
			ListObjectsResponse objects = client.listObjects(listRequest);
			List<S3Object> objs = objects.contents();
			return objs.stream().anyMatch(o -> objectName.equals(o.key()));
		} catch (final AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
			}
			
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	/**
	 * 입력 stream data를 binary로 변환하여 지정한 Bucket에 Object(File)를 기록한다.
	 * 
	 * @param context
	 *            the context
	 * @param bucketName
	 *            the bucket name
	 * @param objectName
	 *            the object name
	 * @param contentType
	 *            the content type
	 * @param stream
	 *            the stream of conversion to binary
	 * @throws FlowException
	 *             the component exception
	 */
	private void putObject(ExecuteContext context, String bucketName, String objectName, String contentType,
			StreamDataObject stream) throws FlowException {
		S3Client client = getS3Client(context);

		try {
			// Set binary to S3 object.
			byte[] data = stream.byteValue();
			Map<String, String> metadata = new HashMap<String, String>();
			metadata.put("Content-Length",String.valueOf(data.length));
			PutObjectRequest.Builder request = PutObjectRequest.builder().bucket(bucketName).key(objectName)
					.contentType(contentType).metadata(metadata);
			if(_serverSideEncryption.booleanValue()) {
				request.serverSideEncryption(ServerSideEncryption.AES256);
			}

			client.putObject(request.build(),
					RequestBody.fromBytes(data));

			// An entry is recorded only after the put succeeds, so rollback deletes only keys this
			// component wrote.
			if (isRollbackDelete()) {
				addDeleteEntry(new DeleteEntry(bucketName, objectName));
			}
		} catch (final AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
			}
			
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");			
		}
	}

	/**
	 * S3 Object 삭제 처리<br>
	 * Rollback 실행 종료 시 처리되었던 Object를 삭제한다.
	 * 
	 * @param context
	 *            the context
	 * @param bucketName
	 *            the bucket name
	 * @param objectName
	 *            the object name
	 * @throws FlowException
	 *             the component exception
	 */
	private void deleteObject(ExecuteContext context, String bucketName, String objectName) throws FlowException 
	{
		S3Client client = getS3Client(context);
		try {
			client.deleteObject(DeleteObjectRequest.builder().bucket(bucketName).key(objectName).build());
		} catch (final AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
			}

			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}
	
	private String getStreamContentType(StreamDataObject stream) {
		String encoding = null;
		if (stream instanceof StreamDataText) {
			encoding = ((StreamDataText)stream).getEncoding();
		}
		// Charset is taken only from StreamDataText streams. For example, type 2 with encoding
		// UTF-8 gives "text/plain; charset=UTF-8". Types 8 and 16 always use UTF-8.
		switch (stream.getType()) {
		case 2:
		case 32:
			return getContentTypeWithCharset("text/plain", encoding);
		case 4:
			return getContentTypeWithCharset("text/html", encoding);
		case 8:
		case 16:
			return getContentTypeWithCharset("application/xml", StandardCharsets.UTF_8.name());
		case 256:
			return getContentTypeWithCharset("application/xml", encoding);
		case 512:
			return getContentTypeWithCharset("application/json", encoding);
		// Any unlisted type is sent as binary with no charset.
		default:
			return "application/octet-stream";
		}
	}
	
	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// Every AWS error code maps to the component code "201".
		return "201";
	}
	
	private String getContentTypeWithCharset(String contentType, String encoding) {
		// A null or empty encoding yields the bare content type.
		return StringUtil.isEmpty(encoding) ? contentType : String.format("%s; charset=%s", contentType, encoding);
	}
}

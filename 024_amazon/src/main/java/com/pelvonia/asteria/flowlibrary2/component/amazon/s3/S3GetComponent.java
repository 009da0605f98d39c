package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.DeleteEntry;
import com.pelvonia.asteria.flowlibrary2.component.amazon.LoopList;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Get Object Component<br>
 * 
 * <li>Component 설정값중에 ObjectName의 값이 정규표현식(regular expression) 패턴이면, 매칭되는 object
 * 들을 모두 가져오도록 세팅할 수 있다.</li>
 * 
 * <li>Prefix 값을 설정하면 해당 값과 일치하는 prefix로 시작하는 객체명들을 가져온다.</li> 
 * <li>일반적으로 directory와 같은 서브-폴더의 목록을 가져는 오는데 사용됨.</li>
 * 예)
 * 		bucket에 test_dir/MultiTest01.txt, test_dir/MultiTest02.txt, test_dir/sample_01.txt와 같은 파일이 있다고 가정할 경우
 *			prefix의 값이 test_dir/    => test_dir/로 시작하는 파일목록을 가져옴 즉 test_dir라는 폴더에 속한 객체목록을 가져옴. 결과는 위에서 언급한 모든 파일이 가져옴.
 *			prefix의 값이 test_dir/MultiTest 		=>test_dir/MultiTest로 시작하는 파일목록을 가져옴 즉 test_dir라는 폴더에 속한 파일 중 파일명이 MultiTest로 시작하는 파일만 가져옴.
 * 
 */
public class S3GetComponent extends S3Component implements Transaction {

	private static final String COMPONENT_NAME = "AWS_S3(Get)";

	/**
	 * A name containing any of these characters is compiled as a pattern. "." and "\" are not
	 * listed, so "a.txt" is fetched as a literal key.
	 */
	private final static String REGEX_CHARACTERS = "^$[]*+?|()";

	private final static String ERROR_CODE_NOT_FOUND = "2";
	private final static String ERROR_CODE_PATTERN_ERROR = "20";

	private final static String STREAM_PROP_NAME = "Name";

	private final static String STREAM_PROP_SIZE = "Size";

	private final static String STREAM_PROP_CONTENT_TYPE = "ContentType";

	private static final String PROP_PREFIX = "Prefix";

	private static final String PROP_GET_COUNT = "GetCount";
	
	private static final String PROP_MAX_KEYS = "MaxKeys";
	
	
	private StringProperty _bucketName = new StringProperty("BucketName", true, true);

	private StringProperty _objectName = new StringProperty("ObjectName", false, true);
	
	private StringProperty _prefix = new StringProperty(PROP_PREFIX, false, true);
	
	private IntegerProperty _getCount = new IntegerProperty(PROP_GET_COUNT, true, true, 64);

	private IntegerProperty _maxKeys = new IntegerProperty(PROP_MAX_KEYS, false, true, 0);
	
	private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);

	private BooleanProperty _zeroException = new BooleanProperty("CountZeroException", false, false, true);

	// if commit delete set, rollback & commit used
	private BooleanProperty _commitDelete = new BooleanProperty("CommitDelete", false, false, false);
	
	private ExceptionProperty _notFound = new ExceptionProperty("NotFoundException", 4);

	private ArrayList<DeleteEntry> _deleteList = null;

	private LoopList<S3Object> _loopList = null;

	/**
	 * Instantiates a new S3 get component.
	 */
	public S3GetComponent() {
		// Accept any type of streams.
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		// Output any type of streams.
		getOutputConnector().setAcceptType(1023);

		// register properties
		registerComponentProperties(_bucketName, _objectName,_prefix, _getCount); // basic
		registerComponentProperties(_loop, _zeroException, _commitDelete, _notFound, _maxKeys); // advanced
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);

		if (isCommitDelete()) {
			// The delete list exists only when CommitDelete is set. Every access to it is guarded
			// by isCommitDelete.
			_deleteList = new ArrayList<DeleteEntry>();
		}
	}

	@Override
	public void term(ExecuteContext context) {
		super.term(context);
		// Drops objects held for looping so they do not carry over past termination.
		_loopList = null;
	}

	public void commit(ExecuteContext context) throws FlowException {
		if (!isCommitDelete()) {
			return;
		}
		try {
			deleteProcess(context);
		} finally {
			// Cleared even when a delete fails, so the same entries are not retried by a later
			// commit.
			_deleteList.clear();
		}
	}

	public void rollback(ExecuteContext context) throws FlowException {
		if (isCommitDelete()) {
			// Rollback only forgets the queued entries. The downloaded objects stay in S3.
			_deleteList.clear(); // ref 만 삭제
		}
	}
	
    protected void deleteProcess(ExecuteContext context) throws FlowException
    {
		S3Client client = getS3Client(context);

        // Stops at the first failed delete. Entries after it are not deleted.
        for (DeleteEntry object : _deleteList) {
			try {
				client.deleteObject(DeleteObjectRequest.builder().bucket(object.getOwnerName()).key(object.getName()).build());
			} catch (AwsServiceException e) {
				if (context.isDebugInfoEnabled()) {
					context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
				}
				throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
			} catch (SdkException e) {
				// Client-side SDK failures map to the fixed code "301".
				throw createComponentExceptionBySdkException(e, 2, "301");
			}
        }
    }

	public boolean execute(ExecuteContext context) throws FlowException {
		if (isCommitDelete()) {
			context.addTransaction(this);
		}

		String prefix = _prefix.strValue();
		
		Pattern pattern = null;
		if (isRegexp(_objectName.strValue())) { // 패턴지원
			try {
				pattern = Pattern.compile(_objectName.strValue());
			} catch (PatternSyntaxException pe) {
				throw createComponentExceptionByMessageCode(pe, ERROR_CODE_PATTERN_ERROR, _objectName.strValue(),
						null, null);
			}
		}
			
		// An empty prefix counts as no prefix. This routes an empty value to the single-object
		// branch and omits it from the listing request.
		if(prefix != null && prefix.length() == 0) {
			prefix = null;
		}

		String bucketName = _bucketName.strValue();
		int max = _maxKeys.intValue();
		
		// 객체명이 단일 객체명이면.... 
		if (pattern == null && (prefix ==  null || prefix.isEmpty())) {
			// Used only when there is no pattern and no prefix. A missing key is handled inside
			// getObject according to CountZeroException.
			setOutputStream(getObject(context, bucketName, _objectName.strValue()));
			return true;
		}

		// With a prefix but a non-pattern object name, every listed object under the prefix is
		// returned and the object name is not used.
		LoopList<S3Object> objects = getObjectList(context, bucketName, prefix, pattern, max);
		int size = objects.size();

		// S3 객체명에 매칭되는 것이 없다면...
		if (size == 0) {
			// 없다면 예외 종료.
			if (_zeroException.booleanValue()) {
				// Raised only when CountZeroException is set. Otherwise an empty stream is output.
				throw new ComponentExceptionByMessageCode(this, ERROR_CODE_NOT_FOUND, "Bucket:" + _bucketName.strValue()
						+ ", Object:" + _objectName.strValue() + ", prefix:" + _prefix.strValue(), 4);
			}

			// 빈 스트림을 생성한다.
			setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
			return true;
		}

		// LoopProcess
		if (loopPossibility() && size > 1) {
			// Loop mode applies only with more than one match. The first object is output now and
			// the rest stay in _loopList for executeLoop.
			_loopList = objects;
			S3Object o = _loopList.pop();
			getOutputConnector().setStream(getObject(context, bucketName, o.key()));
			return _loopList.isEmpty();
		}

		// 멀티
		if (size > 1) {
			StreamFactory factory = getOutputConnector().getStreamFactory();
			// Every matched object is downloaded into memory and placed in one container stream.
			StreamDataContainer container = new StreamDataContainer(factory.getType());
			for (int i = 0; i < size; i++) {
				S3Object o = objects.get(i);
				container.addStream(getObject(context, bucketName, o.key()));
			}
			getOutputConnector().setStream(container);
		}
		// 싱글
		else {
			S3Object o = objects.get(0);
			setOutputStream(getObject(context, bucketName, o.key()));
		}

		return true;
	}

	public int executeLoop(ExecuteContext context) throws FlowException {
		if (isCommitDelete()) {
			context.addTransaction(this);
		}

		String bucketName = _bucketName.strValue();
		S3Object o = _loopList.pop();
		getOutputConnector().setStream(getObject(context, bucketName, o.key()));
		// Returns 0 after the last held object is output, and 1 while more remain.
		return _loopList.size() == 0 ? 0 : 1;
	}

	/**
	 * 지정된 Bucket에서 prefix와 패턴에 맞는 Object(File) 리스트를 가져온다.
	 * 
	 * @param context
	 *            the context
	 * @param bucketName
	 *            the bucket name
	 * @param prefix
	 *            the prefix of objects
	 * @param pattern
	 *            the object name pattern
	 * @param max
	 *            the maximum number of objects, 0 or less for no limit
	 * @return 매칭된 객체들
	 * @throws FlowException
	 *             the component exception
	 */
	private LoopList<S3Object> getObjectList(ExecuteContext context, String bucketName, String prefix, Pattern pattern,
			int max) throws FlowException {

		S3Client client = getS3Client(context);
		String marker = null;
		// The page size of 300 is independent of max. Paging stops once max is reached, or at the
		// last page when max is 0 or less.
		int objMax = 300;
		List<S3Object> s3objects = new ArrayList<S3Object>(objMax);

		try {

			do {
				// With delimiter "/", keys below a deeper "/" are not returned in contents. Only
				// keys directly under the prefix are listed, or only top-level keys when the
				// prefix is null.
				ListObjectsRequest listRequest = ListObjectsRequest.builder().bucket(bucketName).prefix(prefix)
						.delimiter("/")
						.marker(marker).maxKeys(objMax).build();

				ListObjectsResponse objects = client.listObjects(listRequest);

				// S3 returns NextMarker only when a delimiter is set and the listing is truncated.
				// A null marker ends paging.
				marker = objects.nextMarker();
				// copy, since the SDK returns an unmodifiable list
				List<S3Object> objs = new ArrayList<S3Object>(objects.contents());
				
				if (pattern != null) {
					Iterator<S3Object> itr = objs.iterator();
					while (itr.hasNext()) {
						S3Object o = itr.next();
						String name = o.key();
						// The pattern is tested against the last path segment only and must match
						// it whole. For example, key "dir/a1.txt" is tested as "a1.txt".
						int idx = name.lastIndexOf("/");
						if (idx != -1) {
							name = name.substring(idx + 1);
						}
						Matcher mt = pattern.matcher(name);
						if (!mt.matches()) {
							itr.remove();
						}
					}
				}

				// Trims the page so the total never exceeds max. For example, with max 10, 8
				// already kept and 5 matches on this page, len is 2 and exactly 10 are kept.
				if(max > 0 && objs.size() + s3objects.size() > max) {
					int len = max - s3objects.size();
					for(int i = 0; i < len; i++) {
						s3objects.add(objs.get(i));
					}
				}else {
					s3objects.addAll(objs);
				}

				// An empty marker is treated as no marker, so it cannot restart the listing from
				// the beginning.
				if(marker != null && marker.isEmpty())
					marker = null;

			} while (marker != null 
					&& (max<=0 || s3objects.size() < max));

			return new LoopList<S3Object>(bucketName, s3objects, null);

		} catch (final AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage());
			}
			
			// case객체가 없음...
			if ("NoSuchBucket".equals(e.awsErrorDetails().errorCode())) {
				throw new ComponentExceptionByMessageCode(this, ERROR_CODE_NOT_FOUND, "Bucket[" + bucketName + "]" ,
						4);
			}
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	/**
	 * 지정한 Bucket으로부터 Object(File 단위)를 조회한다.<br>
	 * Amazon S3로부터 조회한 Object를 byte array 로 변환하고, CommitDelete 설정 시 삭제 예약 리스트에
	 * 추가한다.<br>
	 * 해당 리소스를 찾을 수 없을경우 AwsServiceException의 "NoSuchKey"나 "NoSuchBucket"이 발생한다.
	 * 이 경우 Exception 탭의 속성값에 따라 예외종료하거나 빈 stream을 생성한다.
	 * 
	 * @param context
	 *            the context
	 * @param bucketName
	 *            the bucket name
	 * @param objectName
	 *            the object name
	 * @return Object를 Stream에 담은 stream data object
	 * @throws FlowException
	 *             the component exception
	 */
	private StreamDataObject getObject(ExecuteContext context, String bucketName, String objectName)
			throws FlowException {
		S3Client client = getS3Client(context);
		byte[] data;
		try {

			GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucketName).key(objectName).build();
			ResponseBytes<GetObjectResponse> objectBytes = client.getObjectAsBytes(getObjectRequest);

			data = objectBytes.asByteArray();
			StreamDataObject stream = getOutputConnector().getStreamFactory().create(data);

			GetObjectResponse meta = objectBytes.response();
			if (isCommitDelete()) {
				// An entry is queued only after a successful download, so an empty not-found
				// stream is never scheduled for deletion.
				_deleteList.add(new DeleteEntry(bucketName, objectName));
			}
			stream.putStreamProperty(STREAM_PROP_NAME, new Value(objectName));
			// Size comes from the response's content length, not from the byte array.
			stream.putStreamProperty(STREAM_PROP_SIZE, new Value(meta.contentLength()));
			stream.putStreamProperty(STREAM_PROP_CONTENT_TYPE, new Value(meta.contentType()));
			return stream;

		} catch (final AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage());
			}

			// case객체가 없음...
			if ("NoSuchKey".equals(e.awsErrorDetails().errorCode())
					|| "NoSuchBucket".equals(e.awsErrorDetails().errorCode())) {
				// A missing key or bucket either raises the not-found error or yields an empty
				// stream, depending on CountZeroException.
				if (_zeroException.booleanValue()) {
					throw new ComponentExceptionByMessageCode(this, ERROR_CODE_NOT_FOUND,
							"Bucket[" + bucketName + "] Object["+objectName+"]", 4);
				}
				return getOutputConnector().getStreamFactory().createEmptyStream();
			}

			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	/**
	 * 입력된 string이 regular expression인지 판별함.
	 * 
	 * @param exp
	 *            the string
	 * @return true if regular expression, otherwise false
	 */
	protected boolean isRegexp(String exp) {
		// A null or empty name is never treated as a pattern.
		if ((exp == null) || (exp.length() == 0)) {
			return false;
		}
		for (char ch : REGEX_CHARACTERS.toCharArray()) { // 패턴지원
			if (exp.indexOf(ch) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loop process 실행 여부.
	 * 
	 * @return true if loopable, otherwise false
	 */
	public boolean loopPossibility() {
		return _loop.booleanValue();
	}

	/**
	 * Commit시 Object(File) 삭제 처리 여부
	 * 
	 * @return true if delete the object, otherwise false
	 */
	protected boolean isCommitDelete() {
		return _commitDelete.booleanValue();
	}
	
	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// Every AWS error code maps to the component code "201".
		return "201";
	}
}

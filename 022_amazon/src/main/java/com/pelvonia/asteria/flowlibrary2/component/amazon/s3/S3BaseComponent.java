/*
 * Provides the shared base for S3 flow components. It declares the bucket, object-name, prefix,
 * hierarchy, loop, zero-count and not-found properties, and the constructor registers them. It
 * also holds helpers that normalize the prefix, compile the object name as a regular expression
 * and require at least one of the two. Matching objects are gathered either by paging through a
 * listing, filtered by the regex on the key relative to the prefix and capped by a limit, or by
 * one HEAD lookup of an exact key. A missing bucket, and for the HEAD lookup a missing key, give
 * an empty list rather than an exception.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;

public abstract class S3BaseComponent extends S3Component {
	
	/** 正規表現文字列として使用される文字 */
	private static final String REGEX_CHARACTERS = "^$[]*+?|()";
	/**
	 * Message code shared with subclasses, while the two codes below are only raised by the checks
	 * in this class.
	 */
	protected static final String ERROR_CODE_NOT_FOUND = "2";
	private static final String ERROR_CODE_PATTERN_ERROR = "20";
	private static final String ERROR_CODE_REQUIRED_ERROR = "21";
	
	/** プロパティ「Prefix」の名称 */
	private static final String PROP_PREFIX = "Prefix";
	/** プロパティ「IncludeHierarchy」の名称 */
	private static final String PROP_INCLUDE_HIERARCHY = "IncludeHierarchy";
	
	/** HTTP に規定される「404」 */
	private static int HTTP_NOT_FOUND = 404;
	/** 1回のリクエストで受け取るオブジェクト数の最大。 */
	protected static final int MAX_REQUEST_OBJECT_COUNT = 1000;

	/** プロパティ「BucketName」 */
	protected StringProperty _bucketName = new StringProperty("BucketName", true, true);
	/** プロパティ「ObjectName」 */
	protected StringProperty _objectName = new StringProperty(
			"ObjectName", false, true);
	/** プロパティ「Prefix」 */
	protected StringProperty _prefix = new StringProperty(PROP_PREFIX, false, true);
	/** プロパティ「Include Hierarchy」 */
	protected BooleanProperty _includeHierarchy = new BooleanProperty(PROP_INCLUDE_HIERARCHY, true, true, false);
	/** プロパティ「Loop Process」 */
	protected BooleanProperty _loop = new BooleanProperty("LoopProcess",
			true, false, false);
	/** プロパティ「Count Zero Exception」 */
	protected BooleanProperty _zeroException = new BooleanProperty(
			"CountZeroException", true, false, true);
	/** プロパティ「Not Found Exception」 */
	protected ExceptionProperty _notFound = new ExceptionProperty(
			"NotFoundException", 4);


	/**
	 * コンストラクタ。
	 */
	public S3BaseComponent() {
		// The connector settings and the registration calls below must run before the component is
		// used, since the properties are declared but only become known to the component once
		// registered.
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(16);
		registerComponentProperties(_bucketName, _objectName, _prefix, _includeHierarchy);
		registerComponentProperties(_loop, _zeroException, _notFound);
	}
	
	/**
	 * ObjectName を正規表現としてコンパイルする。空の場合は null を返す。
	 * @throws ComponentExceptionByMessageCode
	 */
	protected Pattern getPattern(String objectName) throws ComponentExceptionByMessageCode{
		// A null result means "no filter", which getObjectList reads as keeping every listed
		// object.
		if (StringUtil.isEmpty(objectName)) {
			return null;
		}
		try {
			return Pattern.compile(objectName);
		} catch (PatternSyntaxException e) {
			// A malformed expression becomes a component error carrying the offending text as its
			// message argument.
			throw createComponentExceptionByMessageCode(e, ERROR_CODE_PATTERN_ERROR, objectName, null, null);
		}
	}

	/**
	 * Prefix が「/」で終わっていなければ「/」を付加して返す。空の場合は null を返す。
	 */
	protected String getPrefix(String prefix) {
		if (StringUtil.isEmpty(prefix)) {
			return null;
		}

		// For example, "logs" becomes "logs/" while "logs/" is kept as is, so a listing on it only
		// returns keys under that folder and not keys such as "logs2/a.txt".
		if (!prefix.endsWith("/")) {
			prefix = prefix.concat("/");
		}
		return prefix;
	}

	/**
	 * Prefix も ObjectName もブランクだったらエラーを返す。
	 */
	protected void requiredCheck(String prefix, String objectName) throws ComponentExceptionByMessageCode{
		// One of the two is enough; the error is raised only when both are null or empty.
		if (StringUtil.isEmpty(prefix) && StringUtil.isEmpty(objectName)) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_ERROR);
		}
	}
	
	/**
	 * Collects matching objects across listing pages until the listing ends or limit objects are
	 * held; a limit of zero or less means no cap.
	 */
	protected List<S3Object> getObjectList(ExecuteContext context, String bucketName, String prefix, Pattern pattern, String basePrefix, int limit) throws FlowException {
		List<S3Object> s3objects = new ArrayList<S3Object>();
		S3Client client = getS3Client(context);
		String marker = null;
		try {
			do {
				ListObjectsV2Request.Builder argBuilder = ListObjectsV2Request.builder().bucket(bucketName).prefix(prefix);
				//階層を含めない場合は「/」を区切り文字として指定する。
				if (_includeHierarchy.booleanValue()) {
					argBuilder.delimiter(null);
				} else {
					argBuilder.delimiter("/");
				}
				// The token is null on the first pass, which starts from the first page, and
				// afterwards carries the token of the previous response.
				argBuilder.continuationToken(marker);
				argBuilder.maxKeys(MAX_REQUEST_OBJECT_COUNT);
				ListObjectsV2Response objects = client.listObjectsV2(argBuilder.build());
				marker = objects.nextContinuationToken();
				List<S3Object> objs = new ArrayList<S3Object>();
				if (pattern != null) {
					Iterator<S3Object> itr = objects.contents().iterator();
					while (itr.hasNext()) {
						S3Object o = itr.next();
						String name = o.key();
						//Prefix指定あり→フルパスからPrefixを除いたファイル名に対して正規表現を実施
						if (!StringUtil.isEmpty(basePrefix)
								&& name.startsWith(basePrefix)) {
							name = name.substring(basePrefix.length());
						}
						Matcher mt = pattern.matcher(name);
						if (!mt.matches()) {
							continue;
						}
						objs.add(o);
					}
				} else {
					objs.addAll(objects.contents());
				}
				// For example, with limit 5, 3 objects held and 4 new matches, 3+4>=5, so only two
				// are added and 5 are returned without fetching further pages.
				if (limit > 0
						&& s3objects.size() + objs.size() >= limit) {
					for (S3Object summary : objs) {
						s3objects.add(summary);
						if (s3objects.size() == limit) {
							break;
						}
					}
	
					return s3objects;
				} else {
					s3objects.addAll(objs);
				}
			} while (!StringUtil.isEmpty(marker));
		} catch (AwsServiceException e) {
			// A missing bucket returns the objects gathered so far, which is empty when it fails
			// on the first page, instead of raising an error.
			if (AWS_ERROR_CODE_NO_SUCH_BUCKET.equals(e.awsErrorDetails().errorCode())) {
				return s3objects;
			}
			// Other service errors become component exceptions carrying the service message, while
			// client-side SDK failures take the separate path below.
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
		return s3objects;
	}

	/**
	 * Returns a list of zero or one object. The summary is built only from the key, content length
	 * and last-modified time of the HEAD response.
	 */
	protected List<S3Object> getObject(ExecuteContext context, String bucketName, String objectName) throws FlowException {
		S3Client client = getS3Client(context);
		List<S3Object> s3objects = new ArrayList<S3Object>();
		try {
			HeadObjectRequest arg = HeadObjectRequest.builder().bucket(bucketName).key(objectName).build();
			HeadObjectResponse meta = client.headObject(arg);
			S3Object summary = S3Object.builder().key(objectName).size(meta.contentLength()).lastModified(meta.lastModified()).build();
			s3objects.add(summary);
		} catch (AwsServiceException e) {
			if (AWS_ERROR_CODE_NO_SUCH_BUCKET.equals(e.awsErrorDetails().errorCode())) {
				return s3objects;
			}
			// A 404 means the key does not exist and, like a missing bucket, yields the empty
			// list.
			if (e.statusCode() == HTTP_NOT_FOUND) {
				return s3objects;
			}
			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
		return s3objects;
	}

	/**
	 * Returns true if any character from REGEX_CHARACTERS appears. For example, "a*.csv" gives
	 * true but "data.csv" gives false, since '.' is not in the list.
	 */
	protected boolean isRegexp(String exp) {
		if (StringUtil.isEmpty(exp)) {
			return false;
		}

		for (char ch : REGEX_CHARACTERS.toCharArray()) {
			if (exp.indexOf(ch) != -1) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * AWS独自のエラーコードは出力せず、常に「201」を返す。
	 */
	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// The input code is ignored, so every service error maps to the same component code.
		return "201";
	}

	/**
	 * ループ処理を行うかどうかを取得するメソッド。(loopPossibility()を使用すること)
	 * 
	 * @return boolean
	 */
	protected boolean isLoopProcess() {
		return _loop.booleanValue();
	}

	/**
	 * LoopProcessがTrueの場合はループする可能性ありなので、trueを返す。
	 * プロパティ「LoopProcess」が存在しない場合はfalseを返す。
	 * 
	 * @return ループする可能性があればtrue
	 */
	public boolean loopPossibility() {
		return _loop != null ? isLoopProcess() : false;
	}
	
	/**
	 * Orders rows by their first Value, so each array must have at least one element.
	 */
	public class S3ObjectKeyComparator implements Comparator<Value[]> {
		@Override
		public int compare(Value[] o1, Value[] o2) {
			return o1[0].compareTo(o2[0]);
		}
	}

	/**
	 * Orders objects by key using String.compareTo, so "B.txt" sorts before "a.txt".
	 */
	public class S3ObjectComparator implements Comparator<S3Object> {
		@Override
		public int compare(S3Object o1, S3Object o2) {
			return o1.key().compareTo(o2.key());
		}
	}
}

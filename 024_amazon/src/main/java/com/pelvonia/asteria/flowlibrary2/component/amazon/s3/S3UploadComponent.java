/*
 * Uploads a local file, a directory, or the files matched by a wildcard pattern to an S3 bucket
 * through a transfer manager that init builds and term closes, so init must run before execute.
 * execute checks the bucket name, resolves the source path through the home-directory property,
 * builds the file list, and then takes one of three upload paths: one directory, one file, or a
 * file list rooted at the directory before the first wildcard. Each path polls its completion
 * future once per second until it is done, cancelled or past the deadline. Failures are then
 * turned into component exceptions.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.RequestKilledException;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.sdk.AsteriaS3TransferManager;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.sdk.AsteriaUploadDirectoryRequest;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.sdk.AsteriaUploadFileListRequest;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.tools.ant.DirectoryScanner;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.transfer.s3.model.CompletedDirectoryUpload;
import software.amazon.awssdk.transfer.s3.model.CompletedFileUpload;
import software.amazon.awssdk.transfer.s3.model.DirectoryUpload;
import software.amazon.awssdk.transfer.s3.model.FailedFileUpload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;

public class S3UploadComponent extends S3Component {
	/**
	 * Shared by the FileNotFoundException property and the exception thrown when no source file is
	 * found, which ties that exception to this state.
	 */
	private static final int STATE_FILE_NOT_FOUND = 3;

	/**
	 * Message code used when the resolved file list is empty; the raw UploadFilePath value is
	 * passed with it.
	 */
	private static final String FILE_NOT_FOUND = "2";

	/**
	 * Message code used when the Ant directory scan fails; the scanned path is passed with it.
	 */
	private static final String ERROR_GET_FILE_LIST = "3";

	/**
	 * Message code for an empty bucket name, a timed-out transfer, failed transfers and unexpected
	 * future failures.
	 */
	private static final String ERROR_UPLOAD = "4";

	private static final String COMPONENT_NAME = "AWS_S3Upload";

	private static final String PROP_UPLOAD_FILE_PATH = "UploadFilePath";
	private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
	private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String PROP_ALLOW_UPDIR = "AllowUpDir";

	private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";

	private StringProperty _propBucketName = new StringProperty("BucketName", true, true);
	/**
	 * Optional. For a single file, an empty value makes the file name the object key; for
	 * directory and wildcard uploads it is passed as the S3 prefix.
	 */
	private StringProperty _propObjectName = new StringProperty("ObjectName", false, true);
	private StringProperty _propUploadFilePath = new StringProperty(PROP_UPLOAD_FILE_PATH, true, true);

	private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
	private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, false, false, true);
	private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, false, false, true);
	private ExceptionProperty _propFileNotFoundException = new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, STATE_FILE_NOT_FOUND);
	/**
	 * Defaults to true. For a single file it becomes AES256 or null on the PutObjectRequest; the
	 * other two paths pass the boolean to their request builders.
	 */
	private BooleanProperty _propServerSideEncryption = new BooleanProperty("Encryption", true, false, true);

	/**
	 * Null until init. term closes it only if init got far enough to create it.
	 */
	private AsteriaS3TransferManager _manager = null;

	public S3UploadComponent() {
		getInputConnector().setAcceptType(0x03FF);
		getOutputConnector().setAcceptType(0x03FF);

		registerProperty(_propBucketName);
		registerProperty(_propObjectName);
		registerProperty(_propUploadFilePath);
		registerProperty(_propHomeMode);
		registerProperty(_propAllowAbsolute);
		registerProperty(_propAllowUpDir);
		registerProperty(_propFileNotFoundException);
		registerProperty(_propServerSideEncryption);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);
		// The allow flags are copied here so that the later getFile call in execute resolves paths
		// with the configured absolute and up-directory rules.
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
		_manager = AsteriaS3TransferManager.builder().s3Client(getS3AsyncClient(context)).build();
	}

	@Override
	public void term(ExecuteContext context) {
		super.term(context);
		if (_manager != null) {
			_manager.close();
		}
		// Called whether or not a manager was created.
		SdkFinalizer.register();
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		try {
			// Runs before any property is read, so it applies to every upload path.
			_accessInformation.checkInstanceProfileCredentialsProvider();

			String bucketName = _propBucketName.strValue();
			String objectName = _propObjectName.strValue();
			
			// An empty bucket fails with ERROR_UPLOAD, and an IllegalArgumentException is attached
			// as the original exception.
			if (StringUtil.isEmpty(bucketName)) {
				FlowException ex = new ComponentExceptionByMessageCode(this, ERROR_UPLOAD);
				ex.setOriginalException(new IllegalArgumentException("BucketName is null or empty!"));
				throw ex;
			}
			
			File source = FileOperationComponent.getFile(this, context, _propHomeMode, _propUploadFilePath.strValue());
	
			// Without a wildcard this list holds at most the target itself. With one, it holds the
			// matched files, so an empty list means nothing matched.
			List<File> fileList = getFileList(source);
			if (fileList.size() == 0) {
				throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _propUploadFilePath.strValue(), STATE_FILE_NOT_FOUND);
			}
			
			boolean canceled = false;
			boolean timeouted = false;
			// The deadline below covers the whole transfer, not each request. For example, a
			// timeout of 30000 ms sets it 30 s after this point.
			long requestTimeout = _accessInformation.getRequestTimeoutMillis();
			// Without a request timeout, wait at most 10 days
			long forceTimeout = System.currentTimeMillis() + (requestTimeout == 0 ? TimeUnit.DAYS.toMillis(10) : requestTimeout);
	
			// The wildcard test uses the raw property value. Without a wildcard the list is
			// non-empty here, so it holds exactly one element.
			if (isUseWildcard(_propUploadFilePath.strValue()) == false) {
				File src = fileList.get(0);
				
				if (src.isDirectory()) {
					AsteriaUploadDirectoryRequest req = AsteriaUploadDirectoryRequest.builder()
							.bucket(bucketName)
							.s3Prefix(objectName)
							.source(src.toPath())
							.serverSideEncryption(_propServerSideEncryption.booleanValue())
							.build();
		
					DirectoryUpload transfer = _manager.uploadDirectory(req);
					CompletableFuture<CompletedDirectoryUpload> comp = transfer.completionFuture();
					// The loop sleeps 1 s per turn, so an expired deadline is noticed up to about
					// a second late. A FlowException from the context calls or an interrupt
					// cancels the future and marks the run as cancelled.
					while (comp.isDone() == false) {
						long currentTime = System.currentTimeMillis();
						if (currentTime < forceTimeout) {
							try {
								Thread.sleep(1000);
								
								if (context.isDebugInfoEnabled()) {
									context.debugInfo(comp.toString());
								}
								
								context.notifyRunning();
								
							} catch (FlowException | InterruptedException e) {
								canceled = true;
								comp.cancel(true);
								break;
							}
						} else {
							timeouted = true;
							break;
						}
					}
					
					// Cancellation takes precedence and raises RequestKilledException. A timeout
					// is logged with the configured milliseconds and raises ERROR_UPLOAD.
					if (canceled || timeouted || !comp.isDone()) {
						if (timeouted) {
							context.info("Transferring timed out. [" + requestTimeout + "ms]");
						}

						if (canceled) {
							throw new RequestKilledException(this);
						} else {
							throw new ComponentExceptionByMessageCode(this, ERROR_UPLOAD);
						}
					}
					
					// Reached only when the future is done; per-file failures inside a completed
					// directory upload are reported there.
					handleCompletableFutureDirectoryUploadException(context, comp);
				} else {
					// For example, with an empty ObjectName and a source of /data/a.txt, the key
					// is "a.txt".
					String key = StringUtil.isEmpty(objectName) ? src.getName() : objectName;
		
					PutObjectRequest putObjectRequest = PutObjectRequest.builder()
						    .bucket(bucketName)
						    .key(key)
						    .serverSideEncryption(_propServerSideEncryption.booleanValue() ? ServerSideEncryption.AES256 : null)
						    .build();
		
					UploadFileRequest req = UploadFileRequest.builder()
						    .source(src)
						    .putObjectRequest(putObjectRequest)
						    .build();
		
					FileUpload transfer = _manager.uploadFile(req);
		
					CompletableFuture<CompletedFileUpload> comp = transfer.completionFuture();
					// This uses the same polling, cancellation and timeout rules as the directory
					// branch above.
					while (comp.isDone() == false) {
						long currentTime = System.currentTimeMillis();
						if (currentTime < forceTimeout) {
							try {
								Thread.sleep(1000);
								
								if (context.isDebugInfoEnabled()) {
									// The percentage is truncated. For example, a ratio of 0.4567
									// gives 45.67, which intValue turns into 45.
									context.debugInfo(comp.toString() + " [" + new Double(transfer.progress().snapshot().ratioTransferred().getAsDouble() * 100).intValue() + "%]");
								}
								
								context.notifyRunning();
								
							} catch (FlowException | InterruptedException e) {
								canceled = true;
								comp.cancel(true);
								break;
							}
						} else {
							timeouted = true;
							break;
						}
					}
					
					if (canceled || timeouted || !comp.isDone()) {
						if (timeouted) {
							context.info("Transferring timed out. [" + requestTimeout + "ms]");
						}

						if (canceled) {
							throw new RequestKilledException(this);
						} else {
							throw new ComponentExceptionByMessageCode(this, ERROR_UPLOAD);
						}
					}
					
					// A single-file result has no failed-transfers list, so only exceptional
					// completion of the future is checked.
					handleCompletableFutureException(context, comp);
				}
			} else {
				String sourcePath = getCanonicalPath(source);
				int index = getWildcardIndex(sourcePath);
				index = sourcePath.lastIndexOf(File.separator, index);
				String sourceBasePath = sourcePath.substring(0, index);
				
				AsteriaUploadFileListRequest req = AsteriaUploadFileListRequest.builder()
						.bucket(bucketName)
						.s3Prefix(objectName)
						.source(Paths.get(sourceBasePath))
						.fileList(fileList)
						.serverSideEncryption(_propServerSideEncryption.booleanValue())
						.build();
				
				DirectoryUpload transfer = _manager.uploadFileList(req);
				CompletableFuture<CompletedDirectoryUpload> comp = transfer.completionFuture();
				while (comp.isDone() == false) {
					long currentTime = System.currentTimeMillis();
					if (currentTime < forceTimeout) {
						try {
							Thread.sleep(1000);
							
							if (context.isDebugInfoEnabled()) {
								context.debugInfo(comp.toString());
							}
							
							context.notifyRunning();
							
						} catch (FlowException | InterruptedException e) {
							canceled = true;
							comp.cancel(true);
							break;
						}
					} else {
						timeouted = true;
						break;
					}
				}
				
				if (canceled || timeouted || !comp.isDone()) {
					if (timeouted) {
						context.info("Transferring timed out. [" + requestTimeout + "ms]");
					}

					if (canceled) {
						throw new RequestKilledException(this);
					} else {
						throw new ComponentExceptionByMessageCode(this, ERROR_UPLOAD);
					}
				}
				
				handleCompletableFutureDirectoryUploadException(context, comp);
			}

			passStream();
			return true;
		} catch (AwsServiceException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
			}

			throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
		} catch (SdkException e) {
			throw createComponentExceptionBySdkException(e, 2, "301");
		}
	}

	/**
	 * Called only on a done future, so get returns at once. Failed transfers that carry both a
	 * request and an exception are logged, and any failure at all raises a single ERROR_UPLOAD.
	 * That ComponentException is not caught by the handler below.
	 */
	private void handleCompletableFutureDirectoryUploadException(ExecuteContext context, CompletableFuture<CompletedDirectoryUpload> comp) throws FlowException {
		try {
			CompletedDirectoryUpload cdu = comp.get();
			if (cdu.failedTransfers().isEmpty() == false) {
				for (FailedFileUpload ffu : cdu.failedTransfers()) {
					if (ffu.request() != null && ffu.exception() != null) {
						context.info("Failed to upload. request : " + ffu.request().toString(), ffu.exception());
					}
				}

				throw new ComponentExceptionByMessageCode(this, ERROR_UPLOAD);
			}
		} catch (InterruptedException | ExecutionException e) {
			// The SDK failure is wrapped by the future and unwrapped here. An AwsServiceException
			// or an SdkClientException is converted the same way as in execute; any other cause
			// becomes ERROR_UPLOAD with the wrapper attached.
			Throwable cause = e.getCause();

			if (cause instanceof AwsServiceException) {
				if (context.isDebugInfoEnabled()) {
					context.debugInfo(((AwsServiceException) cause).awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
				}

				throw createComponentExceptionByAwsServiceException((AwsServiceException) cause, 1, cause.getMessage());
			}

			if (cause instanceof SdkClientException) {
				throw createComponentExceptionBySdkException((SdkException) cause, 2, "301");
			}

			FlowException ex = new ComponentExceptionByMessageCode(this, ERROR_UPLOAD);
			ex.setOriginalException(e);
			throw ex;
		}
	}
	
	/**
	 * A future that completed normally returns without calling get. Otherwise the cause is
	 * unwrapped and converted the same way as for directory uploads.
	 */
	private void handleCompletableFutureException(ExecuteContext context, CompletableFuture<?> comp) throws FlowException {
		if (comp.isCompletedExceptionally()) {
			try {
				comp.get();
			} catch (InterruptedException | ExecutionException e) {
				Throwable cause = e.getCause();
	
				if (cause instanceof AwsServiceException) {
					if (context.isDebugInfoEnabled()) {
						context.debugInfo(((AwsServiceException) cause).awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
					}
	
					throw createComponentExceptionByAwsServiceException((AwsServiceException) cause, 1, cause.getMessage());
				}
	
				if (cause instanceof SdkClientException) {
					throw createComponentExceptionBySdkException((SdkException) cause, 2, "301");
				}
	
				FlowException ex = new ComponentExceptionByMessageCode(this, ERROR_UPLOAD);
				ex.setOriginalException(e);
				throw ex;
			}
		}
	}

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		return "201";
	}

	/**
	 * Falls back to File.toString when canonicalization throws, for instance on a path containing
	 * wildcard characters. The result is then passed through FileUtil.replaceSeparator.
	 */
	public static String getCanonicalPath(File file) {
		String path = file.toString();
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {}

		return FileUtil.replaceSeparator(path);
	}

	public static boolean isUseWildcard(String str) {
		return getWildcardIndex(str) != -1;
	}

	/**
	 * Only '*' and '?' count as wildcards. For example, "/in/a?b*.txt" returns 5, the position of
	 * '?'.
	 */
	public static int getWildcardIndex(String str) {
		char c;
		int len = str.length();

		for (int i = 0; i < len; i++) {
			c = str.charAt(i);
			if (c == '*' || c == '?') {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Sorts the result so that the upload order is deterministic.
	 */
	private List<File> getFileList(File target) throws ComponentException {
		List<File> list = new ArrayList<File>();

		String path = S3UploadComponent.getCanonicalPath(target);
		int idx = S3UploadComponent.getWildcardIndex(path);
		
		if (idx >= 0) {
			// Moves idx back to the last separator before the wildcard. A pattern with no
			// directory part before the wildcard yields an empty list, which execute reports as
			// FILE_NOT_FOUND.
			idx = path.lastIndexOf(File.separatorChar, idx);
			if (idx == -1) {
				return list;
			}

			File basedir = new File(path.substring(0, idx + 1));
			String pattern = path.substring(idx + 1);

			DirectoryScanner ds = new DirectoryScanner();
			ds.setBasedir(basedir);
			// Matching is case-sensitive only on platforms whose separator is '/'.
			ds.setCaseSensitive(File.separatorChar == '/');
			ds.setIncludes(new String[] {pattern});

			try {
				ds.scan();
			} catch (java.lang.IllegalStateException e) {
				// Ant signals scan failures with IllegalStateException; here that becomes
				// ERROR_GET_FILE_LIST with the scanned path.
				throw new ComponentExceptionByMessageCode(this, ERROR_GET_FILE_LIST, path);
			}

			// getIncludedFiles returns files only, so directories that match the pattern are not
			// uploaded.
			String[] files = ds.getIncludedFiles();
			for (int i = 0; i < files.length; i++) {
				File f = new File(basedir, files[i]);
				list.add(f);
			}
		} else {
			// Without a wildcard, an existing target is added whether it is a file or a directory;
			// execute decides which upload to use.
			if (target.exists()) {
				list.add(target);
			}
		}

		// Sorts by File natural order, a comparison of abstract pathnames.
		Collections.sort(list);
		return list;
	}
}

package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.RequestKilledException;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CompletedDirectoryDownload;
import software.amazon.awssdk.transfer.s3.model.DirectoryDownload;
import software.amazon.awssdk.transfer.s3.model.DownloadDirectoryRequest;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FailedFileDownload;
import software.amazon.awssdk.transfer.s3.model.FileDownload;

/**
 * Downloads either a single object to a file or a whole folder (key prefix) into a directory. The
 * input stream is passed through unchanged.
 */
public class S3DownloadComponent extends S3Component {
    // State
    private static final int STATE_FILE_ALREADY_EXIST = 3;

    // Error code
    private static final String ERROR_FILE_ALREADY_EXIST = "2"; // A file with the same name already exists.
    private static final String ERROR_DOWNLOAD = "3";   // Download error

    // Component name
    private static final String COMPONENT_NAME = "AWS_S3Download";

    // property name
    private static final String PROP_DEST_FILE_PATH = "DestFilePath";
    private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
    private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
    private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
    private static final String PROP_FILE_ALREADY_EXIST_EXCEPTION = "FileAlreadyExistException";

    // property
    private StringProperty _propBucketName = new StringProperty("BucketName", true, true);
    private StringProperty _propObjectName = new StringProperty("ObjectName", false, true);
    private StringProperty _propDestFilePath = new StringProperty(PROP_DEST_FILE_PATH, false, true);
    private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
    private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, false, false, true);
    private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, false, false, true);
    private ExceptionProperty _propFileAlreadyExistException = new ExceptionProperty(PROP_FILE_ALREADY_EXIST_EXCEPTION, STATE_FILE_ALREADY_EXIST);
    
    //S3 Transfer Manager
    private S3TransferManager _manager = null;
    
    /**
     * Constructor
     */
    public S3DownloadComponent() {
        // Set upstream connection
        getInputConnector().setAcceptType(1023);

        // Set downstream connection
        getOutputConnector().setAcceptType(1023);

        // Register properties
        registerProperty(_propBucketName);
        registerProperty(_propObjectName);
        registerProperty(_propDestFilePath);
        registerProperty(_propHomeMode);
        registerProperty(_propAllowAbsolute);
        registerProperty(_propAllowUpDir);
        registerProperty(_propFileAlreadyExistException);
    }

    /**
     * Returns the component name.
     *
     * @return String representing the component name
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public void init(ExecuteContext context) throws FlowException {
        // The path flags must be copied into the home-mode resolver here, before execute resolves
        // the destination path.
        super.init(context);

        // Allow absolute paths
        // AllowAbsolute property -> HomeMode
        _propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());

        // Allow paths going up to a parent directory
        // AllowUpDir property -> HomeMode
        _propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
        
        //Create an S3 Transfer Manager
        _manager = S3TransferManager.builder()
                .s3Client(getS3AsyncClient(context))
                .build();
    }

    @Override
    public void term(ExecuteContext context) {
        super.term(context);
        // term can run after a failed init, so the manager may still be null.
        if ( _manager != null ) {
            //Release resources
            _manager.close();
        }
    }

    /**
     * Component execute
     *
     * @param context Execute Context
     * @return Whether the component process is complete
     * @throws FlowException
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        try{
            // Check property value
            _accessInformation.checkInstanceProfileCredentialsProvider();

            // Get bucket name and object Key
            String bucketName = _propBucketName.strValue();
            String objectName = _propObjectName.strValue();

            // Destination file path
            File dest = FileOperationComponent.getFile(this, context, _propHomeMode, _propDestFilePath.strValue());

            boolean isFolder = true;

            // Perform replace first in case objectName is appended with "\"
            objectName = objectName.replace('\\', '/');
            // Backslashes become slashes and one trailing slash is dropped, so "a\b\" and "a/b"
            // name the same thing. A name of "/" becomes empty, which means the whole bucket.
            if (objectName.endsWith("/")) {
                objectName = objectName.substring(0, objectName.length() - 1);
            }

            String prefix = null;
            String name = objectName;

            // If objectName is not empty,
            // gets FolderList matching prefix
            // and search if objectName with added "/" matches.
            if (!StringUtil.isEmpty(objectName)){
                // For example, "dir/sub/file.txt" splits into prefix "dir/sub/" and name
                // "file.txt". With no slash the prefix stays null and the listing starts at the
                // bucket root.
                int index = objectName.lastIndexOf("/");
                if (index != -1) {
                    prefix = objectName.substring(0, index + 1);
                    name = objectName.substring(index + 1);
                }

                // Gets a list of folders matching the prefix
                Set<String> folderSet = getFolderSet(context, bucketName, prefix);

                // If exists in list, interpret as folder
                if (!folderSet.contains(objectName + "/")){
                    // The name counts as a folder only if the delimited listing returns "name/" as
                    // a common prefix. Otherwise it is treated as a single object key, even if no
                    // such key exists.
                    isFolder = false;
                }
            }

            // Resolve and check the destination
            if (isFolder) {
                // In the case of a folder

                if (!StringUtil.isEmpty(objectName)) {
                    // If the objectName is set, add it to the folder
                    Path p = Paths.get(dest.getAbsolutePath(), objectName);
                    // The folder path is mirrored under the destination. For example, dest /out
                    // with objectName "a/b" becomes /out/a/b.
                    dest = p.toFile();
                }

                if (dest.exists() && !dest.isDirectory()) {
                    //throw ComponentException with error code "2"
                    throw new ComponentExceptionByMessageCode(this, ERROR_FILE_ALREADY_EXIST, dest.getAbsolutePath(),
                                                              STATE_FILE_ALREADY_EXIST);
                }

                if (!StringUtil.isEmpty(objectName)){
                    File tmp = new File(dest, objectName);
                    if (tmp.exists() && !tmp.isDirectory()) {
                        //throw ComponentException with error code "2"
                        throw new ComponentExceptionByMessageCode(this, ERROR_FILE_ALREADY_EXIST, tmp.getAbsolutePath(),
                                                                  STATE_FILE_ALREADY_EXIST);
                    }
                }
            } else {
                // In the case of a file
                
                if (dest.exists() && dest.isDirectory()) {
                    // An existing directory receives the file under the last path segment.
                    // Otherwise dest itself is the target file path.
                    dest = new File(dest, name);
                }
            }

            // Start the download of the folder or the file
            CompletableFuture<?> transfer = null;
            if (isFolder) {
                // The trailing slash keeps "a/b" from also matching keys under "a/bc/". A null
                // prefix downloads the entire bucket.
                String folderPrefix = StringUtil.isEmpty(objectName) ? null : objectName + "/";
                
                DirectoryDownload folderTransfer = 
                    _manager.downloadDirectory(DownloadDirectoryRequest.builder()
                        .destination(dest.toPath())
                        .bucket(bucketName)
                        .listObjectsV2RequestTransformer(l -> l.prefix(folderPrefix))
                        .build());
                transfer = folderTransfer.completionFuture();
            } else {
                // Parent directories are created here because the file download writes directly to
                // the given path.
                if (!dest.getParentFile().exists()) {
                    dest.getParentFile().mkdirs();
                }
                
                // objectName is reassigned above, so the lambda needs this effectively final copy.
                String objectKey = objectName;
                
                FileDownload download =
                    _manager.downloadFile(DownloadFileRequest.builder()
                        .getObjectRequest(req -> req.bucket(bucketName).key(objectKey))
                        .destination(dest.toPath())
                        .build());
                transfer = download.completionFuture();
            }

            // Used to check if the request has been canceled
            boolean canceled = false;

            // Wait for the transfer to complete
            while (!transfer.isDone()) {
                // The loop polls once per second. A FlowException from notifyRunning or an
                // interrupt is treated as cancellation of the request.
                try {
                    // Wait 1 second
                    Thread.sleep(1 * 1000); // 1 second
    
                    // Notify that the request is still running
                    context.notifyRunning();
    
                } catch (FlowException | InterruptedException e) {
                    // Finish the process when an exception is thrown
                    transfer.cancel(true);
                    canceled = true;
                    break;
                }
            }

            if (canceled) {
                // When the request is canceled, throw the RequestKilledException
                if (context.isDebugInfoEnabled()) {
                    context.debugInfo("Cancel this request.");
                }
                throw new RequestKilledException(this);
            }
            
            // In case the transfer has not completed
            if (!transfer.isDone()) {
                throw new ComponentExceptionByMessageCode(this, ERROR_DOWNLOAD);
            }
            
            if (isFolder) {
                // This unchecked cast holds because the folder branch assigned the
                // DirectoryDownload completion future.
                handleCompletableFutureDirectoryDownloadException(context, (CompletableFuture<CompletedDirectoryDownload>) transfer);
            } else {
                handleCompletableFutureException(context, transfer);
            }

            /*
             * Pass the input Stream as it is to the output Stream
             */
            passStream();

            return true;
        }catch (AwsServiceException e) {
            // throw the component exception from the AwsServiceException
            throw createComponentExceptionByAwsServiceException(e, 0x01, e.getMessage());
        } catch (SdkException e){
            // Client-side SDK failures map to message code "301". Service failures carry the AWS
            // error message.
            throw createComponentExceptionBySdkException(e, 0x02, "301");
        }
    }

    /**
     * Convert aws error Code to component error Code
     *
     * @param awsErrorCode Error code returned by Amazon Web Services
     * @return Component error code
     */
    @Override
    protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
        // Fixed return of exceptions not defined in the error list
        return "201";
    }

    /**
     * Generate a list of folders under a particular prefix
     *
     * @param bucketName Amazon S3 bucket name
     * @param prefix S3Object prefix
     * @return A set of folder information obtained
     * @throws ComponentException
     */
    private Set<String> getFolderSet(ExecuteContext context, String bucketName, String prefix) throws ComponentException{
        // With delimiter "/", only immediate subfolders come back, as common prefixes. For
        // example, prefix "dir/" yields entries like "dir/sub/".
        Set<String> ret = new HashSet<String>();
        S3Client client = getS3Client(context);

        ListObjectsV2Request request = ListObjectsV2Request.builder()
                                            .bucket(bucketName)
                                            .prefix(prefix)
                                            .delimiter("/")
                                            .build();

        ListObjectsV2Response listing = client.listObjectsV2(request);

        // Each truncated page is collected and the next page is requested with its continuation
        // token. The last page is collected after the loop.
        while (listing.isTruncated()) {
            for (CommonPrefix folder : listing.commonPrefixes()) {
                ret.add(folder.prefix());
            }

            listing = client.listObjectsV2(ListObjectsV2Request.builder()
                                                .bucket(bucketName)
                                                .prefix(prefix)
                                                .delimiter("/")
                                                .continuationToken(listing.continuationToken())
                                                .build());
        }

        for (CommonPrefix folder: listing.commonPrefixes()) {
            ret.add(folder.prefix());
        }

        return ret;
    }

    /**
     * Throw error when Download Error(Exception)
     *
     * @param comp CompletableFuture object
     * @throws FlowException
     */
    private void handleCompletableFutureException(ExecuteContext context, CompletableFuture<?> comp) throws FlowException {
        if (comp.isCompletedExceptionally()) {
            try {
                // get() rethrows the stored failure wrapped in ExecutionException, so the cause is
                // unwrapped below for mapping.
                comp.get();
            } catch (InterruptedException | ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof AwsServiceException){
                    if (context.isDebugInfoEnabled()){
                        context.debugInfo(((AwsServiceException)cause).awsErrorDetails().errorCode()
                                + " , " + e.getMessage(), e);
                    }
                    
                    throw createComponentExceptionByAwsServiceException((AwsServiceException)cause, 0x01, cause.getMessage());
                }else if(cause instanceof SdkClientException){
                    // Only SdkClientException maps to "301". Any other cause becomes the generic
                    // download error, keeping the original exception attached.
                    throw createComponentExceptionBySdkException((SdkException)cause, 0x02, "301");
                }else {
                    FlowException ex = new ComponentExceptionByMessageCode(this, ERROR_DOWNLOAD);
                    ex.setOriginalException(e);
                    throw ex;
                }
            }
        }
    }
    
    /**
     * Throw error when Download Directory Error(Exception)
     *
     * @param comp CompletableFuture object
     * @throws FlowException
     */
    private void handleCompletableFutureDirectoryDownloadException(ExecuteContext context, CompletableFuture<CompletedDirectoryDownload> comp) throws FlowException {
        try {
            // The future is already done here, so get() does not block.
            CompletedDirectoryDownload cdd = comp.get();
            
            // Individual file failures arrive in failedTransfers while the future itself completes
            // normally. Each failure is logged, then a single download error is raised.
            if (!cdd.failedTransfers().isEmpty()) {
                for (FailedFileDownload ffd : cdd.failedTransfers()) {
                    // The request or the exception may be absent, so the log line is written only
                    // when both exist.
                    if (ffd.request() != null && ffd.exception() != null) {
                        context.info("Failed to donwload. request : " + ffd.request().toString(), ffd.exception());
                    }
                }
                
                throw new ComponentExceptionByMessageCode(this, ERROR_DOWNLOAD);
            }
        } catch (InterruptedException | ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof AwsServiceException){
                if (context.isDebugInfoEnabled()){
                    context.debugInfo(((AwsServiceException)cause).awsErrorDetails().errorCode()
                            + " , " + e.getMessage(), e);
                }
                
                throw createComponentExceptionByAwsServiceException((AwsServiceException)cause, 0x01, cause.getMessage());
            }else if(cause instanceof SdkClientException){
                throw createComponentExceptionBySdkException((SdkException)cause, 0x02, "301");
            }else {
                FlowException ex = new ComponentExceptionByMessageCode(this, ERROR_DOWNLOAD);
                ex.setOriginalException(e);
                throw ex;
            }
        }
    }
}

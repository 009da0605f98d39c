/*
 * Uploads the last input stream as one object in an Amazon S3 bucket, then passes the input stream
 * on. doExecute first checks whether the key exists when overwriting is not allowed, then chooses
 * a content type: the ContentType property, or one derived from the stream type. putObject uploads
 * the bytes and, in rollback-delete mode, queues the key so that deleteProcess can remove the
 * uploaded object later. The getAccessInformation overrides apply the same region defaulting in
 * setRegion as the get component, using the context saved by doExecute.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelvonia.asteria.connection.CommonConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * 
 * Amazon S3 Put Component.
 * 
 */
public class S3PutComponent extends PutComponent implements S3Const {
    
    /** BucketName */
    private StringProperty _bucketName;
    /** ObjectName */
    private StringProperty _objectName;
    /** ContentType */
    private StringProperty _contentType;
    /** AllowOverwrite */
    private BooleanProperty _allowOverwrite;
    /** ExecuteContext */
    private ExecuteContext _context;
    /**
     * constructor.
     */
    public S3PutComponent() {
        super();
        
        getInputConnector().setAcceptType(511);
        // Only one input link is accepted, unlike the get component, which accepts any number.
        getInputConnector().setAcceptLinkCount(1);
        
        getOutputConnector().setAcceptType(511);
        
        _bucketName = new StringProperty("BucketName", true, true);
        _objectName = new StringProperty("ObjectName", true, true);
        _allowOverwrite = new BooleanProperty("AllowOverwrite", true, false, true);
        _contentType = new StringProperty("ContentType", false, true);
        registerComponentProperties(_bucketName, _objectName, _allowOverwrite, _contentType);
    }
    
    /**
     * getComponentName.
     */
    public String getComponentName() {
        return "AWS_S3(Put)";
    }
    
    /**
     * getServiceType.
     */
    protected int getServiceType() {
        return 1;
    }
    
    /**
     * object delete.
     * @param context ExecuteContext
     * @exception FlowException When error occurs.
     */
    protected void deleteProcess(ExecuteContext context) throws FlowException {
        // Unlike the get component, a failed delete here raises a FlowException and stops the
        // remaining deletes.
        for (DeleteEntry b : _deleteList) {
            deleteObject(context, b.getOwnerName(), b.getName());
        }
    }
    
    /**
     * Put the taget object.
     * @param context Execute context.
     * @return Processing continuance flag.(true：Continue /false：Do not continue)
     * @exception FlowException when error is occurred
     */
    protected boolean doExecute(ExecuteContext context) throws FlowException {
        // Saved so that setRegion can write debug output while access information is built.
        _context = context;

        boolean overWrite = _allowOverwrite.booleanValue();
        String bucketName = _bucketName.strValue();
        String objectName = _objectName.strValue();
        String contentType = _contentType.strValue();
        
        // input stream
        StreamDataObject[] streamArray = getInputConnector().getStreamArray();
        
        // Only the last stream of the array is uploaded. With no input stream nothing is sent, but
        // passStream still runs and true is returned.
        int len = streamArray.length;
        if (len > 0) {
            StreamDataObject stream = streamArray[len - 1];
            // The existence check runs only when overwriting is disallowed, and a found key fails
            // with message code 2 before any upload.
            if (!overWrite && existsObject(context, bucketName, objectName)) {
                throw new ComponentExceptionByMessageCode(this, "2",
                        "Bucket:" + bucketName + ", Object:" + objectName, 2);
            }
            
            // put file
            if (contentType == null || (contentType != null && contentType.length() == 0)) {
                // A null or empty ContentType property falls back to a type derived from the
                // stream type.
                contentType = getStreamContentType(stream);
            }
            putObject(context, bucketName, objectName, contentType, stream);
        }
        passStream();
        return true;
    }
    
    /**
     * Beforehand, confirm whether transfer to same object name.
     * @param context Execute context.
     * @return true if an object with the object name exists
     * @exception FlowException when error is occurred
     */
    private boolean existsObject(ExecuteContext context, String bucketName, String objectName) throws FlowException {
        final AmazonS3Client client = (AmazonS3Client) getServiceInterface(context);
        
        try {
            ListObjectsRequest arg = new ListObjectsRequest();
            arg.setBucketName(bucketName);
            // Listing by prefix also returns longer keys, for example "a.txt.bak" for "a.txt", so
            // the exact key is then compared against each returned summary.
            arg.setPrefix(objectName);
            ObjectListing objects = client.listObjects(arg);
            List<S3ObjectSummary> objs = objects.getObjectSummaries();
            return objs.stream().anyMatch(o -> objectName.equals(o.getKey()));
        } catch (AmazonServiceException e) {
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            throw new FlowException(e, 1);
        }
    }
    
    /**
     * Put object.
     * @param context Execute context.
     * @param stream StreamDataObject
     * @exception FlowException when error is occurred
     */
    private void putObject(ExecuteContext context, String bucketName, String objectName,
                           String contentType, StreamDataObject stream) throws FlowException {
        final AmazonS3Client client = (AmazonS3Client) getServiceInterface(context);
        
        try {                        
            // The whole stream is held as bytes, so the request metadata can declare its exact
            // content length.
            byte[] data = stream.byteValue();
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType(contentType);
            meta.setContentLength(data.length);
            // Text streams pass their character encoding on as the object's Content-Encoding; an
            // empty or null encoding is left unset.
            if (stream instanceof StreamDataText) {
                String enc = ((StreamDataText) stream).getEncoding();
                if (enc != null && enc.length() > 0) {
                    meta.setContentEncoding(enc);
                }
            }
            ByteArrayInputStream contents = new ByteArrayInputStream(data);
            client.putObject(new PutObjectRequest(bucketName, objectName, contents, meta));
            
            // The key is queued only after putObject returns, so a failed upload leaves nothing
            // for deleteProcess to remove.
            if (isRollbackDelete()) {
                addDeleteEntry(new DeleteEntry(bucketName, objectName));
            }
        } catch (AmazonServiceException e) {
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            throw new FlowException(e, 1);
        }
    }
    
    /**
     * Delete object.
     * @param context Execute context.
     * @exception FlowException when error is occurred.
     */
    private void deleteObject(ExecuteContext context, String bucketName, String objectName) throws FlowException {
        final AmazonS3Client client = (AmazonS3Client) getServiceInterface(context);
        
        try {
            client.deleteObject(bucketName, objectName);
        } catch (AmazonServiceException e) {
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            throw new FlowException(e, 1);
        }
    }
    
    /**
     * get StreamContentType.
     * @param stream StreamDataObject
     * @return contentType
     */
    private String getStreamContentType(StreamDataObject stream) {
        // Maps stream type codes to MIME types; any code that is not listed falls to the default
        // branch.
        String contentType;
        switch(stream.getType()) {
            case 1 :
            case 64 :
            case 128 :
                contentType = "application/octet-stream";
                break;
            case 2 :
            case 32 :
                contentType = "text/plain";
                break;
            case 4 :
                contentType = "text/html";
                break;
            case 8 :
            case 16 :
            case 256 :
                contentType = "application/xml";
                break;
            default :
                contentType = "application/octet-stream ";
        }
        return contentType;
    }


    /**
     * Each overload runs the superclass's AccessInformation through setRegion before returning it.
     */
    protected AccessInformation getAccessInformation(CommonConnection connection) throws FlowException {
        AccessInformation info = super.getAccessInformation(connection);
        setRegion(info);
        return info;
    }

    protected AccessInformation getAccessInformation(boolean useConnection, CommonConnection connection)
            throws FlowException {
        AccessInformation info = super.getAccessInformation(useConnection, connection);
        setRegion(info);
        return info;
    }

    protected AccessInformation getAccessInformation(ExecuteContext context) throws FlowException {
        AccessInformation info = super.getAccessInformation(context);
        setRegion(info);
        return info;
    }

    /**
     * Sets a default region only when none is configured and the V4 signing system property is
     * true. The region is read from asteria.aws.s3.region, with "ap-northeast-1" as fallback, and
     * debug output needs a saved context.
     */
    void setRegion(AccessInformation info) {
        String region = info.getRegion();
        if (_context != null && _context.isDebugInfoEnabled()) {
            _context.debugInfo("Region: " + region);
        }
        if (StringUtil.isEmpty(region) && (Boolean.getBoolean("com.amazonaws.services.s3.enableV4")
                || Boolean.getBoolean("com.amazonaws.services.s3.enforceV4"))) {
            String defaultRegion =  System.getProperty("asteria.aws.s3.region", "ap-northeast-1");
            if (_context != null && _context.isDebugInfoEnabled()) {
                _context.debugInfo("DefaultRegion: " + defaultRegion);
            }
            info.setRegion(defaultRegion);
        }
    }
    
}

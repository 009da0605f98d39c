/*
 * Reads objects from an Amazon S3 bucket and sends them out as stream data on the output
 * connector. doExecute takes one of three paths. When the object name has no regex characters and
 * no prefix is set, it fetches one key directly. Otherwise getObjectList lists the bucket page by
 * page, filters by the pattern and caps the result at MaxKeys; the matches are then either emitted
 * one per loop step through _loopList and doExecuteLoop, or joined into a single container stream.
 * Each fetch goes through getObject, which sets the Name, Size and ContentType stream properties
 * and, in commit-delete mode, queues the key for deleteProcess. The getAccessInformation overrides
 * pass region resolution through setRegion, which logs through the context saved by doExecute.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelvonia.asteria.connection.CommonConnection;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.Util;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

/**
 * 
 * Amazon S3 Get Component.
 * 
 */
public class S3GetComponent extends GetComponent implements S3Const {
    
    /**
     * Any of these characters makes an object name count as a regular expression, both in isRegexp
     * at run time and in the compiler check. Example: "log*.txt" contains '*' and becomes a
     * pattern, while "data.csv" holds only '.', which is not listed, so it is fetched as a literal
     * key.
     */
    protected static final String REGEX_CHARACTERS = "^$[]*+?|()";
    
    /**
     * Keys of the stream properties that getObject sets on each stream it builds from a fetched
     * object.
     */
    private static final String PROPERTY_NAME = "Name";
    private static final String PROPERTY_SIZE = "Size";
    private static final String PROPERTY_CONTENT_TYPE = "ContentType";
    
    private StringProperty _bucketName;
    private StringProperty _objectName;
    private StringProperty _prefix;
    
    private IntegerProperty _getCount;
    private IntegerProperty _maxKeys;
    
    /**
     * Summaries still to be emitted in loop mode. doExecute sets it only when looping with more
     * than one match, doExecuteLoop consumes it and doTerm clears it.
     */
    private LoopList<S3ObjectSummary> _loopList = null;
    
    /** ExecuteContext **/
    private ExecuteContext _context;
    
    /**
     * constructor.
     */
    public S3GetComponent() {
        super();
        getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);

        getOutputConnector().setAcceptType(511);
        
        _bucketName = new StringProperty("BucketName", true, true);
        _objectName = new StringProperty("ObjectName", false, true);
        _prefix = new StringProperty("Prefix", false, true);
        
        // GetCount defaults to 64; MaxKeys is registered separately in registerGetProperties.
        _getCount = new IntegerProperty("GetCount", true, true, 64L);
        
        registerComponentProperties(_bucketName, _objectName, _prefix, _getCount);
    }
    
    /**
     * getComponentName.
     */
    public String getComponentName() {
        return "AWS_S3(Get)";
    }
    
    /**
     * servie type.
     */
    protected int getServiceType() {
        return 1;
    }
    
    /**
     * register property.
     */
    protected void registerGetProperties() {
        super.registerGetProperties();
        
        // MaxKeys defaults to 0, which getObjectList treats, like any value not above zero, as no
        // cap on the number of listed objects.
        _maxKeys = new IntegerProperty("MaxKeys", false, true, 0L);
        
        registerComponentProperties(_maxKeys);
    }
    
    protected void doTerm(ExecuteContext context) {
        // Dropping the list here keeps a later execution from resuming a loop left over from a
        // previous run.
        _loopList = null;
    }
    
    /**
     * object delete.
     * 
     * @param context ExecuteContext
     * @exception FlowException When error occurs.
     */
    protected void deleteProcess(ExecuteContext context) throws FlowException {
        // Each failed delete is reported through context.error and the loop goes on, so one bad
        // entry does not stop the removal of the others.
        final AmazonS3Client client = (AmazonS3Client) getServiceInterface(context);
        for (DeleteEntry object : _deleteList) {
            try {
                client.deleteObject(object.getOwnerName(), object.getName());
            } catch (AmazonServiceException e) {
                context.error(object.toString(), e);
            } catch (AmazonClientException e) {
                context.error(object.toString(), e);
            }
        }
    }
    
    /**
     * Get the target object.
     * 
     * @param context Execute context.
     * @return Processing continuance flag.(true：Continue /false：Do not continue)
     * @exception FlowException when error is occurred
     */
    protected boolean doExecute(ExecuteContext context) throws FlowException {
        // Saved so that setRegion, which runs while getServiceInterface builds access information,
        // can write debug output.
        _context = context;
        
        String prefix = _prefix.strValue();
        Pattern pattern = null;
        
        // Only the object name decides regex mode; a name that does not compile has already been
        // rejected at compile time by ObjectGetCompiler.
        if (isRegexp(_objectName.strValue())) {
            pattern = Pattern.compile(_objectName.strValue());
        }
        
        // An empty prefix becomes null, so the single-object path can be chosen and the listing
        // request carries no prefix.
        if (prefix != null && prefix.length() == 0) {
            prefix = null;
        }
        String bucketName = _bucketName.strValue();
        int max = _maxKeys.intValue();
        // get single object
        if (pattern == null && (prefix == null || prefix.isEmpty())) {
            // exists object name
            setOutputStream(getObject(context, bucketName, _objectName.strValue()));
            return true;
        }

        // get multiple object
        LoopList<S3ObjectSummary> objects = getObjectList(context, bucketName, prefix, pattern, max);

        // when lines of loopList is zero
        int size = objects.size();
        
        // No listed object matched: either fail with message code 2, naming bucket, object and
        // prefix, or emit an empty stream, depending on the zero-exception setting.
        if (size == 0) {
            // when no data
            if (_zeroException.booleanValue() == true) {
                throw new ComponentExceptionByMessageCode(this, "2", "Bucket:" + bucketName + ", Object:"
                        + _objectName.strValue() + ", prefix:" + _prefix.strValue(), 2);
            }
            // output stream
            this.setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
            return true;
        }
        // loop processing
        if (this.isLoopProcess() && (size > 1)) {
            // The first summary is fetched now and the rest stay in _loopList for doExecuteLoop;
            // the return value reports whether the list is already empty after that pop.
            _loopList = objects;
            S3ObjectSummary o = _loopList.pop();
            getOutputConnector().setStream(getObject(context, o.getBucketName(), o.getKey()));
            return _loopList.isEmpty();
        }

        // join files
        if (size > 1) {
            // Every match is fetched in listing order and added to a container of the factory's
            // stream type, so downstream receives one combined stream.
            StreamFactory factory = this.getOutputConnector().getStreamFactory();
            StreamDataContainer container = new StreamDataContainer(factory.getType());
            for (int i = 0; i < size; ++i) {
                S3ObjectSummary o = objects.get(i);
                container.addStream(getObject(context, o.getBucketName(), o.getKey()));
            }
            getOutputConnector().setStream(container);
        } else {
            // Exactly one match, so it is emitted as a plain stream without a container.
            S3ObjectSummary o = objects.get(0);
            // output stream
            setOutputStream(getObject(context, o.getBucketName(), o.getKey()));
        }
        
        return true;
    }
    

    /**
     * Emits the next pending object and returns 0 once the list is drained, 1 otherwise. Example:
     * with three matches, doExecute emits the first, the next call emits the second and returns 1,
     * and the call after that emits the third and returns 0.
     */
    protected int doExecuteLoop(ExecuteContext context) throws FlowException {
        S3ObjectSummary o = _loopList.pop();

        getOutputConnector().setStream(getObject(context, o.getBucketName(), o.getKey()));

        return _loopList.size() == 0 ? 0 : 1;
    }
    
    /**
     * Lists the bucket in pages of up to 300 keys, using "/" as delimiter. Under the S3 listing
     * rules, keys lying below a further "/" after the prefix are therefore grouped as common
     * prefixes and never appear among the summaries collected here.
     */
    private LoopList<S3ObjectSummary> getObjectList(ExecuteContext context, String bucketName,
                                                    String prefix, Pattern pattern, int max) throws FlowException {

        final AmazonS3Client client = (AmazonS3Client) getServiceInterface(context);
        String marker = null;
        int objMax = 300;
        List<S3ObjectSummary> s3objects = new ArrayList<S3ObjectSummary>(objMax);
        try {
            do {
                ListObjectsRequest arg = new ListObjectsRequest();
                arg.setBucketName(bucketName);
                arg.setPrefix(prefix);
                arg.setDelimiter("/");
                arg.setMarker(marker);
                arg.setMaxKeys(objMax);

                ObjectListing objects = client.listObjects(arg);
                marker = objects.getNextMarker();
                List<S3ObjectSummary> objs = objects.getObjectSummaries();
                if (pattern != null) {
                    Iterator<S3ObjectSummary> itr = objs.iterator();
                    while (itr.hasNext()) {
                        S3ObjectSummary o = itr.next();
                        String name = o.getKey();
                        // The pattern is tested against the last path segment only, and the whole
                        // segment must match. Example: key "logs/a1.txt" is checked as "a1.txt".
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
                // Trims the last page to the cap. Example: max 5 with 3 already kept and a
                // filtered page of 4 adds only the first 2.
                if (max > 0 && (objs.size() + s3objects.size() > max)) {
                    int len = max - s3objects.size();
                    for (int i = 0; i < len; i++) {
                        s3objects.add(objs.get(i));
                    }
                } else {
                    s3objects.addAll(objs);
                }
                // An empty next marker is treated as the end of the listing, the same as null.
                if (marker != null && marker.isEmpty()) {
                    marker = null;
                }
            } while (marker != null && (max <= 0 || s3objects.size() < max));
            return new LoopList<S3ObjectSummary>(bucketName, s3objects, null);
        } catch (AmazonServiceException e) {
            if ( context.isDebugEnabled() ) {
                context.debug(e.getErrorCode() + " , " + e.getMessage() );
            }
            // A missing bucket becomes message code 2 naming the bucket; other service errors go
            // through createAWSException, and client-side errors are wrapped in a FlowException.
            if ("NoSuchBucket".equals(e.getErrorCode())) {
                throw new ComponentExceptionByMessageCode(this, "2",
                        "Bucket[" + bucketName + "]", 2);
            }
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            throw new FlowException(e);
        }
    }

    /**
     * Get object.
     * 
     * @param context Execute context.
     * @return StreamDataObject
     * @exception FlowException when error is occurred
     */
    private StreamDataObject getObject(ExecuteContext context, String bucketName, String objectKey) throws FlowException {
        // Reads the whole object into memory before building the stream. The delete entry is
        // queued only after that read succeeds, so deleteProcess removes only keys that were
        // actually delivered.
        final AmazonS3Client client = (AmazonS3Client) getServiceInterface(context);
        try {
            S3Object object = client.getObject(bucketName, objectKey);
            StreamDataObject stream = getOutputConnector().getStreamFactory().create(Util.toByteArray(object));
            ObjectMetadata meta = object.getObjectMetadata();

            if (isCommitDelete()) {
                addDeleteEntry(new DeleteEntry(bucketName, objectKey));
            }
            stream.putStreamProperty(PROPERTY_NAME, new Value(objectKey));
            stream.putStreamProperty(PROPERTY_SIZE, new Value(meta.getContentLength()));
            stream.putStreamProperty(PROPERTY_CONTENT_TYPE, new Value(meta.getContentType()));

            return stream;
        } catch (IOException e) {
            throw new FlowException(e);
        } catch (AmazonServiceException e) {
            if ( context.isDebugEnabled() ) {
                context.debug(e.getErrorCode() + " , " + e.getMessage() );
            }
            // A missing key or bucket either fails with message code 2 or yields an empty stream.
            // So on the single-object path a nonexistent key produces empty output unless the
            // zero-exception setting is on.
            if ("NoSuchKey".equals(e.getErrorCode()) || "NoSuchBucket".equals(e.getErrorCode())) {
                if (_zeroException.booleanValue() == true) {
                    throw new ComponentExceptionByMessageCode(this, "2",
                            "Bucket[" + bucketName + "] Object[" + objectKey + "]", 2);
                }
                return this.getOutputConnector().getStreamFactory().createEmptyStream();
            } else {
                throw createAWSException(e);
            }
        } catch (AmazonClientException e) {
            throw new FlowException(e, 1);
        }
    }
    
    /**
     * Returns false for null or empty input; otherwise true as soon as one character from
     * REGEX_CHARACTERS is found in the string.
     */
    protected boolean isRegexp(String exp) {
        boolean regexp = false;
        // set flag whether regular expression
        if (exp != null && exp.length() != 0) {
            for (char ch: REGEX_CHARACTERS.toCharArray()) {
                if (exp.indexOf(ch) != -1) {
                    regexp = true;
                    break;
                }
            }
        }
        return regexp;
    }

    /**
     * Each of the three overloads takes the AccessInformation built by the superclass and passes
     * it through setRegion before returning it.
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
     * Fills in a region only when none is set and the JVM system property enableV4 or enforceV4 is
     * true. The region then comes from system property asteria.aws.s3.region, or "ap-northeast-1"
     * if that is absent. Debug output appears only once doExecute has stored a context.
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
    
    /**
     * compiler.
     * 
     */
    class ObjectGetCompiler extends ComponentCompiler {
        
        /**
         * Compile-time checker bound to the enclosing component instance through
         * S3GetComponent.this.
         */
        ObjectGetCompiler() {
            super(S3GetComponent.this);
        }
        
        /**
         * compile processing.
         * @param el Text element
         * @return Component
         * @exception CompileException When error occurs
         */
        public Component compile(Element el) throws CompileException {
            // The superclass compile runs first, so its component is returned even when ObjectName
            // is empty or not a pattern. An object name with regex characters that does not
            // compile is reported through onError, not thrown.
            Component cmp = super.compile(el);
            
            // check object name
            String objectName = getPropertyValue(el, "ObjectName");
            if (objectName == null || objectName.length() <= 0) {
                return cmp;
            }
            
            // set flag whether regular expression
            boolean regexp = false;
            for (char ch: REGEX_CHARACTERS.toCharArray()) {
                if (objectName.indexOf(ch) != -1) {
                    regexp = true;
                    break;
                }
            }
            if (regexp) {
                try {
                	Pattern.compile(objectName);
                } catch(PatternSyntaxException e) {
                    onError(e);
                }
            }
            
            return cmp;
        }
        
    }
    
}

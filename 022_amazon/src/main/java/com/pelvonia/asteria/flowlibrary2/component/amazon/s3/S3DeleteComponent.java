package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.DeletedObject;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Error;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Deletes one named object, or every object under a prefix that matches the name pattern. It emits
 * one row per key with the key, a success flag and a message, and sets SuccessCount and
 * ErrorCount.
 */
public class S3DeleteComponent extends S3BaseComponent {
    // Component name
    private static final String COMPONENT_NAME = "AWS_S3Delete";

    // Property names
    private static final String PROP_SUCCESS_COUNT = "SuccessCount";
    private static final String PROP_ERROR_COUNT = "ErrorCount";

    // properties
    private IntegerProperty _successCount = new IntegerProperty(PROP_SUCCESS_COUNT, false, false);
    private IntegerProperty _errorCount = new IntegerProperty(PROP_ERROR_COUNT, false, false);

    // List to display the execution result of the loop process
    private List<Value[]> _loopList = null;

    /**
     * Constructor
     */
    public S3DeleteComponent() {
        // Register properties
        registerComponentProperties(_successCount, _errorCount);
    }

    /**
     * get component name
     *
     * @return component name
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * execute component
     *
     * @param context Execution context
     * @return Whether the component process is complete
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        // Get prefix from property
        String prefix = getPrefix(_prefix.strValue());

        // Get Object Name
        String objectName = _objectName.strValue();

        // Do a required check with the Prefix/ObjectName property
        requiredCheck(prefix, objectName);

        // Get bucket name
        String bucketName = _bucketName.strValue();

        // Prepare the S3Objects to be deleted
        List<S3Object> objects = null;
        // A plain name with no prefix is looked up directly. Any other combination lists under the
        // prefix and filters by the name pattern.
        if (prefix == null && !isRegexp(objectName)) {
            objects = getObject(context, bucketName, objectName);
        } else {
            objects = getObjectList(context, bucketName, prefix, getPattern(objectName), prefix, 0);
        }

        // If the number of lists is 0
        if (objects.size() == 0) {
            // When [S3 object not found]
            if (_zeroException.booleanValue()) {
                // throw ComponentException
                throw new ComponentExceptionByMessageCode(this, "2",
                        "Bucket[" + bucketName + "], Object[" + objectName + "], Prefix[" + _prefix.strValue() + "]", 4);
            }
            //When [S3 object not found] is [false]
            setOutputStream(this.getOutputConnector().getStreamFactory().createEmptyStream());
            // When nothing matched and the zero-match exception is off, the component completes
            // with an empty stream instead of failing.
            return true;
        }

        // Split the keys to be deleted into batches of up to 1000

        int cnt = 0;
        List<String> list = new ArrayList<>();
        List<List<String>> objKeyList = new ArrayList<>();
        // Sorting before batching decides which keys share a request, and so which keys a later
        // cancellation covers.
        Collections.sort(objects, new S3ObjectComparator());
        for (S3Object object : objects) {
            list.add(object.key());
            cnt++;
            // 1000 keys is the per-request limit of the S3 multi-object delete. For example, 2500
            // keys become batches of 1000, 1000 and 500.
            if (cnt == 1000) {
                objKeyList.add(list);
                cnt = 0;
                list = new ArrayList<>();
            }
        }
        // This keeps the trailing partial batch. With an exact multiple of 1000 the list is empty
        // and is not added.
        if (!list.isEmpty()) {
            objKeyList.add(list);
        }

        // Execute deletion and receive a list of deletion results
        List<Value[]> values = deleteObjects(context, objKeyList);

        // In case of loop processing and the number of values to return is more than one
        if (isLoopProcess() == true && values.size() > 1) {
            // Set list to output
            _loopList = values;

            // Create output stream (1 row)
            setOutputStream(createOutputStream());

            // return processing is incomplete
            return false;
        }

        // Set records generated from values to output stream
        setOutputStream(((StreamFactoryRecord) getOutputConnector().getStreamFactory()).create(values));

        // Processing completion
        return true;
    }

    /**
     * loop execution process
     *
     * @param context Execution context
     * @return Whether the component process is complete
     */
    public int executeLoop(ExecuteContext context) throws FlowException {
        // Create output stream (1 row)
        setOutputStream(createOutputStream());

        // Determines the completion of component processing according to the number of _loopList
        // 0: processing completion, 1: not completion
        return (_loopList.size() == 0 ? 0 : 1);
    }
    
    /**
     * Delete Object
     *
     * @param context Execution context
     * @param objectKeysList Deletion target S3Object key list
     * @return Deleted list
     */
    private List<Value[] > deleteObjects(ExecuteContext context, List<List<String>> objectKeysList) throws ComponentException {
        S3Client client = getS3Client(context);
        // A LinkedList is used because createOutputStream repeatedly removes the head element.
        List<Value[] > returnValues = new LinkedList<>();
        int successCount = 0; 
        int errorCount = 0;
        // After the first batch that throws, later batches are never sent. Their keys are reported
        // as errors with the message "cancel".
        boolean doCancelRequest = false;    // true: cancel

        for (List<String> keys : objectKeysList) {
            if (doCancelRequest) {
                // [Canceled delete request] does not call API. Generate error information for all delete targets.
                errorCount += addErrorResultValues(returnValues, keys, "cancel");
                continue;
            }

            try {
                DeleteObjectsRequest req = DeleteObjectsRequest.builder()
                    .bucket(_bucketName.strValue())
                    .delete(Delete.builder()
                                .objects(keys.stream()
                                    .map(s -> ObjectIdentifier.builder().key(s).build())
                                    .toArray(ObjectIdentifier[]::new)).build()).build();

                // Per-key failures come back in errors() rather than as an exception, so one
                // request can yield both success and error rows.
                DeleteObjectsResponse res = client.deleteObjects(req);

                // Add the success information to the deletion result and then 
                // add the error information to the delete result.
                successCount += addSuccessResultValues(returnValues, res.deleted());
                errorCount += addErrorResultValues(returnValues, res.errors());

            } catch (AwsServiceException e) {
                //Cancel the delete request to treat it as an error
                errorCount += addErrorResultValues(returnValues, keys, e.getMessage());
                // The whole failed batch is counted as errors, carrying the exception message.
                doCancelRequest = true;
            } catch (SdkException e) {
                //Cancel the delete request to treat it as an error
                errorCount += addErrorResultValues(returnValues, keys, e.getMessage());
                doCancelRequest = true;
            }
        }

        // Sort the delete results using key comparator
        Collections.sort(returnValues, new S3ObjectKeyComparator());

        // Set the deletion result to the property
        _successCount.setValue(successCount);
        _errorCount.setValue(errorCount);

        // Rows are sorted after all batches, so their order does not depend on which batches
        // failed or were cancelled.
        return returnValues;
    }

    /**
     * Create a deletion result of success information.
     *
     * @param returnValues List to which the create result is added
     * @param deletedObjects Array of DeletedObjects
     * @return Number of deleted S3Objects
     */
    private int addSuccessResultValues(List<Value[] > returnValues, List<DeletedObject> deletedObjects) {
        for (DeletedObject obj : deletedObjects) {
            returnValues.add(createValues(obj.key(), true, ""));
        }
        return deletedObjects.size();
    }

    /**
     * Create a deletion result of error information.
     *
     * @param returnValues List to which the create result is added
     * @param errors Array of Errors
     * @return Number of errors
     */
    private int addErrorResultValues(List<Value[] > returnValues, List<S3Error> errors) {
        for (S3Error error : errors) {
            returnValues.add(createValues(error.key(), false, error.message()));
        }
        return errors.size();
    }

    /**
     * Create a deletion failure result.
     *
     * @param returnValues List to which the create result is added
     * @param keys S3Object key
     * @param message Error message
     * @return Number of S3Objects that failed to be deleted
     */
    private int addErrorResultValues(List<Value[] > returnValues, List<String> keys, String message) {
        for (String key : keys) {
            returnValues.add(createValues(key, false, message));
        }
        return keys.size();
    }

    /**
     * Create a deletion result
     *
     * @param key S3Object key
     * @param result Deletion result (Success:true/fail:false)
     * @param message Error message
     * @return One row data of the deletion result
     */
    private Value[] createValues(String key, boolean result, String message) {
        // Row layout is key, result flag, message. The message is empty on success.
        Value[] values = new Value[3];
        values[0] = new Value(key);
        values[1] = new Value(result);
        values[2] = new Value(message);

        return values;
    }

    /**
     * Create Outputstream
     *
     * @return Data stream to output
     */
    private StreamDataObject createOutputStream() throws StreamException {

        // Create a list that will contain only the first deletion result
        List<Value[] > retList = new ArrayList<>();
        // Each call consumes one row. executeLoop checks the size afterwards, so it reports
        // completion on the call that removes the last row.
        retList.add(_loopList.remove(0));

        return ((StreamFactoryRecord) this.getOutputConnector().getStreamFactory()).create(retList);
    }
}

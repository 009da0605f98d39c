/*
 * Deletes Slack messages, one per input record. Each record's Timestamp field is posted with the
 * channel to chat.delete through doExecute, and the JSON reply is checked by checkResponse. On
 * success, the output is a record stream of (true, timestamp) rows plus a StatusCode variable
 * taken from the last reply. On the first failure the loop stops, and the failing record and every
 * record after it are marked false. That stream is attached to the thrown exception, together with
 * the HTTP status line and body when a reply exists.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.google.gson.JsonSyntaxException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.network.rest.json.SlackResponseJsonOfDelete;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SlackDeleteComponent extends SlackComponentBase {

    public static final String COMPONENT_NAME = "SlackDelete";
    private static final String TIMESTAMP_FIELD = "Timestamp";
    private static final String TIMESTAMP_ARG_NAME = "ts";
    private static final String SLACK_URL_DELETE = "chat.delete";
    private static final String ERROR_CODE_INVALID_FIELD_VALUE_OF_INPUT_STREAM_RECORD = "4";
    /**
     * checkResponse treats this error as success, so a message that is already gone still counts
     * as deleted.
     */
    private static final String SLACK_ERROR_MESSAGE_NOT_FOUND = "message_not_found";

    /**
     * Accepts exactly one input link and no container stream.
     */
    public SlackDeleteComponent() {
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptContainer(false);
        getInputConnector().setAcceptType(511);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext context) throws FlowException {

        String encoding = ENCODING;

        StreamDataObject is = getInputConnector().getStream();

        HttpLogger log = null;
        if (context.isDebugInfoEnabled()) {
            log = new SlackComponentBase.Logger(context);
        }

        Record record = is.getRecord();
        int len = is.getRecordCount();
        // Output rows, sized for one row per input record.
        ArrayList<Value[]> list = new ArrayList<Value[]>(len);

        // Reused for every record; its single ts entry is overwritten each time.
        Map<String,String> deleteParam = new HashMap<String,String>();
        HttpResponse response = null;

        try {

            ExecutionInfo info = initializeExecutionInfo(context);

            HttpClient client = initializeHttpClient(info);

            // One request object is built and reused for every record.
            HttpRequest request = new HttpRequest(HttpMethod.POST, slackApiUrl(SLACK_URL_DELETE));
            setHeaders(request, info);

            for (; record != null; record = record.nextRecord()) {
                Value valueOfTimestamp = record.getValue(TIMESTAMP_FIELD);
                // A null Timestamp fails the whole run with code 4 before any request is sent for
                // that record.
                if (valueOfTimestamp.isNull()) {
                    throw new ComponentExceptionByMessageCode(this,
                            ERROR_CODE_INVALID_FIELD_VALUE_OF_INPUT_STREAM_RECORD);
                }
                String ts = valueOfTimestamp.strValue();
                deleteParam.put(TIMESTAMP_ARG_NAME, ts);

                // Rebuilds the form body for this record, holding the channel and ts.
                setPostParameters(request, encoding, deleteParam, info);

                response = doExecute(context, request, client, log, info);

                checkResponse(response, encoding);

                // Added only after the reply passes checkResponse, so a failing record is not yet
                // in the list when the catch block runs.
                list.add(new Value[]{new Value(true), valueOfTimestamp});
            }
            StreamFactoryRecord factory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();
            StreamDataObject os = factory.create(list);
            // With zero input records, no request is made, the output is an empty record list and
            // no StatusCode variable is set.
            if (response != null) {
                os.putStreamVariable(STREAM_VARIABLE_STATUS_CODE, new Value(response.getStatusCode()));
            }

            setOutputStream(os);
            return true;

        } catch (Exception e) {
            // Flow exceptions keep their own code; any other exception becomes code 9 carrying its
            // message.
            FlowException exceptionToThrow = e instanceof FlowException ?
                    (FlowException) e :
                    new ComponentExceptionByMessageCode(this, ERROR_CODE_SLACK_OTHER_ERROR, e.getMessage());

            // Continues from the record that failed, so it and every later record get false. If
            // the failure came before the loop, that is every record.
            for (; record != null; record = record.nextRecord()) {
                list.add(new Value[]{new Value(false), record.getValue(TIMESTAMP_FIELD)});
            }

            StreamFactoryRecord factory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();
            StreamDataObject os = factory.create(list);
            // When the failure came before doExecute returned, response still holds an earlier
            // record's reply. For example, a null Timestamp on the second record attaches the
            // first record's status.
            if (response != null) {
                exceptionToThrow.addParam(HTTP_STATUS_LINE_PARAMETER, new Value(response.getStatusLine()));
                exceptionToThrow.addParam(HTTP_BODY_PARAMETER, new Value(response.getBody()));
                os.putStreamVariable(STREAM_VARIABLE_STATUS_CODE, new Value(response.getStatusCode()));
            }

            exceptionToThrow.setStream(os);
            throw exceptionToThrow;
        }
    }

    /**
     * Fails with code 1 and STATE_API_FAILED on an unsuccessful HTTP status (the status line is
     * the message), a missing body, or a JSON reply that is not ok.
     */
    private void checkResponse(HttpResponse response, String encoding) throws ComponentException {
        if (!response.getSuccessful()) {
            throw new ComponentExceptionByMessageCode(
                    this, ERROR_CODE_API_FAILED, response.getStatusLine(), STATE_API_FAILED);
        }

        byte[] body = response.getBody();
        if (body == null) {
            throw new ComponentExceptionByMessageCode(
                    this, ERROR_CODE_API_FAILED, "no response", STATE_API_FAILED);
        }
        try {
            String responseString = new String(body, encoding);
            SlackResponseJsonOfDelete responseJson =
                    _gson.fromJson(responseString, SlackResponseJsonOfDelete.class);
            // A reply without an ok field, such as {}, fails with the whole body as the message.
            if (responseJson.getOk() == null) {
                throw new ComponentExceptionByMessageCode(
                        this, ERROR_CODE_API_FAILED, responseString, STATE_API_FAILED);
            }
            // When ok is false, an error of message_not_found is accepted; any other error string,
            // or no error at all, fails.
            if (!responseJson.getOk()) {
                if (responseJson.getError() == null) {
                    throw new ComponentExceptionByMessageCode(
                            this, ERROR_CODE_API_FAILED, responseString, STATE_API_FAILED);
                } else if (!responseJson.getError().equals(SLACK_ERROR_MESSAGE_NOT_FOUND)) {
                    throw new ComponentExceptionByMessageCode(
                            this, ERROR_CODE_API_FAILED, responseJson.getError(), STATE_API_FAILED);
                }
            }
            return;
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // A body that cannot be decoded, or malformed JSON, maps to code 9.
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_SLACK_OTHER_ERROR, e.getMessage());
        }
    }
}

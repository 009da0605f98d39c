/*
 * Lists every SNS topic visible to the client by following list-topics pagination, and turns each
 * topic into a record whose fields are filled by field name from the output connector's field
 * definition. execute gathers all pages into one list. It then does one of three things: fails or
 * emits an empty stream when no topics are found; emits all records at once; or, when loop
 * processing is on and there is more than one record, keeps the rest in _loopList and hands out
 * one record per call. executeLoop continues that hand-out, so it depends on execute having filled
 * _loopList first.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.ListTopicsRequest;
import software.amazon.awssdk.services.sns.model.ListTopicsResponse;
import software.amazon.awssdk.services.sns.model.Topic;

public class SNSListTopicComponent extends SNSComponent {
    private static final String COMPONENT_NAME = "AWS_SNSListTopic";
    /**
     * Message code raised when no topics are found and CountZeroException is on.
     */
    private static final String CODE_NOT_FOUND = "401";

    private static final String PROP_LOOP_PROCESS = "LoopProcess";
    private static final String PROP_COUNT_ZERO_EXCEPTION = "CountZeroException";
    private static final String PROP_RECORD_NOT_FOUND_EXCEPTION = "RecordNotFoundException";

    private static final String FIELD_KEY_NAME = "Name";
    private static final String FIELD_KEY_ARN = "TopicArn";

    private BooleanProperty _loop = new BooleanProperty(PROP_LOOP_PROCESS, true, false, false); //$NON-NLS-1$
    private BooleanProperty _zeroException = new BooleanProperty(PROP_COUNT_ZERO_EXCEPTION, true, false, true); //$NON-NLS-1$
    private ExceptionProperty _recordNotFoundException = new ExceptionProperty(PROP_RECORD_NOT_FOUND_EXCEPTION, 4);

    /**
     * Records still to be emitted in loop mode, drained from the front; it stays null unless
     * execute takes the loop path.
     */
    private List<Value[]> _loopList = null;


    public SNSListTopicComponent() {
        registerComponentProperties(_loop, _zeroException, _recordNotFoundException);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext context) throws FlowException {
        try {
            List<Value[]> list = new ArrayList<Value[]>();
            addTopics(context, null, list);

            // With no topics, CountZeroException decides between failing with code "401" and
            // finishing with an empty stream.
            if (list.size() == 0) {
                if (_zeroException.booleanValue()) {
                    throw new ComponentExceptionByMessageCode(this, CODE_NOT_FOUND, 4);
                } else {
                    setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
                    return true;
                }
            }

            // A single record never starts a loop. Example with 3 topics: execute emits topic 1
            // and leaves 2. The first executeLoop emits topic 2 and returns 1. The second emits
            // topic 3, finds the list empty and returns 0.
            if (isLoopProcess() && list.size() > 1) {
                _loopList = list;

                setOutputStream(createOutputStream());

                return false;
            }

            setOutputStream(((StreamFactoryRecord) getOutputConnector().getStreamFactory()).create(list));

            return true;

        } catch (AwsServiceException e) {
            if (context.isDebugInfoEnabled()) {
                context.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
            }

            throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
        } catch(SdkException e) {
            throw createComponentExceptionBySdkException(e, 2, "301");
        }
    }

    /**
     * Fetches one page, appends its records, and recurses with the response's next token until
     * that token is empty; the first call passes null so no token is sent, and recursion depth
     * grows with the number of pages.
     */
    private void addTopics(ExecuteContext context, String nextToken, List<Value[]> list) throws ComponentException {
        SnsClient sns = getSnsClient(context);

        ListTopicsRequest.Builder req = ListTopicsRequest.builder();
        if (!StringUtil.isEmpty(nextToken)) req.nextToken(nextToken);

        ListTopicsResponse res = sns.listTopics(req.build());
        list.addAll(createList(res.topics()));

        if (!StringUtil.isEmpty(res.nextToken())) {
            addTopics(context, res.nextToken(), list);
        }
    }

    /**
     * Keeps the response's topic order; the field definition is read again for each topic.
     */
    private List<Value[]> createList(List<Topic> subscriptions) {
        List<Value[]> list = new LinkedList<Value[]>();

        for (Topic topic : subscriptions) {
            list.add(createTopicRecord(topic, getOutputConnector().getStreamFactory().getFieldDefinition()));
        }

        return list;
    }

    /**
     * Builds one value per defined field in the same positions: TopicArn gets the full ARN, Name
     * gets the text after the ARN's last colon (for example "a:b:orders" gives "orders"), and any
     * other field gets an empty string.
     */
    private Value[] createTopicRecord(Topic topic, FieldDefinition fieldDefinition) {
        Value[] values = new Value[fieldDefinition.getFieldCount()];

        for (int i = 0 ; i < fieldDefinition.getFieldCount() ; i++) {
            Field field = fieldDefinition.getField(i);
            String fieldName = field.getName();

            switch (fieldName) {
                case FIELD_KEY_ARN:
                    values[i] = new Value(topic.topicArn());
                    break;

                case FIELD_KEY_NAME:
                    values[i] = new Value(Util.getTopicNameFromArn(topic.topicArn()));
                    break;

                default:
                    values[i] = new Value("");
                    break;
            }
        }

        return values;
    }

    /**
     * Emits the next stored record; must only follow an execute call that took the loop path.
     */
    @Override
    public int executeLoop(ExecuteContext context) throws FlowException {
        setOutputStream(createOutputStream());

        // 0 ends the loop, 1 requests another iteration
        return (_loopList.size() == 0) ? 0 : 1;
    }

    /**
     * Removes and wraps the head of _loopList as a one-record stream; the list must not be empty,
     * which executeLoop ensures by returning 0 once it is drained.
     */
    private StreamDataObject createOutputStream()
            throws StreamException {

        List<Value[]> retList = new ArrayList<Value[]>();
        retList.add(_loopList.remove(0));

        return ((StreamFactoryRecord) getOutputConnector().getStreamFactory()).create(retList);
    }

    private boolean isLoopProcess() {
        return _loop.booleanValue();
    }

    /**
     * Reports the LoopProcess setting, treating a missing property as false.
     */
    @Override
    public boolean loopPossibility() {
        return (_loop != null) ? isLoopProcess() : false;
    }
}

/*
 * Lists every subscription of the SNS topic named by TopicArn and emits them as record streams.
 * execute collects all pages through addSubscriptions, which follows nextToken recursively and
 * maps each Subscription onto the output field definition (createList, createSubscriptionRecord).
 * No subscriptions means either a "401" exception or an empty stream, depending on
 * CountZeroException. In loop mode with two or more records, the list is stored in _loopList.
 * execute emits the first record, and executeLoop then emits one more per call. AWS failures map
 * to exception codes 1 and 2.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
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
import software.amazon.awssdk.services.sns.model.ListSubscriptionsByTopicRequest;
import software.amazon.awssdk.services.sns.model.ListSubscriptionsByTopicResponse;
import software.amazon.awssdk.services.sns.model.Subscription;

/**
 * Amazon Simple Notification Service(SNS)のSubscriptionリストを出力するコンポーネント
 *
 */
public class SNSListSubscriptionComponent extends SNSComponent {

    // コンポーネント名
	private static final String COMPONENT_NAME = "AWS_SNSListSubscription";

    // エラーコード
	private static final String CODE_NOT_FOUND                      = "401"; // データなしメッセージコード
    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND  = "2";   // 必須プロパティ未定義エラー

    // プロパティ名
	private static final String PROP_TOPIC_ARN                      = "TopicArn";       // Topic ARN
    private static final String PROP_LOOP_PROCESS                   = "LoopProcess";
    private static final String PROP_COUNT_ZERO_EXCEPTION           = "CountZeroException";
    private static final String PROP_RECORD_NOT_FOUND_EXCEPTION     = "RecordNotFoundException";

    /**
     * Output field names that createSubscriptionRecord fills. "TopicArn" here is an output field
     * name, separate from the input property PROP_TOPIC_ARN that has the same text.
     */
    private static final String FIELD_KEY_ENDPOINT          = "Endpoint";
    private static final String FIELD_KEY_OWNER             = "Owner";
    private static final String FIELD_KEY_PROTOCOL          = "Protocol";
    private static final String FIELD_KEY_SUBSCRIPTION_ARN  = "SubscriptionArn";
    private static final String FIELD_KEY_TOPIC_ARN         = "TopicArn";


    private StringProperty _topicArn;

    private BooleanProperty         _loop;
    private BooleanProperty         _zeroException;
    private ExceptionProperty       _recordNotFoundException;
    /**
     * Pending records for loop mode. execute assigns this list, and createOutputStream removes one
     * record from its front per emitted stream.
     */
    private List<Value[]>          _loopList = null;

    /**
     * コンストラクタ
     */
    public SNSListSubscriptionComponent() {
        super();

        // プロパティの登録
        _topicArn                 = new StringProperty(PROP_TOPIC_ARN, true, true);
        _loop                    = new BooleanProperty(PROP_LOOP_PROCESS, true, false, false);
        _zeroException           = new BooleanProperty(PROP_COUNT_ZERO_EXCEPTION, true, false, true);
        _recordNotFoundException = new ExceptionProperty(PROP_RECORD_NOT_FOUND_EXCEPTION, 4);

        registerComponentProperties(_loop, _zeroException, _recordNotFoundException);
        // The topic ARN is registered after the loop and exception properties, in its own call.
        registerComponentProperties(_topicArn);

    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext ec) throws FlowException {

        // _topicArn必須チェック
        if (StringUtil.isEmpty(_topicArn.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_TOPIC_ARN);
        }

    	try {

    		// This list also becomes _loopList in loop mode. Being a LinkedList, removing from its
    		// front in createOutputStream does not shift elements.
    		List<Value[]> list = new LinkedList<Value[]>();

            // A null token means the first page. addSubscriptions appends every page's records to
            // list.
            addSubscriptions(ec, _topicArn.strValue(), null, list);

    		// データなしチェック
            if (list.size() == 0) {
                // An empty topic either fails with message code "401" when CountZeroException is
                // true, or emits an empty stream and returns true.
                if (_zeroException.booleanValue() == true) {
                        throw new ComponentExceptionByMessageCode(this, CODE_NOT_FOUND, 4);
                } else {
                	setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
                    return true;
                }
            }

            // ループ処理かつレコード分割が必要な場合
            if (isLoopProcess() == true && list.size() > 1) {
                // With LoopProcess on and more than one record, only the first record goes out now
                // and false is returned. executeLoop emits the rest. A single record skips this
                // branch even in loop mode.
                _loopList = list;
                setOutputStream(createOutputStream());
                return false;
            }

            // All records go out in one stream. This requires the output factory to be a
            // StreamFactoryRecord.
            setOutputStream(((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(list));

    	} catch (AwsServiceException e) {
    		if (ec.isDebugInfoEnabled()) {
    			// Debug output joins the AWS error code and message with " , ", and is produced
    			// only when enabled.
    			ec.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
    		}
    		throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
        } catch (SdkException e) {
			// AwsServiceException is caught above because it is a subclass of SdkException. This
			// clause gets the remaining SDK failures.
			throw createComponentExceptionBySdkException(e, 2, "301");
		}

    	return true;
    }

    /**
     * nextTokenを辿ってTopicのSubscriptionを全件取得し、レコードとしてlistに追加する。
     */
    private void addSubscriptions(ExecuteContext ec, String topicArn, String nextToken, List<Value[]> list) throws ComponentException {

        ListSubscriptionsByTopicResponse res = null;

        ListSubscriptionsByTopicRequest.Builder reqBuilder = ListSubscriptionsByTopicRequest.builder();
        reqBuilder.topicArn(topicArn);
        // nextToken is set only when non-empty, so the first request, which has a null token,
        // starts at page one.
        if (! StringUtil.isEmpty(nextToken)) {
            reqBuilder.nextToken(nextToken);
        }

        SnsClient sns = getSnsClient(ec);
        // One request per page, each using the client freshly obtained from the context.
        res = sns.listSubscriptionsByTopic(reqBuilder.build());

        list.addAll(createList(res.subscriptions()));

        // The recursion continues while the response carries a token. For example, with two pages
        // the first call appends page 1, recurses with its token, and the nested call appends page
        // 2 and stops.
        if (! StringUtil.isEmpty(res.nextToken())) {
            addSubscriptions(ec, topicArn, res.nextToken(), list);
        }
    }

    /**
     * Subscriptionリストからレコードリストを作成する。
     * @param subscriptions Subscriptionのリスト
     * @return レコードのリスト
     */
    private List<Value[]> createList(List<Subscription> subscriptions) {
        List<Value[]> list = new ArrayList<Value[]>();
        for (Subscription s : subscriptions) {
            // The field definition is re-read for each subscription. Each record has exactly one
            // value per output field.
            list.add(createSubscriptionRecord(s, getOutputConnector().getStreamFactory().getFieldDefinition()));
        }
        return list;
    }

    /**
     * Subscriptionレコードを作成する。
     * @param subscription Subscription
     * @param fieldDefinition フィールド定義
     * @return Subscriptionレコード
     */
    private Value[] createSubscriptionRecord(Subscription subscription, FieldDefinition fieldDefinition) {
        // The array length equals the output field count, so the positions of values match the
        // field order.
        Value[] values = new Value[fieldDefinition.getFieldCount()];
        String fieldName;
        Field field;
        for (int i = 0; i < fieldDefinition.getFieldCount(); i++) {
            field = fieldDefinition.getField(i);
            fieldName = field.getName();
            switch (fieldName) {
                case FIELD_KEY_ENDPOINT:
                    // Each known field copies the matching Subscription getter directly, with no
                    // attribute map involved.
                    values[i] = new Value(subscription.endpoint());
                    break;
                case FIELD_KEY_OWNER:
                    values[i] = new Value(subscription.owner());
                     break;
                case FIELD_KEY_PROTOCOL:
                    values[i] = new Value(subscription.protocol());
                     break;
                case FIELD_KEY_SUBSCRIPTION_ARN:
                    values[i] = new Value(subscription.subscriptionArn());
                     break;
                case FIELD_KEY_TOPIC_ARN:
                    values[i] = new Value(subscription.topicArn());
                     break;
                default:
                    // Fields the component does not recognise get an empty string rather than
                    // being left unset.
                    values[i] = new Value("");
                    break;
            }
        }
        return values;
    }


    /**
     * Emits the next stored record. It returns 1 while records remain and 0 once the last has been
     * sent. For example, with four records execute emits #1, and executeLoop calls then return 1,
     * 1 and 0 as #2, #3 and #4 go out.
     */
    public int executeLoop(ExecuteContext ec) throws FlowException {

        setOutputStream(createOutputStream());
        return  _loopList.size() == 0 ? 0 : 1;
    }


    private StreamDataObject createOutputStream() throws StreamException {
        List<Value[]> retList = new ArrayList<Value[]>();
        // Taking the head removes the record from _loopList, so the size checked by executeLoop
        // counts only unsent records.
        retList.add(_loopList.remove(0));
        return ((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(retList);
    }

    /**
     * ループ処理を行うかを返す。
     * @return ループ処理を行う場合、true、行わない場合、false
     */
    private boolean isLoopProcess() {
        return _loop.booleanValue();
    }

    /**
     * ループの可能性があるかを返す。
     * @return ループの可能性がある場合、true、ない場合、false
     */
    public boolean loopPossibility() {
        // A null _loop yields false. Otherwise the LoopProcess property decides.
        return _loop != null ? isLoopProcess() : false;
    }

}

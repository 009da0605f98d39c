/*
 * Lists every endpoint of the SNS platform application named by PlatformApplicationArn and emits
 * them as record streams. execute gathers all pages through addEndpoints, which follows nextToken
 * recursively and turns each Endpoint into a Value array laid out by the output field definition
 * (createList, createEndpointRecord). An empty result either throws message code "401" or emits an
 * empty stream, depending on CountZeroException. With LoopProcess on and two or more records, the
 * records are parked in _loopList. execute emits the first record, and each executeLoop call emits
 * the next. AWS errors map to codes 1 and 2 as in the other SNS components.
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
import software.amazon.awssdk.services.sns.model.Endpoint;
import software.amazon.awssdk.services.sns.model.ListEndpointsByPlatformApplicationRequest;
import software.amazon.awssdk.services.sns.model.ListEndpointsByPlatformApplicationResponse;

/**
 * Amazon Simple Notification Service(SNS)のEndpointリストを出力するコンポーネント
 *
 */
public class SNSListEndpointComponent extends SNSComponent {

    // コンポーネント名
	private static final String COMPONENT_NAME = "AWS_SNSListEndpoint";

    // エラーコード
	private static final String CODE_NOT_FOUND                      = "401"; // データなしメッセージコード
    private static final String ERROR_CODE_REQUIRED_PROP_NOT_FOUND  = "2";   // 必須プロパティ未定義エラー

    // プロパティ名
	private static final String PROP_PLATFORM_APPLICATION_ARN        = "PlatformApplicationArn";
    private static final String PROP_LOOP_PROCESS                   = "LoopProcess";
    private static final String PROP_COUNT_ZERO_EXCEPTION           = "CountZeroException";
    private static final String PROP_RECORD_NOT_FOUND_EXCEPTION     = "RecordNotFoundException";

    /**
     * Output field names that createEndpointRecord recognises. Any other field name in the output
     * definition receives an empty string.
     */
    private static final String FIELD_KEY_USER_DATA         = "CustomUserData";
    private static final String FIELD_KEY_ENABLED           = "Enabled";
    private static final String FIELD_KEY_ENDPOINT          = "Endpoint";
    private static final String FIELD_KEY_TOKEN             = "Token";



    private StringProperty _platformAppArn;

    private BooleanProperty         _loop;
    private BooleanProperty         _zeroException;
    private ExceptionProperty       _recordNotFoundException;
    /**
     * Records still waiting to be emitted in loop mode. execute sets this list, and each
     * createOutputStream call removes its head, so it shrinks by one per emitted record.
     */
    private List<Value[]>          _loopList = null;

    /**
     * コンストラクタ
     */
    public SNSListEndpointComponent() {
        super();

        // プロパティの登録
        _platformAppArn          = new StringProperty(PROP_PLATFORM_APPLICATION_ARN, true, true);

        _loop                    = new BooleanProperty(PROP_LOOP_PROCESS, true, false, false);
        _zeroException           = new BooleanProperty(PROP_COUNT_ZERO_EXCEPTION, true, false, true);
        _recordNotFoundException = new ExceptionProperty(PROP_RECORD_NOT_FOUND_EXCEPTION, 4);

        registerComponentProperties(_loop, _zeroException, _recordNotFoundException);
        // The ARN is registered in a separate call after the loop and exception properties.
        registerComponentProperties(_platformAppArn);

    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean execute(ExecuteContext ec) throws FlowException {

        // _platformAppArn必須チェック
        if (StringUtil.isEmpty(_platformAppArn.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_REQUIRED_PROP_NOT_FOUND, PROP_PLATFORM_APPLICATION_ARN);
        }

    	try {

    		List<Value[]> list = new ArrayList<>();

            // A null token starts at the first page. addEndpoints appends the records of every
            // page to list.
            addEndpoints(ec, _platformAppArn.strValue(), null, list);

    		// データなしチェック
            if (list.size() == 0) {
                // No endpoints at all: if CountZeroException is true, execution fails with message
                // code "401". Otherwise an empty stream is emitted and execute finishes with true.
                if (_zeroException.booleanValue() == true) {
                        throw new ComponentExceptionByMessageCode(this, CODE_NOT_FOUND, 4);
                } else {
                	setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
                    return true;
                }
            }

            // ループ処理かつレコード分割が必要な場合
            if (isLoopProcess() == true && list.size() > 1) {
                // Loop mode with two or more records: the list is kept, only the first record is
                // emitted now, and false is returned. executeLoop hands out the remaining records
                // one per call. With exactly one record, loop mode takes the single-stream path
                // below.
                _loopList = list;
                setOutputStream(createOutputStream());
                return false;
            }

            // Non-loop output puts all records into one stream. The cast requires the output
            // connector's factory to be a StreamFactoryRecord.
            setOutputStream(((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(list));

    	} catch (AwsServiceException e) {
    		if (ec.isDebugInfoEnabled()) {
    			// Logs the AWS error code and message joined by " , ", only when debug info is
    			// enabled.
    			ec.debugInfo(e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e);
    		}
    		throw createComponentExceptionByAwsServiceException(e, 1, e.getMessage());
        } catch (SdkException e) {
			// Because AwsServiceException is a subclass of SdkException, only non-service SDK
			// failures reach this clause.
			throw createComponentExceptionBySdkException(e, 2, "301");
		}

    	return true;
    }

    /**
     * nextTokenを辿ってPlatform ApplicationのEndpointを全件取得し、レコードとしてlistに追加する。
     */
    private void addEndpoints(ExecuteContext ec, String applicationArn, String nextToken, List<Value[]> list) throws ComponentException {

        ListEndpointsByPlatformApplicationResponse res = null;

        ListEndpointsByPlatformApplicationRequest.Builder reqBuilder = ListEndpointsByPlatformApplicationRequest.builder();
        reqBuilder.platformApplicationArn(applicationArn);
        // The token is set only when non-empty, so the initial call, which passes null, requests
        // the first page.
        if (! StringUtil.isEmpty(nextToken)) {
            reqBuilder.nextToken(nextToken);
        }

        // Each page fetches the client from the context again and sends its own request.
        SnsClient sns = getSnsClient(ec);
        res = sns.listEndpointsByPlatformApplication(reqBuilder.build());

        // Records are appended in the order the service returned them, so page order is preserved.
        list.addAll(createList(res.endpoints()));

        // A non-empty nextToken means more pages exist. For example, three pages lead to three
        // nested calls that append page 1, then page 2, then page 3, and the recursion ends at the
        // first response without a token.
        if (! StringUtil.isEmpty(res.nextToken())) {
            addEndpoints(ec, applicationArn, res.nextToken(), list);
        }
    }

    /**
     * Endpointリストからレコードリストを作成する。
     * @param subscriptions Endpointのリスト
     * @return レコードのリスト
     */
    private List<Value[]> createList(List<Endpoint> subscriptions) {
        List<Value[]> list = new LinkedList<Value[]>();
        for (Endpoint s : subscriptions) {
            // The field definition is read again for each endpoint. Each record gets one value per
            // output field.
            list.add(createEndpointRecord(s, getOutputConnector().getStreamFactory().getFieldDefinition()));
        }
        return list;
    }

    /**
     * Endpointレコードを作成する。
     * @param endpoint Endpoint
     * @param fieldDefinition フィールド定義
     * @return Endpointレコード
     */
    private Value[] createEndpointRecord(Endpoint endpoint, FieldDefinition fieldDefinition) {
        // The array size follows the output field count, so each record matches the stream layout
        // whatever fields are defined.
        Value[] values = new Value[fieldDefinition.getFieldCount()];
        String fieldName;
        Field field;
        for (int i = 0; i < fieldDefinition.getFieldCount(); i++) {
            field = fieldDefinition.getField(i);
            fieldName = field.getName();
            switch (fieldName) {
                case FIELD_KEY_ENDPOINT:
                    // The Endpoint field takes the endpoint's ARN itself. The next three fields
                    // read the attribute map under the same key as the field name.
                    values[i] = new Value(endpoint.endpointArn());
                    break;
                case FIELD_KEY_TOKEN:
                    values[i] = new Value(endpoint.attributes().get("Token"));
                     break;
                case FIELD_KEY_USER_DATA:
                    values[i] = new Value(endpoint.attributes().get("CustomUserData"));
                     break;
                case FIELD_KEY_ENABLED:
                   values[i] = new Value(endpoint.attributes().get("Enabled"));
                    break;


                default:
                    // Any unrecognised output field is filled with an empty string, so no array
                    // slot is left unset.
                    values[i] = new Value("");
                    break;
            }
        }
        return values;
    }


    /**
     * Emits the next parked record. The result is 1 when records remain and 0 when this was the
     * last. For example, with three records execute emits #1, leaving two. The first executeLoop
     * emits #2 and returns 1, and the second emits #3 and returns 0.
     */
    public int executeLoop(ExecuteContext ec) throws FlowException {

        setOutputStream(createOutputStream());
        return  _loopList.size() == 0 ? 0 : 1;
    }


    private StreamDataObject createOutputStream() throws StreamException {
        List<Value[]> retList = new ArrayList<Value[]>();
        // Removing the head ensures each record is emitted exactly once and in list order.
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
        // Returns false when _loop is null. Otherwise it returns the LoopProcess value.
        return _loop != null ? isLoopProcess() : false;
    }

}

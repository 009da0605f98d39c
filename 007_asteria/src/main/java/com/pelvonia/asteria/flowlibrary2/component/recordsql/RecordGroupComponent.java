/*
 * Splits the rows of an SQL query over the input streams into groups and sends one output stream
 * per group. The first group comes from execute and each later one from executeLoop. execute
 * collects the inputs, builds the SQL, creates the tables under MUTEX, runs the query and wraps
 * the result set in _loopRecord. readResultSet then gathers one group per call. It compares each
 * row's FieldName value only with the row before it, so a group is a run of consecutive equal
 * keys. checkSortKeyProperty makes FieldName with Order the only sort key.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.RecordSQLStreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

/**
*
* コンポーネント名：RecordGroupComponent（レコードグルーピング）<br>
* <br>
* ・FieldName で指定したフィールドの値が同じレコードをまとめて、
* グループごとにストリームを出力する。<br>
 */
public class RecordGroupComponent extends RecordSortComponent {

	/**
    * 指定したフィールド名が入力ストリームに存在しない場合のエラー
    */
   static final String ERROR_NOT_EXIST_FIELD_NAME = "8";

	final static private String COMPONENT_NAME = "RecordGroup";
    private final static String PROP_FIELD_NAME =	"FieldName";
    private final static String PROP_ORDER = "Order";
	private StringProperty _propFieldName =
        new StringProperty(PROP_FIELD_NAME, true, true);
    private StringProperty _propOrder =
        new StringProperty(PROP_ORDER, true, true);

	/** レコード **/
    protected com.pelvonia.asteria.flowlibrary2.stream.Record _loopRecord = null;

	//コンストラクタ
    public RecordGroupComponent(){
		super();

        // プロパティの登録 (常に表示)
        registerProperty(_propFieldName);
        registerProperty(_propOrder);
    }
    /**
     * コンポーネント名取得。
     * @return 
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }
    /**
     * 実行
     * @return 
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        
        // The count is reset before anything can throw, so a failed run never reports the size of
        // an earlier group.
        _propRecordCount.setValue(0L);
        try {
            // 入力ストリーム取得
        	StreamDataObject[] sdo = getInputConnector().getStreamArray();
        	// Both arrays have one slot per input stream, and index i in each matches sdo[i].
        	_inputFds = new FieldDefinition[sdo.length];
        	_inputRecords = new com.pelvonia.asteria.flowlibrary2.stream.Record[sdo.length];
        	int n = _inputRecords.length;
        	for(int i = 0; i < n; i++){
        		_inputFds[i] = sdo[i].getFieldDefinition();
        		_inputRecords[i] = sdo[i].getRecord();
        	}

			// The factory is built once and reused by later executions, while a new converter is
			// made on every run.
			if(_factory == null){
				_factory = StreamFactory.getInstance(getInputConnector().getStream());
			}
            _converter = new StreamConverter(_factory);

            // プロパティチェック
            checkProperty();
            // SQL取得
            String sql = getSQL();
            if(context.isDebugInfoEnabled()){
                context.debugInfo(sql);
            }

			// The SQL must be parsed into _builder before createTables and build() can use it.
			_builder.parse(sql);
			// テーブル作成
synchronized(MUTEX) {
            // Table creation holds the MUTEX lock, so it cannot overlap with any other code that
            // locks MUTEX.
            createTables(_builder);
}	//synchronized(MUTEX)
            // 返却用ステートメント作成
            _statement = _con.createStatement();

            if(context.isDebugInfoEnabled()){
                context.debugInfo(_builder.build());
            }

            // ResultSet取得
            _loopResultSet = _statement.executeQuery(_builder.build());

            // ResultSetを先頭行に移動する
            if (!_loopResultSet.next()) {
                // レコードがない場合、テーブルを削除してエラーとする
                dropTables(_builder);
                // An empty result drops the tables before throwing, because executeLoop will not
                // be reached to drop them.
                throw new ComponentExceptionByMessageCode(this,
                    "2", 1);
            }
            // next() has already moved the result set onto its first row, so readResultSet starts
            // reading from that row.
            _loopRecord = new RecordSQLStreamDataRecordByList.RecordSQLRecordResultSet(_factory.getFieldDefinition(),
																_loopResultSet, _propDecimalStripTrailingZeros.booleanValue());
			// グループ化読み込み
			StreamDataObject streamObj = readResultSet();
            // レコード件数を設定
            _propRecordCount.setValue(streamObj.getRecordCount());
            // 作成したストリームを後続コンポーネントに転送
			_factory.setProperties(streamObj);
            getOutputConnector().setStream(streamObj);

			// ループ処理を行うかを返してexecute終了
            return (!_propLoopProcess.booleanValue());

        } catch (FlowException fe) {
			// Each failure drops the tables and ignores any error from the drop, so the original
			// exception is the one that propagates.
			try {
				dropTables(_builder);
			} catch (Exception e) {}
			throw fe;
        } catch (SQLException sqlex) {
            try {
				dropTables(_builder);
            } catch (Exception e) {}
            // SQL errors are wrapped as a ComponentException after the same cleanup.
            ComponentException ex = new ComponentException(sqlex);
			throw ex;
        }
    }
    /**
     * ループ実行
     * @return 
     */
    public int executeLoop(ExecuteContext context) throws FlowException {
        
        // Returns 1 after sending a group and 2 once every row has been used.
        try {

            // レコードの終端のときループ処理終了;
			if (_loopRecord == null) {
                // A null _loopRecord means the last readResultSet reached the end of the result
                // set, so the tables are dropped here.
                dropTables(_builder);
                return 2;
            }

			// グループ化読み込み
            StreamDataObject streamObj = readResultSet();
			// レコード件数を設定
            _propRecordCount.setValue(streamObj.getRecordCount());
            // 作成したストリームを後続コンポーネントに転送
			_factory.setProperties(streamObj);
            getOutputConnector().setStream(streamObj);
			return 1;
        } catch (FlowException fe) {
            try {
                dropTables(_builder);
            } catch (Exception e) {
            }
			throw fe;
        }
    }

    /**
	 * RecordGroupのレコード読み込み処理を行う
	 *
	 * グループキーが変わるまでのレコードを1つのストリームにまとめる
	 */
	public StreamDataObject readResultSet() throws StreamException, ComponentException {

		// The factory is initialized on every call and terminated in finally, whether the group is
		// built or an error occurs.
		try {
			// ストリームの作成準備
            FieldDefinition fd = _factory.getFieldDefinition();
            _factory.initialize();
            int len = fd.getFieldCount();
			// preStr cannot mark "no previous row" because null is itself a valid key, so
			// firstLoop makes sure the first row is always taken.
			String preStr = null;
			boolean firstLoop = true;
            //データがあるか、またはグループキーが変更になるまでループを繰り返す
			while (_loopRecord != null) {
				// グループキーを読み込み、現在保持しているグループキーと異なる
				// 場合、レコード作成処理を行ってReturnすることでループ処理
				// を行う
				Value currVal = _loopRecord.getValue(_propFieldName.strValue());
				// A null field value becomes a Java null key, and Objects.equals treats two nulls
				// as equal. For keys A, A, null, null, B the calls return [A,A], then [null,null],
				// then [B].
				String currStr = (currVal.isNull())? null : currVal.strValue();

				// A break leaves _loopRecord on the first row of the next group, and the next call
				// starts from that row.
				if (firstLoop) {
					firstLoop = false;
				}else if (!Objects.equals(preStr, currStr)) {
					//グループキーが変わった場合
					//レコード作成するためループ中断
                    break;
				}

				preStr = currStr;

				// データレコードを追加
                Value[] values = new Value[len];
                // Each field is copied into a new Value. For factory type 32 (CSV) a null becomes
                // an empty string of the same type.
                for(int i=0;i<len;i++) {
                    values[i] = new Value(_loopRecord.getValue(i));
                    if (values[i].isNull()) {
		                // CSVではnullを空文字にする
		                if (_factory.getType() == 32) {
							values[i].setValue(values[i].getType(), "");
	                    }
                    }
                }

				// Type 32 uses the CSV factory, type 64 uses the fixed-string factory, and any
				// other type is added as a record.
				if (_factory.getType() == 32) {
					((StreamFactoryCSV)_factory).add(values);
				} else if (_factory.getType() == 64) {
					((StreamFactoryFixedString)_factory).add(values);
				}else {
					((StreamFactoryRecord)_factory).add(values);
				}

				// The loop ends when nextRecord yields null, which is how executeLoop detects the
				// end.
				_loopRecord = _loopRecord.nextRecord();
			}
			return _factory.create();

		} catch (ValueConvertException e) {
			// Value conversion failures are rethrown as StreamException code 2075, carrying the
			// type and value that failed.
			throw new StreamException(
				2075,
				e.getType(),
				e.getValue());
		} finally {
			_factory.terminate();
		}
	}
    /**
     * ソートキーのチェック。
     * @param inFields 
     * @throws ComponentExceptionByMessageCode 
     */
    void checkSortKeyProperty(FieldDefinition inFields)
        throws ComponentExceptionByMessageCode {

        // リストアップ
        _sortKeys = new ArrayList<>(1);

        // A field number of 0 means FieldName is absent from the input. Otherwise FieldName with
        // the Order value becomes the single sort key.
        String fieldName = _propFieldName.strValue();
        int fieldNumber = getInputFieldNumber(inFields, fieldName);
        if (fieldNumber == 0) {
            throw new ComponentExceptionByMessageCode(this,
                RecordGroupComponent.ERROR_NOT_EXIST_FIELD_NAME, fieldName);
        }
        _sortKeys.add(new SortKey(fieldNumber,_propOrder.strValue()));
    }

}

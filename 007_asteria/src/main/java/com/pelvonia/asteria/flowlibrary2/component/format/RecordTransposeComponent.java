/*
 * Transposes the input stream so that each input field becomes an output record and each input
 * record becomes an output field. execute reads all records into one value list per field, then
 * wraps them in StreamDataRecordProvider. The provider aligns them with the output connector's
 * field definition, either adding generated fields or padding values. The result goes out whole
 * or, when LoopProcess is on, one record per call: execute emits the first record and executeLoop
 * emits the rest. init must run first to create the output factory and converter, and term drops
 * the provider through endFlow.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * 行列交換を行うコンポーネントです。
 */
public class RecordTransposeComponent extends SimpleComponent {

	// Component
	public static final int STATE_RECORD_NOT_FOUND = 1;
	/**
	 * Message codes for ComponentExceptionByMessageCode: ERROR_STREAM wraps a StreamException
	 * while reading, and ERROR_RECORD_NOT_FOUND is used when the input has no record.
	 */
	public static final String ERROR_STREAM = "1";
	public static final String ERROR_RECORD_NOT_FOUND = "2";
	
	// Component
	// 名称
	private static final String COMPONENT_NAME = "RecordTranspose";

	// Property
	// レコード無し時例外・属性
	// Recordが無い時に例外にするか、状態コードとするか
	private static final String PROP_RECORD_NOTFOUND_EXCEPTION = "RecordNotFoundException";
	// レコード単位ループ処理の有無
	// True : レコード単位に処理を行い、each ループに継続する
	private static final String PROP_LOOP_PROCESS = "LoopProcess";

	// Member
	// レコード無し時例外・属性
	protected ExceptionProperty _propRecordNotFoundException = new ExceptionProperty(PROP_RECORD_NOTFOUND_EXCEPTION, STATE_RECORD_NOT_FOUND);
	// レコード単位ループ処理の有無
	private BooleanProperty _propLoopProcess = new BooleanProperty(PROP_LOOP_PROCESS, false, false, false);
	// 入力ファクトリと出力ファクトリ
	private StreamFactory _formerFactory = null;
	/**
	 * Built in init from the former factory's empty stream. execute replaces its field definition
	 * on every run to fit the transposed width, while the original definition is still read from
	 * _formerFactory.
	 */
	private StreamFactory _outputFactory = null;
	// ストリーム・コンバータ
	private StreamConverter _converter = null;
	// ループ処理用
	private StreamDataRecordProvider _recordProvider = null;

	/**
	 * コンストラクタ
	 */
	public RecordTransposeComponent() {
		// Accept Type
		final int acceptType = 48;

		// Input / Output Connectorの設定
		getInputConnector().setAcceptType(acceptType);
		getOutputConnector().setAcceptType(acceptType);

		// Property の Register
		// レコード無し時例外
		registerProperty(_propRecordNotFoundException);
		// レコード単位ループ処理の有無
		registerProperty(_propLoopProcess);
	}

	/**
	 * コンポーネント名を取得します
	 *
	 * @return コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * ライセンス種別を取得します
	 * 
	 * @return ライセンス種別
	 */
	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	/**
	 * ループ処理可能
	 * 
	 * @return ループ処理可能
	 * @see com.pelvonia.asteria.flowlibrary2.component.IExecute#loopPossibility()
	 */
	public boolean loopPossibility() {
		// Loop execution is offered only when LoopProcess is set; execute and executeLoop use the
		// same flag.
		return _propLoopProcess.booleanValue();
	}

	/**
	 * 初期化処理
	 * @see com.pelvonia.asteria.flowlibrary2.component.IExecute#init(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public void init(ExecuteContext context) throws FlowException {
		// ストリーム・ファクトリの初期化
		_formerFactory = getOutputConnector().getStreamFactory();
		// _converter is created from this factory, so conversion follows whatever field definition
		// execute later sets on it.
		_outputFactory = StreamFactory.getInstance(_formerFactory.createEmptyStream());
		
		// CSV の場合 StartRow を設定
		if (_formerFactory.getType() == 32) {
            // When the former factory's type is 32, both factories are cast to StreamFactoryCSV
            // and its StartRow is copied. A CompileException is ignored, which leaves the output
            // factory without that property.
            try {
			    ((StreamFactoryCSV)_outputFactory).addProperty("StartRow", String.valueOf(((StreamFactoryCSV)_formerFactory).getStartRow()));
			} catch (CompileException e) {
			    //ignore
			}
		}
		
		// StreamConverterを生成
		_converter = new StreamConverter(_outputFactory);
	}

	/**
	 * フローの終了時処理
	 */
	public void term(ExecuteContext context) {
		// Both flow end and termination drop the provider, so executeLoop must not be called again
		// before another execute.
		endFlow(context);
	}

	/**
	 * 終了時処理
	 */
	public void endFlow(ExecuteContext context) {
		// ループ処理用インスタンスを開放
		_recordProvider = null;
	}

	/**
	 * Executeを実行する
	 * 
	 * @return ループ処理を行わない場合 true
	 * @throws FlowException
	 * @see com.pelvonia.asteria.flowlibrary2.component.IExecute#execute(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// 入力ストリーム取得
		StreamDataObject stream = getInputConnector().getStream();
		// 行列交換を実施
		List<List<Value>> transposedArrayOfList = transpose(stream);
		// ストリーム提供クラスを初期化
		_recordProvider = new StreamDataRecordProvider(transposedArrayOfList, _formerFactory.getFieldDefinition());
		// Set before any record is converted, so the output follows the definition after any
		// expansion with generated fields.
		_outputFactory.setFieldDefinition(_recordProvider.getFieldDefinition());

		// ストリーム・レコードを取得
		StreamDataRecord recordStream = null;
		
		// In loop mode only the first transposed record goes out here. Returning false then leaves
		// the remaining records to executeLoop.
		if (_propLoopProcess.booleanValue()) {
			recordStream = _recordProvider.next();
		} else {
			recordStream = _recordProvider.getWholeStream();
		}
		
		// 出力ストリームに変換
		StreamDataObject streamObj = convertStream(recordStream);
		// 出力ストリームに設定
		getOutputConnector().setStream(streamObj);

		// 継続
		return !_propLoopProcess.booleanValue();
	}

	/**
	 * ループ処理で次のレコードを出力
	 * 
	 * @return レコードを出力した場合 1、残りが無い場合 2
	 * @see com.pelvonia.asteria.flowlibrary2.component.IExecute#executeLoop(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		// Returns 1 after emitting the next transposed record and 2 once the provider is
		// exhausted. It depends on execute having created _recordProvider.
		if (_recordProvider.hasNext()) {
			// 出力ストリームに設定
			getOutputConnector().setStream(convertStream(_recordProvider.next()));
			return 1;
		}
		return 2;
	}

	/**
	 * レコード・ストリームを変換
	 * 
	 * @param stream ストリーム
	 * @return 変換結果
	 * @throws StreamException
	 */
	private StreamDataObject convertStream(StreamDataRecord stream) 
			throws StreamException {
		// ファイルベース出力もしくはストラテジ種別が非StreamDataの場合に変換
		if (_outputFactory.getType() != 32
				&& _outputFactory.getStrategy() instanceof StreamDataStrategy) {
			// The record stream is returned as is only when the output factory's type is not 32
			// and its strategy is a StreamDataStrategy; every other case goes through the
			// converter.
			return stream;
		} else {
			return _converter.convert(stream);
		}
	}

	/**
	 * ストリームの行列を交換
	 * 
	 * @param stream ストリーム
	 * @return 行列交換後の結果
	 * @throws ComponentException
	 */
	private List<List<Value>> transpose(StreamDataObject stream) throws ComponentException {
		try {
			Record record = stream.getRecord();
			
			if (record == null) {
				// An input stream with no record at all raises an exception that carries
				// STATE_RECORD_NOT_FOUND instead of producing an empty output.
				throw new ComponentExceptionByMessageCode(this, ERROR_RECORD_NOT_FOUND, STATE_RECORD_NOT_FOUND);
			} else {
				try {
					// The first record's field count sets the number of output rows. Example: 3
					// input records of 2 fields give 2 lists of 3 values each.
					int rowCount = record.getFieldCount();
					
					List<List<Value>> transposedArrayOfList = new ArrayList<List<Value>>(rowCount);
					for (int i = 0; i < rowCount; i++) {
						transposedArrayOfList.add(new ArrayList<Value>());
					}
					
					while(record != null) {
						for (int i = 0; i < rowCount; i++) {
							transposedArrayOfList.get(i).add(new Value(record.getValue(i)));
						}
						record = record.nextRecord();
					}
		
					return transposedArrayOfList;
				} finally {
					// After a normal pass record is null, so resources are closed here only when
					// reading fails part-way.
					if (record != null) {
						record.closeResources();
					}
				}
			}
		} catch (StreamException e) {
			// Stream failures from either the first read or the loop surface as ERROR_STREAM with
			// the cause attached.
			throw new ComponentExceptionByMessageCode(this, ERROR_STREAM, e);
		}
	}

	/**
	 * StreamDataRecordのProvider
	 */
	private static class StreamDataRecordProvider {
		// フィールド名の基本
		private static final String DEFAULT_FIELD_NAME = "field";

		// フィールド定義
		private FieldDefinition _fd = null;
		// 計算後配列
		private List<Value[]> _list = null;
		// インデックス
		private int _index = 0;
		
		/**
		 * 指定されたValueのリストと項目定義で
		 * StreamDataのファクトリを初期化します
		 * 
		 * @param transposedArrayOfList Valueの配列
		 * @param fd 項目定義
		 */
		public StreamDataRecordProvider(List<List<Value>> transposedArrayOfList, FieldDefinition fd) {
			// The constructor may replace _fd with an expanded definition, and the caller must
			// read it back through getFieldDefinition.
			_fd = fd;
			_index = 0;
			
			int outputFieldCount = fd.getFieldCount();
			// Width of each output record, equal to the number of input records. Every list has
			// this size because each input record adds one value to each list.
			int transposedColumnCount = transposedArrayOfList.get(0).size();
			
			// Example: an output definition with 2 fields and 4 input records is expanded to 4
			// fields. With 5 fields and 3 input records, each list is instead padded with 2
			// values.
			if (transposedColumnCount > outputFieldCount) {
				// 項目定義の数よりも、引数の方が多い場合、fieldN で足りない項目を補う
				_fd = expandFieldDefinition(transposedColumnCount, fd);
			} else if (transposedColumnCount < outputFieldCount) {
				// 項目定義の数よりも、引数の方が少ない場合、NULLを代入
				paddingNullValue(transposedArrayOfList, transposedColumnCount, fd);
			}
			
			// Arrays are built once here, so next and getWholeStream only index into _list.
			_list = convertList(transposedArrayOfList);
		}
		
		/**
		 * 項目定義を取得
		 * 
		 * @return 項目定義
		 */
		public FieldDefinition getFieldDefinition() {
			return _fd;
		}

		/**
		 * 残りの有無
		 * @return 残りの有無
		 */
		public boolean hasNext() {
			// True while records remain; next moves _index forward by one.
			return _index < _list.size();
		}

		/**
		 * 1レコードを取得
		 * @return 取得されたStreamRecord
		 */
		public StreamDataRecord next() {
			// Wraps a single record in its own list, so each loop step emits a one-record stream
			// with the shared definition.
			Value[] values = _list.get(_index);
			_index++;
			List<Value[]> temp = new ArrayList<Value[]>(1);
			temp.add(values);
			return new StreamDataRecordByList(temp, _fd);
		}

		/**
		 * 全てを取得
		 * 
		 * @return 取得されたStreamRecord
		 */
		public StreamDataRecord getWholeStream() {
			// Does not move _index, so it is independent of next and hasNext.
			return new StreamDataRecordByList(_list, _fd);
		}

		/**
		 * 項目の長さが指定されたレコードの長さに足りる分追加 
		 * 
		 * @param transposedColumnCount
		 * @param outputFd
		 * @return fieldNの拡張されたフィールド定義
		 */
		private FieldDefinition expandFieldDefinition(int transposedColumnCount, FieldDefinition outputFd) {
			FieldDefinitionBuilder builder = new FieldDefinitionBuilder();
			int fieldCount = outputFd.getFieldCount();
			for (int i = 0; i < transposedColumnCount; i++) {
				if (i < fieldCount) {
					Field field = outputFd.getField(i);
					builder.addField(field.getName(), field.getType());
				} else {
					// Generated names are 1-based on the column position, so column index 4 gets
					// "field5", with type STRING.
					builder.addField(DEFAULT_FIELD_NAME + (i + 1), FieldType.STRING);
				}
			}
			return builder.getDefinition();
		}
		
		/**
		 * 項目数の方が多い場合に各リストの最後にNULLを設定 
		 * 
		 * @param transposedArrayOfList Valueの配列
		 * @param transposedColumnCount 項目数
		 * @param outputFd 出力ストリームの項目定義
		 */
		private void paddingNullValue(List<List<Value>> transposedArrayOfList, int transposedColumnCount, FieldDefinition outputFd) {
			int fieldCount = outputFd.getFieldCount();
			for (int i = transposedColumnCount; i < fieldCount; i++) {
				Field field = outputFd.getField(i);
				// 項目定義が大きい場合
				for (List<Value> list : transposedArrayOfList) {
					// Appends to every output record one Value built from the missing field's
					// value type, filling the columns past the input record count.
					list.add(new Value(field.getValueType()));
				}
			}
		}


		/**
		 * ２重配列から配列の２重配列に変換 
		 * 
		 * @param transposedArrayOfList Valueの２重リスト
		 * @return 変換後Value[]の配列
		 */
		private List<Value[]> convertList(List<List<Value>> transposedArrayOfList) {
			// One array per output record, keeping the order of the transposed lists.
			List<Value[]> resultList = new ArrayList<Value[]>(transposedArrayOfList.size());

			for (List<Value> valueList : transposedArrayOfList) {
				Value[] values = new Value[valueList.size()];
				for (int i = 0, n = valueList.size(); i < n; i++) {
					values[i] = valueList.get(i);
				}
				resultList.add(values);
			}
			
			return resultList;
		}
	}
	
}

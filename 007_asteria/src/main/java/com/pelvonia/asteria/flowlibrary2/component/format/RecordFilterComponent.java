/*
 * Splits the input stream's records into a matched output stream and, when OutputUnmatch is on, an
 * unmatched stream sent to the "Unmatch" sub-connector. In condition mode the condition evaluator
 * tests each record. In index mode, records before StartRow are unmatched, GetCount records from
 * there are matched (0 means all the rest), and the remainder are unmatched. init must run before
 * execute so the condition's variables are bound. Each run writes its matched and unmatched counts
 * back into the RecordCount and UnmatchCount properties.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionProperty;
import com.pelvonia.asteria.flowlibrary2.condition.DefaultConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.mapper.FieldValueImpl;
import com.pelvonia.asteria.flowlibrary2.mapper.StreamBuilder;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategy;

import java.util.ArrayList;
import java.util.List;

public class RecordFilterComponent extends SimpleComponent {

	private static final String MODE_CONDITION = "Condition";
	private static final String MODE_INDEX = "Index";
	/**
	 * Index of MODE_CONDITION in the FilterMode enumeration. This holds because the constructor
	 * adds that value first.
	 */
	private static final int IDX_CONDITION = 0;

	public static final String COMPONENT_NAME = "RecordFilter";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-coreplus";
	}

	private static final String PROPERTY_CONDITION = "Condition";
	private static final String PROPERTY_FILTER_MODE = "FilterMode";
	private static final String PROPERTY_START_ROW = "StartRow";
	private static final String PROPERTY_FILTER_COUNT = "GetCount";
	private static final String PROPERTY_RECORD_COUNT = "RecordCount";
	private static final String PROPERTY_UNMATCH_COUNT = "UnmatchCount";
	private static final String PROPERTY_OUTPUT_UNMATCH = "OutputUnmatch";

	private ConditionProperty _condition = new ConditionProperty(PROPERTY_CONDITION, false, true);

	private EnumProperty _filterMode = new EnumProperty(PROPERTY_FILTER_MODE, true, false, MODE_CONDITION);
	private IntegerProperty _startRow = new IntegerProperty(PROPERTY_START_ROW, false, true, 1L);
	private IntegerProperty _filterCount = new IntegerProperty(PROPERTY_FILTER_COUNT, false, true, 0L);

	/**
	 * Not set by configuration here. execute overwrites it with the number of records sent to the
	 * main output.
	 */
	private IntegerProperty _matchCount = new IntegerProperty(PROPERTY_RECORD_COUNT, false, true);
	private IntegerProperty _unmatchCount = new IntegerProperty(PROPERTY_UNMATCH_COUNT, false, true);

	/**
	 * When false, no unmatched builder is created and unmatched records are only counted, except
	 * the trailing records in index mode, which are then neither written nor counted.
	 */
	private BooleanProperty _outputUnmatch = new BooleanProperty(PROPERTY_OUTPUT_UNMATCH, false, false, false);

	private static final String CONNECTOR_UNMATCH = "Unmatch";

	public RecordFilterComponent() {

		final int acceptType = 120;

		// Input / Output Connectorの設定
		getInputConnector().setAcceptType(acceptType);
		getOutputConnector().setAcceptType(acceptType);

		// The order of these calls fixes the indexes: Condition becomes 0, matching IDX_CONDITION.
		// Swapping them would flip which mode init and execute treat as condition mode.
		_filterMode.addEnumeration(RecordFilterComponent.MODE_CONDITION);
		_filterMode.addEnumeration(RecordFilterComponent.MODE_INDEX);

		registerProperty(_condition);
		registerProperty(_filterMode);
		registerProperty(_startRow);
		registerProperty(_filterCount);
		registerProperty(_matchCount);
		registerProperty(_unmatchCount);
		registerProperty(_outputUnmatch);

		// 条件不一致サブコネクタの設定
		// Error サブコネクタはデフォルトで登録されているので本定義だけ追加
		final OutputConnector sub = new OutputConnector(acceptType, false); //Errorでは無いのでfalse
		// execute puts a stream on this sub-connector only when OutputUnmatch is true.
		getComponentExit("default").addSubConnector(CONNECTOR_UNMATCH, sub);
	}

	// override
	public void init(ExecuteContext context) throws FlowException {
		//条件モード時のみ、事前に式の初期化
		if (_filterMode.getIndex() == IDX_CONDITION) {
			// Only condition mode needs the expression's variables bound, because index mode never
			// evaluates _condition.
			_condition.initVariables(context);
		}
	}

	// override
	public boolean execute(ExecuteContext context) throws FlowException {

		// 非一致レコードを出力するか
		final boolean bUnmatch = _outputUnmatch.booleanValue();

		//inputStream の作成
		final StreamDataObject stream = getInputConnector().getStream();

		IStreamStrategy strategy = null;
		IStreamStrategy unmatchStrategy = null;
		// Strategies are picked only for file-based streams; otherwise null is passed to
		// StreamFactory.getInstance. Each builder gets its strategy from its own call.
		if (stream != null && context.useFileBasedStreams()) {
			strategy = StreamStrategy.getStrategyForType(stream.getType());
			unmatchStrategy = StreamStrategy.getStrategyForType(stream.getType());
		}

		//SUCCESS 出力用のストリームの作成
		final StreamBuilder builder = StreamBuilder.create(StreamFactory.getInstance(stream, strategy));

		//条件不一致の場合に出力するストリーム
		StreamBuilder unmatchBuilder = null;
		if (bUnmatch) {
			// unmatchBuilder stays null otherwise, and every later use is guarded by bUnmatch.
			unmatchBuilder = StreamBuilder.create(StreamFactory.getInstance(stream, unmatchStrategy));
		}

		//レコードの取得
		Record record = stream.getRecord();
		try {

			// 項目数
			final int len = record == null ? 0 : record.getFieldCount();

			//レコードの作成
			final List<FieldValueImpl> list = new ArrayList<FieldValueImpl>(len);
			// One FieldValueImpl per field is built once. For each record only the final values
			// are refreshed before the list is handed to a builder.
			for(int i=0; i<len; i++) {
				final FieldValueImpl fv = new FieldValueImpl();
				fv.setField(record.getField(i));
				fv.setFieldIndex(i);
				list.add(fv);
			}

			// 一致レコード数と非一致レコード数
			int matchCnt = 0;
			int unmatchCnt = 0;

			if (_filterMode.getIndex() == IDX_CONDITION) {

				//条件式による制御
				int recNo = 0;
				final DefaultConditionEvaluator evaluator = (DefaultConditionEvaluator) _condition.getEvaluator();
				evaluator.setStreamForVariables(stream);
				// recNo is 1-based and is set before evaluate, so the first record is evaluated as
				// record 1.
				while (record != null) {
					recNo++;
					evaluator.setStreamRecordNo(recNo); //レコードをSet
					if (evaluator.evaluate(record)) {
						for(int i=0; i<len; i++) {
							list.get(i).setFinalValue(record.getValue(i));
						}
						builder.addRecordList(list);
						matchCnt++;
					} else {
						unmatchCnt++;
						if (bUnmatch) {
							for(int i=0; i<len; i++) {
								list.get(i).setFinalValue(record.getValue(i));
							}
							unmatchBuilder.addRecordList(list);
						}
					}

					record = record.nextRecord();
				}

			} else {
				//インデックスによる制御

				//スキップするレコード
				final int start = _startRow.intValue(); // 開始レコード数

				// 非一致レコードの出力を処理
				if (start > 1) {
					// current is compared before it is incremented. With StartRow 3, records 1 and
					// 2 are counted as unmatched and the loop stops at record 3.
					int current = 1;
					// 開始レコードに来るまでに遭遇した全レコードが非一致に分類される
					while (record != null && current++ < start) {
						unmatchCnt++;
						if (bUnmatch) {
							for(int i=0; i<len; i++) {
								list.get(i).setFinalValue(record.getValue(i));
							}
							unmatchBuilder.addRecordList(list);
						}
						record = record.nextRecord();
					}
				}

				int filterCnt = _filterCount.intValue(); // 取得レコード数
				//負数チェック
				if (filterCnt < 0) {
					filterCnt = 0;
				}

				// Stops once matchCnt reaches a non-zero filterCnt. Example: 10 records, StartRow
				// 2, GetCount 3: record 1 is unmatched, records 2–4 are matched, and records 5–10
				// are left for the block below.
				while (record != null) {
					for(int i=0; i<len; i++) {
						list.get(i).setFinalValue(record.getValue(i));
					}
					builder.addRecordList(list);
					matchCnt++;
					record = record.nextRecord();

					// 0 の場合は最後まで
					// レコード数0時の場合に対応
					if (filterCnt != 0 && matchCnt >= filterCnt) break;
				}
				// 残りのレコードは全て非一致レコード
				if (bUnmatch && record != null) {
					// Leftover records are written and counted only when OutputUnmatch is on.
					while(record != null) {
						for(int i=0; i<len; i++) {
							list.get(i).setFinalValue(record.getValue(i));
						}
						unmatchBuilder.addRecordList(list);
						unmatchCnt++;
						record = record.nextRecord();
					}
				}
			}

			_matchCount.setValue(matchCnt);
			_unmatchCount.setValue(unmatchCnt);

			final StreamDataObject os = builder.getStream();
			// Gives the output stream the input stream's properties.
			os.assignProperties(stream);
			setOutputStream(os);

			if (bUnmatch) {
				final StreamDataObject unmatchStream = unmatchBuilder.getStream();
				unmatchStream.assignProperties(stream);
				getComponentExit("default").getSubConnector(CONNECTOR_UNMATCH).setStream(unmatchStream);
			}
		} finally {
			// record is still non-null only if reading stopped early, for example after the
			// GetCount break with OutputUnmatch off or after an exception. The unread rest then
			// has its resources released.
			if (record != null) {
				record.closeResources();
			}
		}

		// Always true: this component produces its whole output in one call.
		return true;
	}

	// override
	public void setExceptionParam(FlowException e) {
		// Condition のみ
		e.addParam(PROPERTY_CONDITION, _condition.getValue());
	}
}

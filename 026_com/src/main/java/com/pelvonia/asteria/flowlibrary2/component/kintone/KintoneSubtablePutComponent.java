/*
 * Writes input stream records into a kintone subtable in one of three modes, chosen by the Mode
 * property. In add mode the existing rows are kept and the input records are appended. In replace
 * mode only the input records are written. In update mode the existing rows whose key fields match
 * an input record are merged with that record's values. Each mode sends a single callUpdate, and
 * only when there is something to write. Afterwards the stream is passed on through passStream.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * [サブテーブルに値を書き込む] コンポーネント
 */
public class KintoneSubtablePutComponent extends KintoneSubtableComponentBase {

	public static final String COMPONENT_NAME = "KintoneSubtablePut";

	public static final String PROP_MODE = "Mode";
	public static final String PROP_CATEGORY_FIELDS = "Fields";

	public static final String MODE_ADD = "add";
	public static final String MODE_REPLACE = "replace";
	public static final String MODE_UPDATE = "update";

	/**
	 * The mode defaults to add, and only the three enumerations added in the constructor are
	 * registered.
	 */
	private EnumProperty _propMode = new EnumProperty(PROP_MODE, true, false, MODE_ADD);
	private FieldsCategoryProperty _propFields = new FieldsCategoryProperty(PROP_CATEGORY_FIELDS);

	public KintoneSubtablePutComponent() {
		super();
		getInputConnector()
				.setAcceptType(16);
		getOutputConnector().setAcceptType(16);

		_propMode.addEnumeration(MODE_ADD);
		_propMode.addEnumeration(MODE_REPLACE);
		_propMode.addEnumeration(MODE_UPDATE);

		registProperty(_propMode);
		registProperty(_propFields);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected boolean doExecute(ExecuteContext context) throws DBException, FlowException  {
		long appId = getAppId();
		String mode = _propMode.strValue();

		SubtableData subtableData = getSubtableData(appId, getRecordNumber(), getSubtableName());

		// IOException from any mode is rethrown wrapped in a FlowException.
		try {
		if (mode.equals(MODE_ADD)) {
			doAdd(context, appId, subtableData);
		} else if (mode.equals(MODE_REPLACE)) {
			doReplace(context, appId, subtableData);
		} else if (mode.equals(MODE_UPDATE)) {
			doUpdateByKey(context, appId, subtableData);
		} else {
			// A mode value outside add, replace and update raises IllegalStateException.
			throw new IllegalStateException();
		}
		}catch(IOException e) {
			throw new FlowException(e);
		}

		passStream();
		return true;
	}

	/**
	 * サブテーブルにレコードを追加する
	 */
	private void doAdd(ExecuteContext context, long appId, SubtableData subtableData)
			throws DBException, FlowException, IOException {

		// The existing rows come first and the input rows are appended after them, so 2 existing
		// rows plus 3 input records writes 5 rows.
		List<Record> subtableRecordList = subtableData.getRecordList();
		convertTypeForWriting(subtableRecordList);
		replaceRecords(context, appId, subtableData, subtableRecordList);
	}

	/**
	 * サブテーブル全体を置換する
	 */
	private void doReplace(ExecuteContext context, long appId, SubtableData subtableData)
			throws DBException, FlowException, IOException {

		// 既存のサブテーブルデータは一切利用しない
		replaceRecords(context, appId, subtableData, new ArrayList<Record>());
	}

	/**
	 * Appends one subtable row per input record to the given list. Nothing is written when the
	 * input stream has no records, so an empty input leaves the subtable unchanged, even in
	 * replace mode.
	 */
	private void replaceRecords(ExecuteContext context, long appId, SubtableData subtableData, List<Record> subtableRecordList)
			throws DBException, FlowException, IOException {

		com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord = getInputConnector().getStream().getRecord();
		boolean doUpdate = (inputRecord != null);
		while (inputRecord != null) {
			subtableRecordList.add(createSubtableRecord(inputRecord));
			inputRecord = inputRecord.nextRecord();
			// Called once per input record while long inputs are processed.
			context.notifyRunning();
		}

		if (doUpdate) {
			callUpdate(appId, subtableData.getId(), subtableData.getName(), subtableRecordList);
		}
	}

	/**
	 * キーが一致するサブテーブルのみを更新する
	 */
	private void doUpdateByKey(ExecuteContext context, long appId, SubtableData subtableData)
			throws DBException, FlowException, IOException {

		// An empty subtable has nothing to match, so no update is sent.
		if (subtableData.getRecordSize() == 0) {
			// 更新対象が無ければ実行しない
			return;
		}

		com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord = getInputConnector().getStream().getRecord();
		if (inputRecord == null) {
			// 入力ストリームが無ければ実行しない
			return;
		}

		List<Record> subtableRecordList = subtableData.getRecordList();
		convertTypeForWriting(subtableRecordList);
		// Keyed by row id, so merged rows replace their entries and the write below sends each row
		// once.
		Map<Long, Record> subtableRecordMap = convertSubtableListToMap(subtableRecordList);

		List<CategoryField> keyFields = _propFields.getKeyFields();
		// Maps each combination of key-field values to the ids of the rows holding it, so one
		// input record can update several rows.
		Map<List<Object>, List<Long>> idListMap = createIdListMap(subtableRecordList, keyFields);

		boolean doUpdate = false;

		while (inputRecord != null) {

			List<Object> key = createKey(inputRecord, keyFields);
			List<Long> targetIdList = idListMap.get(key);

			// Input records whose key matches no row are skipped. If two input records share a
			// key, the one read later writes its values last.
			if (targetIdList != null) {
				for (long id : targetIdList) {
					Record originalRecord = subtableRecordMap.get(id);

					// 元のレコードと新しいレコードをマージ
					subtableRecordMap.put(id, margeSubtableRecord(originalRecord, inputRecord));
				}
				doUpdate = true;
			}

			inputRecord = inputRecord.nextRecord();
			context.notifyRunning();
		}

		// When no input key matched any row, no update is sent.
		if (doUpdate) {
			callUpdate(appId, subtableData.getId(), subtableData.getName(),
					new ArrayList<Record>(subtableRecordMap.values()));
		}
	}

	/**
	 * 入力データからサブテーブルの1レコード分のデータを作成する
	 */
	private Record createSubtableRecord(com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord)
			throws FlowException, IOException {
		// Starts from an empty record, so the new row holds only the fields configured in the
		// Fields property.
		Record kintoneRecord = new Record();

		List<CategoryField> infoList = _propFields.getFields();
		for (CategoryField info : infoList) {
			setKintoneRecordValue(info, inputRecord, kintoneRecord, null);
		}

		return kintoneRecord;
	}

	/**
	 * 既存のサブテーブルのレコードと、入力ストリームの値をマージする
	 */
	private Record margeSubtableRecord(Record originalRecord, com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord)
			throws FlowException, IOException {

		// Changes originalRecord in place and returns it; fields not configured in Fields keep
		// their existing values.
		List<CategoryField> infoList = _propFields.getFields();
		for (CategoryField info : infoList) {
			setKintoneRecordValue(info, inputRecord, originalRecord, null);
		}

		return originalRecord;
	}
}

/*
 * Flow component that deletes rows from one subtable of one parent record, then passes its input
 * stream on unchanged. "all" mode writes an empty row list to the subtable. "key" mode removes
 * every row whose key values equal those of some input record and writes the rest back. It writes
 * only when at least one row matched. Key fields are read in init, and only in key mode.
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

public class KintoneSubtableDeleteComponent extends KintoneSubtableComponentBase {
    public static final String COMPONENT_NAME = "KintoneSubtableDelete";
    public static final String PROP_MODE = "Mode";
    public static final String PROP_CATEGORY_FIELDS = "Fields";

    public static final String MODE_KEY = "key";
    public static final String MODE_ALL = "all";

    /**
     * Defaults to key mode.
     */
    private EnumProperty _propMode = new EnumProperty(PROP_MODE, true, false, MODE_KEY);
    private FieldsCategoryProperty _propFields = new FieldsCategoryProperty(PROP_CATEGORY_FIELDS);

    /**
     * Stays null in all mode, where keys are never used.
     */
    private List<CategoryField> _keyFields = null;

    public KintoneSubtableDeleteComponent() {
        getInputConnector().setAcceptType(16); // record data
        getOutputConnector().setAcceptType(16); // record data

        _propMode.addEnumeration(MODE_ALL);
        _propMode.addEnumeration(MODE_KEY);
        registProperty(_propMode);
        registProperty(_propFields);
    }

    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public void init(ExecuteContext context) throws FlowException {
        super.init(context);

        String mode = _propMode.strValue();
        if (mode.equals(MODE_KEY)) {
            _keyFields = _propFields.getFields();
        }
    }

    @Override
    protected boolean doExecute(ExecuteContext context) throws DBException, FlowException {
        long appId = getAppId();
        String mode = _propMode.strValue();

        // The parent lookup runs on every execution, so a missing parent fails even in all mode.
        SubtableData subtableData = getSubtableData(appId, getRecordNumber(), getSubtableName());

        // When the subtable is empty or absent, no update is sent, but the input is still passed
        // on.
        if (subtableData.getRecordSize() > 0) {
            try {
                if (mode.equals(MODE_ALL)) {
                    deleteAll(appId, subtableData);
                }
                else if (mode.equals(MODE_KEY)) {
                    deleteByKey(context, appId, subtableData);
                }
                else {
                    throw new IllegalStateException();  // 発生し得ない
                }
            }
            catch (IOException e) {
                // IO failures from key building surface as FlowException.
                throw new FlowException(e);
            }
        }

        passStream(); // 無条件で入力を次コンポーネントにパス
        return true;
    }

    /**
     * Clears all rows with one update, whatever the row count.
     */
    private void deleteAll(long appId, SubtableData subtableData) throws DBException {
        callUpdate(appId, subtableData.getId(), subtableData.getName(), new ArrayList<>()); // サブテーブルに空リストを設定して更新
    }

    /**
     * Example: rows 1, 2 and 3 with codes A, B and A and an input record with code A remove ids 1
     * and 3, and the update keeps row 2.
     */
    private void deleteByKey(ExecuteContext context, long appId, SubtableData subtableData) throws DBException, FlowException, IOException {
        List<Record> subtableRecordList = subtableData.getRecordList();

        // Retypes the same row objects the map holds, so the rows written back carry the changed
        // types.
        convertTypeForWriting(subtableData.getRecordList());
        Map<Long, Record> subtableRecordMap = convertSubtableListToMap(subtableRecordList);
        Map<List<Object>, List<Long>> idListMap = createIdListMap(subtableRecordList, _keyFields);

        com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord = getInputConnector().getStream().getRecord();
        boolean doDelete = false;

        while (inputRecord != null) {
            // Uses the same key fields as createIdListMap so the lists compare equal when values
            // match.
            List<Object> key = createKey(inputRecord, _keyFields);

            List<Long> targetIdList = idListMap.get(key);
            if (targetIdList != null) {
                // 削除情報対象のsubtableRecordMapからKeyでHitした行を削除
                for (long id: targetIdList) {
                    subtableRecordMap.remove(id);
                }
                doDelete = true;
            }

            inputRecord = inputRecord.nextRecord();
            context.notifyRunning();
        }

        // With no match anywhere, no update call is made.
        if (doDelete) {
            callUpdate(appId, subtableData.getId(), subtableData.getName(), new ArrayList<>(subtableRecordMap.values()));
        }
    }
}

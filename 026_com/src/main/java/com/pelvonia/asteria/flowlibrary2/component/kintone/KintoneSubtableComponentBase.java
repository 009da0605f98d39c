/*
 * Adds subtable handling on top of the record base. It finds one parent record by the value of its
 * record-number field and reads a single named subtable from it. A whole replacement row list is
 * then written back through update. The record-number field code is looked up once from the app's
 * form and kept in an instance field. Helpers index subtable rows by row id, in their original
 * order, and group row ids by key values, so subclasses can match input records against rows.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.Field;
import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.kintone.FormDto;
import com.pelvonia.asteria.connection.kintone.Response;
import com.pelvonia.asteria.connection.kintone.ResultSet;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.kintone.resource.KintoneResource;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class KintoneSubtableComponentBase extends KintoneRecordComponentBase {
    private static final String ERROR_CODE_INVALID_RECORD_NUMBER = "1";
    private static final String ERROR_CODE_PARENT_RECORD_NOT_FOUND = "2";

    private static final String PROP_RECORD_NUMBER = "RecordNumber";
    public static final String PROP_SUBTABLE_NAME = "SubtableName";

    private StringProperty _propRecordNumber = new StringProperty(PROP_RECORD_NUMBER, true, true);
    private StringProperty _propSubtableName = new StringProperty(PROP_SUBTABLE_NAME, true, false);

    /**
     * Null until the first getSubtableData call fills it; after that it is reused for every later
     * call on this instance.
     */
    private String _recordNumberFieldCode = null;

    public KintoneSubtableComponentBase() {
        registProperty(_propRecordNumber);
        registProperty(_propSubtableName);
    }

    /**
     * A null or empty property value fails with message code 1, carrying the offending value.
     */
    protected String getRecordNumber() throws FlowException {
        String recordNumber = _propRecordNumber.strValue();
        if (StringUtil.isEmpty(recordNumber)) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_INVALID_RECORD_NUMBER, recordNumber);
        }
        return recordNumber;
    }

    protected String getSubtableName() {
        return _propSubtableName.strValue();
    }

    /**
     * Selects only $id and the named subtable of the parent whose record-number field equals
     * recordNumber; zero or several matches both fail with message code 2.
     */
    protected SubtableData getSubtableData(long appId, String recordNumber, String subtableName) throws DBException, FlowException {
        if (_recordNumberFieldCode == null) {
            _recordNumberFieldCode = getRecordNumberFieldCode(appId);
        }

        // Example: field code recNo and number 12 give recNo = "12", quoted and escaped like the
        // base class's query values.
        String query = _recordNumberFieldCode + " = \"" + escapeQueryString(recordNumber) + "\"";
        String[] columns = { "$id", subtableName };
        ResultSet rs = getConnection().select(appId, query, columns);

        if (rs.size() != 1) {
            throw new ComponentExceptionByMessageCode(this, ERROR_CODE_PARENT_RECORD_NOT_FOUND, recordNumber);
        }

        rs.first();
        return new SubtableData(rs.getId(), subtableName, rs.getSubtable(subtableName));
    }

    /**
     * Doubles backslashes before escaping quotes so the added escapes are not doubled again.
     */
    private static String escapeQueryString(String str) {
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Retypes NUMBER fields to SINGLE_LINE_TEXT in place, mutating the given records; every other
     * field type is left as is.
     */
    protected void convertTypeForWriting(List<Record> recordList) {
        for (Record record: recordList) {
            for (Map.Entry<String, Field> entry: record.getEntrySet()) {
                Field field = entry.getValue();
                if (field.getFieldType() == FieldType.NUMBER) {
                    field.setFieldType(FieldType.SINGLE_LINE_TEXT);
                }
            }
        }
    }

    /**
     * Returns the code of the first form field typed RECORD_NUMBER; with none, a resource message
     * is returned instead.
     */
    private String getRecordNumberFieldCode(long appId) throws DBException {
        List<FormDto> formList = getConnection().getForms(appId);
        for (FormDto form: formList) {
            if (form.getFieldType() == FieldType.RECORD_NUMBER) {
                return form.getCode();
            }
        }
        return KintoneResource.getInstance().getMessage(1);
    }

    /**
     * The outgoing record carries only the subtable, so the update touches that one field and the
     * given list becomes its full row set; an empty list leaves no rows.
     */
    protected List<Response> callUpdate(long appId, long recordId, String subtableName, List<Record> subtableRecordList)
            throws DBException {
        Record mainRecord = new Record();
        mainRecord.setSubtable(subtableName, subtableRecordList);
        return getConnection().update(appId, recordId, mainRecord);
    }

    /**
     * LinkedHashMap keeps the original row order for the write-back; rows sharing an id keep only
     * the last one.
     */
    protected Map<Long, Record> convertSubtableListToMap(List<Record> subtableRecordList) {
        Map<Long, Record> map = new LinkedHashMap<>();
        for (Record subtableRecord: subtableRecordList) {
            map.put(subtableRecord.getId(), subtableRecord);
        }
        return map;
    }

    /**
     * Rows with equal key values share one list, e.g. two rows with code "A" map ["A"] to both row
     * ids.
     */
    protected Map<List<Object>, List<Long>> createIdListMap(List<Record> subtableRecordList, List<CategoryField> keyFields) {
        Map<List<Object>, List<Long>> idListMap = new HashMap<>();
        for (Record subtableRecord: subtableRecordList) {
            List<Object> key = createKey(subtableRecord, keyFields);

            List<Long> idList = idListMap.get(key);
            if (idList == null) {
                idList = new ArrayList<>();
                idListMap.put(key, idList);
            }
            idList.add(subtableRecord.getId());
        }
        return idListMap;
    }

    /**
     * Same element order and date versus string choice as the result-set createKey, so keys built
     * from rows and from input records compare equal.
     */
    protected List<Object> createKey(Record kintoneRecord, List<CategoryField> keyFields) {
        List<Object> keys = new ArrayList<>();

        for (CategoryField keyField: keyFields) {
            switch (keyField.getFieldType()) {
                case DATE:
                    keys.add(kintoneRecord.getDate(keyField.getName()));
                    break;

                case DATETIME:
                    keys.add(kintoneRecord.getDateTime(keyField.getName()));
                    break;

                default:
                    keys.add(kintoneRecord.getString(keyField.getName()));
            }
        }
        return keys;
    }

    protected static class SubtableData {
        private long _id;
        private String _name;
        private List<Record> _recordList;

        private SubtableData(long id, String name, List<Record> recordList) {
            _id = id;
            _name = name;
            _recordList = recordList;
        }

        public long getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public List<Record> getRecordList() {
            return _recordList;
        }

        /**
         * A missing row list counts as zero rows.
         */
        public int getRecordSize() {
            return (_recordList != null) ? _recordList.size() : 0;
        }
    }
}

/*
 * Shared base for kintone record components: it holds the app id and page-size properties,
 * resolves field types, copies flow stream values into kintone records, and builds key-based
 * lookups against kintone. A lookup turns each input record into one condition. When there are two
 * or more key fields, the condition is a parenthesised AND of those fields. Conditions are
 * OR-joined and sent in batches once about 100 key values have gathered. Each batch is paged with
 * limit/offset until a short page comes back. Matches are grouped into a map from key value list
 * to the ids and revisions of kintone records. Test-time plugin calls are dispatched by a "method"
 * parameter.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.FileDto;
import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.UserDto;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.kintone.JsonParser;
import com.pelvonia.asteria.connection.kintone.ResultSet;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.kintone.plugin.ApplicationFieldList;
import com.pelvonia.asteria.flowlibrary2.component.kintone.plugin.ApplicationList;
import com.pelvonia.asteria.flowlibrary2.component.kintone.plugin.KintoneGet;
import com.pelvonia.asteria.flowlibrary2.component.kintone.plugin.PluginMethod;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KintoneRecordComponentBase extends KintoneComponentBase {
    public static final String PROP_APP_ID = "AppId";
    public static final String PROP_API_LIMIT = "APILimit";

    private IntegerProperty _propAppId = new IntegerProperty(PROP_APP_ID, true, true);
    /**
     * Optional, defaulting to 100; used as the limit of each paged select and as the offset step
     * between pages.
     */
    private IntegerProperty _propApiLimit = new IntegerProperty(PROP_API_LIMIT, false, false, 100L);

    /**
     * Z prints a numeric offset such as +0900, so formatted date-times carry their zone into the
     * query text.
     */
    private static final DateTimeFormatter _formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    public KintoneRecordComponentBase() {
        registProperty(_propAppId);
        registProperty(_propApiLimit);
    }

    protected long getAppId() {
        return _propAppId.longValue();
    }

    protected int getAPILimit() {
        return _propApiLimit.intValue();
    }

    /**
     * "$id" and "$revision" are answered before the result set is consulted, so they resolve even
     * when not among its fields; any other unknown name yields null, which callers must handle.
     */
    protected FieldType getFieldType(ResultSet rs, String fieldName) {
        if (fieldName.equals("$id")) {
            return FieldType.__ID__;
        }
        else if (fieldName.equals("$revision")) {
            return FieldType.__REVISION__;
        }

        if (rs.hasField(fieldName)) {
            return rs.getFieldType(fieldName);
        }
        else {
            return null;
        }
    }

    /**
     * Same resolution as the ResultSet overload, applied to a single kintone record.
     */
    protected FieldType getFieldType(Record record, String fieldName) {
        if (fieldName.equals("$id")) {
            return FieldType.__ID__;
        }
        else if (fieldName.equals("$revision")) {
            return FieldType.__REVISION__;
        }

        if (record.hasField(fieldName)) {
            return record.getFieldType(fieldName);
        }
        else {
            return null;
        }
    }

    /**
     * Picks one attribute per file by the first matching OutputField flag and comma-joins them,
     * e.g. names a.txt and b.png give "a.txt,b.png"; an empty list gives "", as does a field
     * matching no flag.
     */
    protected String toStringFromFileDtoList(List<FileDto> fileDtoList, OutputField outputField) {
        StringBuilder sb = new StringBuilder(128);
        for (FileDto fileDto: fileDtoList) {
            if (sb.length() > 0) {
                sb.append(',');
            }

            if (outputField.isContentTypeField()) {
                sb.append(fileDto.getContentType());
            }
            else if (outputField.isFileKeyField()) {
                sb.append(fileDto.getFileKey());
            }
            else if (outputField.isNameField()) {
                sb.append(fileDto.getName());
            }
            else if (outputField.isSizeField()) {
                sb.append(String.valueOf(fileDto.getSize()));
            }
        }
        return sb.toString();
    }

    /**
     * Comma-joins either the code or the name of each user, chosen by the OutputField flags; an
     * empty list gives "".
     */
    protected String toStringFromUserDtoList(List<UserDto> userDtoList, OutputField outputField) {
        StringBuilder sb = new StringBuilder(128);
        for (UserDto userDto: userDtoList) {
            if (sb.length() > 0) {
                sb.append(',');
            }

            if (outputField.isCodeField()) {
                sb.append(userDto.getCode());
            }
            else if (outputField.isNameField()) {
                sb.append(userDto.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Copies one input stream value into the kintone record by the field's kintone type; the
     * switch has no default, so any type not listed leaves the record untouched.
     */
    protected void setKintoneRecordValue(CategoryField field, com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord, Record kintoneRecord, JsonParser parser) throws StreamException, IOException {
        String name = field.getName();
        FieldType fieldType = field.getFieldType();
        Value value = inputRecord.getValue(name);

        switch (fieldType) {
            case NUMBER:
            case SINGLE_LINE_TEXT:
            case CALC:
            case MULTI_LINE_TEXT:
            case RICH_TEXT:
            case RADIO_BUTTON:
            case DROP_DOWN:
            case LINK:
            case STATUS:
            case RECORD_NUMBER:
                kintoneRecord.setString(name, value.strValue());
                break;

            case DATE:
                // An empty string clears the date by setting null rather than trying to parse it.
                if (value.strValue().isEmpty()) {
                    kintoneRecord.setString(name, null);
                    break;
                }

                kintoneRecord.setDate(name, value.dateValue());
                break;

            case DATETIME:
            case CREATED_TIME:
            case UPDATED_TIME:
                if (value.strValue().isEmpty()) {
                    kintoneRecord.setString(name, null);
                    break;
                }

                kintoneRecord.setDateTime(name, value.dateValue());
                break;

            case CHECK_BOX:
            case MULTI_SELECT:
            case CATEGORY:
                // Multi-value types take a comma list, e.g. "A,B" becomes ["A", "B"].
                kintoneRecord.setStrings(name, convertToKintoneArrayValue(value));
                break;

            case TIME:
                kintoneRecord.setString(name, value.strValue());
                break;

            case FILE:
                kintoneRecord.setFiles(name, convertToKintoneArrayValue(value));
                break;

            case CREATOR:
            case MODIFIER:
                kintoneRecord.setUser(name, value.strValue());
                break;

            case USER_SELECT:
            case ORGANIZATION_SELECT:
            case GROUP_SELECT:
            case STATUS_ASSIGNEE:
                kintoneRecord.setUsers(name, convertToKintoneArrayValue(value));
                break;

            case SUBTABLE:
                String strValue = value.strValue();
                // With no parser or an empty value the subtable is not set at all, so an update
                // leaves it unchanged.
                if (parser != null && !strValue.isEmpty()) {
                    kintoneRecord.setSubtable(name, parser.jsonToSubtable(strValue));
                }
                break;
        }
    }

    /**
     * Empty input gives a fresh empty list; otherwise String.split semantics apply, so "a,,b"
     * gives ["a", "", "b"] while trailing empties vanish ("a,b," gives ["a", "b"]); the result of
     * Arrays.asList is fixed-size.
     */
    private List<String> convertToKintoneArrayValue(Value value) {
        String strValue = value.strValue();
        return (strValue.isEmpty()) ? new ArrayList<>() : Arrays.asList(value.strValue().split(","));
    }

    /**
     * Builds the lookup key for an input record in keyFields order; date-time values stay date
     * objects so the list can equal a key built from kintone results in the map lookup.
     */
    protected List<Object> createKey(
            com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord, List<CategoryField> keyFields)
            throws StreamException {
        List<Object> keys = new ArrayList<>();

        for (CategoryField keyField: keyFields) {
            Value value = inputRecord.getValue(keyField.getName());
            switch (value.getType().getIndex()) {
                case 6: // date-time value
                    keys.add(value.dateValue());
                    break;

                default:
                    keys.add(value.strValue());
                    break;
            }
        }
        return keys;
    }

    /**
     * Runs one OR-joined condition string against the app and adds every matching record to the
     * map; an empty query adds nothing.
     */
    private void addKintoneIdsMap(ExecuteContext context, long appId, String query, List<CategoryField> keyFields, int apiLimit, Map<List<Object>, List<KintoneId>> kintoneIdsMap)
            throws DBException, FlowException {
        if (StringUtil.isEmpty(query)) {
            return;
        }

        int offset = 0;
        // Limit and offset are appended after the conditions, and replaceOffset later rewrites
        // only the offset part for following pages.
        query += " limit " + apiLimit;
        query += " offset " + offset;
        // The selected columns are the key fields plus $id and $revision, which is all that key
        // building and KintoneId need.
        String[] selectColumns = createSelectColumns(keyFields);

        while (true) {
            ResultSet rs = getConnection().selectWithJson(appId, query, selectColumns);

            while (rs.next()) {
                List<Object> key = createKey(rs, keyFields);

                List<KintoneId> kintoneIds = kintoneIdsMap.get(key);
                if (kintoneIds == null) {
                    kintoneIds = new ArrayList<>();
                    kintoneIdsMap.put(key, kintoneIds);
                }
                // Several kintone records can share a key, so ids accumulate in one list per key
                // rather than overwriting.
                kintoneIds.add(new KintoneId(rs.getId(), rs.getRevision()));
            }

            // A short page ends paging: with apiLimit 100 and 250 matches the offsets are 0, 100
            // and 200, and the third page of 50 stops the loop; with exactly 200 matches a third,
            // empty page is fetched before stopping.
            if (rs.size() != apiLimit) {
                break;
            }

            offset += apiLimit;
            query = KintoneUtil.replaceOffset(query, offset);
            context.notifyRunning();
        }
    }

    /**
     * Walks the input chain from inputRecord via nextRecord and returns key lists mapped to
     * matching kintone ids and revisions; a null start yields an empty map.
     */
    protected Map<List<Object>, List<KintoneId>> createKintoneIdsMap(ExecuteContext context,
            com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord, long appId, int apiLimit, List<CategoryField> keyFields)
            throws FlowException, DBException {
        Map<List<Object>, List<KintoneId>> kintoneIdsMap = new HashMap<>();
        StringBuilder query = new StringBuilder(128);

        // count grows by the number of key fields per record, so with 3 keys a batch is sent after
        // 34 records (count 102), and with 1 key after 100 records.
        final int KINTONE_API_CONDITION_LIMIT = 100;
        final int keySize = keyFields.size();
        // Parentheses keep each record's AND group bound together inside the OR chain.
        boolean isNeedSurround = keySize >= 2;

        int count = 0;
        while (inputRecord != null) {
            appendQueryForSelect(query, inputRecord, keyFields, isNeedSurround);

            count += keySize;
            if (count >= KINTONE_API_CONDITION_LIMIT) {
                addKintoneIdsMap(context, appId, query.toString(), keyFields, apiLimit, kintoneIdsMap);
                // The builder is emptied so the next appendQueryForSelect starts a fresh clause
                // without a leading " or ".
                query.setLength(0);
                count = 0;
            }

            inputRecord = inputRecord.nextRecord();
            context.notifyRunning();
        }

        // Sends the remainder that did not reach the batch threshold.
        if (query.length() > 0) {
            addKintoneIdsMap(context, appId, query.toString(), keyFields, apiLimit, kintoneIdsMap);
        }
        return kintoneIdsMap;
    }

    /**
     * Example: keys code and branch give ["code", "branch", "$id", "$revision"]; the two system
     * columns are always the last two slots.
     */
    private String[] createSelectColumns(List<CategoryField> keyFields) {
        String[] columns = new String[keyFields.size() + 2];

        int i = 0;
        for (CategoryField keyField: keyFields) {
            columns[i] = keyField.getName();
            i++;
        }

        columns[columns.length - 2] = "$id";
        columns[columns.length - 1] = "$revision";

        return columns;
    }

    /**
     * Builds the key for the current result row; element order and the date versus string choice
     * must line up with the input-side createKey, or map lookups miss.
     */
    private List<Object> createKey(ResultSet rs, List<CategoryField> keyFields) {
        List<Object> keys = new ArrayList<>();

        for (CategoryField keyField: keyFields) {
            switch (keyField.getFieldType()) {
                case DATE:
                    keys.add(rs.getDate(keyField.getName()));
                    break;

                case DATETIME:
                    keys.add(rs.getDateTime(keyField.getName()));
                    break;

                default:
                    keys.add(rs.getString(keyField.getName()));
            }
        }
        return keys;
    }

    /**
     * Same clause layout as appendQueryForSelect but over the whole input chain in one string with
     * no batching, e.g. (code = "A" and branch = "X") or (code = "B" and branch = "Y").
     */
    protected String createQueryForSelectAll(
            com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord, List<CategoryField> keyFields)
            throws FlowException {
        StringBuilder query = new StringBuilder(128);
        boolean isNeedSurround = keyFields.size() >= 2;

        while (inputRecord != null) {
            if (query.length() > 0) {
                query.append(" or ");
            }

            if (isNeedSurround) {
                query.append('(');
            }

            query.append(createKeyQuery(inputRecord, keyFields));

            if (isNeedSurround) {
                query.append(')');
            }

            inputRecord = inputRecord.nextRecord();
        }
        return query.toString();
    }

    /**
     * Adds " or " only when the builder already holds a clause, so the first record of each batch
     * starts clean.
     */
    protected void appendQueryForSelect(StringBuilder query,
            com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord, List<CategoryField> keyFields, boolean isNeedSurround)
            throws FlowException {
        if (query.length() > 0) {
            query.append(" or ");
        }

        if (isNeedSurround) {
            query.append('(');
        }

        query.append(createKeyQuery(inputRecord, keyFields));

        if (isNeedSurround) {
            query.append(')');
        }
    }

    /**
     * AND-joins one comparison per key field; a dotted name such as Table.Code queries the part
     * after the first dot with "in", giving Code in ("A"), while plain names use "=".
     */
    private String createKeyQuery(com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord, List<CategoryField> keyFields)
            throws FlowException {
        StringBuilder query = new StringBuilder(128);

        for (CategoryField keyField: keyFields) {
            if (query.length() > 0) {
                query.append(" and ");
            }

            String name = keyField.getName();
            FieldType type = keyField.getFieldType();
            Value value = inputRecord.getValue(keyField.getName());

            if (name.contains(".")) {
                query.append(name.substring(name.indexOf('.') + 1));
                query.append(" in (");
                query.append(getValueForQuery(type, value));
                query.append(")");
            }
            else {
                query.append(name);
                query.append(" = ");
                query.append(getValueForQuery(type, value));
            }
        }
        return query.toString();
    }

    /**
     * 入力Streamの項目値をKintoneのレコード検索に応じた値に変換します。
     *
     * @param kintoneType Kintoneの項目型
     * @param inputValue 入力Stream 項目値
     */
    private String getValueForQuery(FieldType kintoneType, Value inputValue) {
        StringBuilder sb = new StringBuilder(128);

        // Every type, NUMBER included, is quoted and escaped.
        sb.append('\"');

        // For DATE and DATETIME fields a date-time input is formatted in the JVM's default zone; a
        // string input is passed through escaped as given.
        switch (kintoneType) {
            case DATE:
            case DATETIME:
                switch (inputValue.getType().getIndex()) {
                    case 6: // date-time value
                        sb.append(_formatter.format(inputValue.dateValue().toInstant().atZone(ZoneId.systemDefault())));
                        break;

                    default:
                        sb.append(escapeQueryString(inputValue.strValue()));
                        break;
                }
                break;

            default:
                sb.append(escapeQueryString(inputValue.strValue()));
                break;
        }

        sb.append('\"');

        return sb.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: a"b becomes a\"b and a\b becomes a\\b.
     */
    private static String escapeQueryString(String str) {
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Dispatches a test-time call by the "method" parameter to applist, fieldlist (which reads
     * applicationId) or kintoneget; a missing or unrecognised method raises FlowException.
     */
    public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
        try {
            VariableList param = request.getParams();
            Value method = param.getValue("method");
            if (method == null) {
                throw new FlowException("Unknown method: " + method);
            }

            PluginMethod pluginMethod = null;
            if (method.strValue().equals("applist")) {
                pluginMethod = new ApplicationList();
            }
            else if (method.strValue().equals("fieldlist")) {
                Value appId = param.getValue("applicationId");
                pluginMethod = new ApplicationFieldList(appId.strValue());

            }
            else if (method.strValue().equals("kintoneget")) {
                pluginMethod = new KintoneGet();
            }
            else {
                throw new FlowException("Unknown method: " + method);
            }

            return pluginMethod.executeApi(context, param);
        }
        catch (FlowException e) {
            throw e;
        }
        catch (Throwable e) {
            // Any other failure is reported to the context and returned as a response carrying the
            // exception text instead of being thrown.
            context.error(e);
            return new PluginResponse(e.toString());
        }
    }
}

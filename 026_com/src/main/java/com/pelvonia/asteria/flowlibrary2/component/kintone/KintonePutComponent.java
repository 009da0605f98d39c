/*
 * Writes the records of the input stream into a kintone app and passes on an output stream with
 * one row per written record: the input values followed by the record id and revision. init reads
 * the output field definition and the key fields once. doExecute then loads the app's field types
 * into the shared parser and picks a path by the Mode property: an insert path, or a shared path
 * for update and upsert. Records are sent in batches that go out as soon as they reach
 * getAPILimit() entries, and a final partial batch is flushed at the end. Output rows are built
 * only from API results, so input rows that are not written produce no output.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.kintone.FormDto;
import com.pelvonia.asteria.connection.kintone.JsonParser;
import com.pelvonia.asteria.connection.kintone.Response;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Mode defaults to insert. The Fields property lists which input fields are written, and marks
 * which of them are keys used to find existing records.
 */
public class KintonePutComponent extends KintoneRecordComponentBase
{
    public static final String COMPONENT_NAME = "KintoneRecord(Put)";
    public static final String PROP_MODE = "Mode";
    public static final String PROP_CATEGORY_FIELDS = "Fields";
    public static final String MODE_INSERT = "insert";
    public static final String MODE_UPDATE = "update";
    public static final String MODE_UPSERT = "upsert";

    private EnumProperty _propMode = new EnumProperty(
            PROP_MODE, true, false, MODE_INSERT);
    private FieldsCategoryProperty _propFields =
            new FieldsCategoryProperty(PROP_CATEGORY_FIELDS);

    /**
     * Filled by init and null until then, so doExecute and the update paths depend on init having
     * run first.
     */
    private FieldDefinition _fieldDefinition = null;
    private List<CategoryField> _keyFields = null;

    /**
     * Passed to setKintoneRecordValue for every field; doExecute gives it the app's field type map
     * before any record is built.
     */
    private JsonParser _parser = new JsonParser();

    public KintonePutComponent()
    {
        getInputConnector().setAcceptType(16);
        getOutputConnector().setAcceptType(16);

        // These strings are the ones doExecute compares against; any other mode value ends in its
        // IllegalStateException branch.
        _propMode.addEnumeration(MODE_INSERT);
        _propMode.addEnumeration(MODE_UPDATE);
        _propMode.addEnumeration(MODE_UPSERT);

        registProperty(_propMode);
        registProperty(_propFields);
    }

    @Override
    public String getComponentName()
    {
        return COMPONENT_NAME;
    }

    // Connectorのストリームに依存
    @Override
    public void init(ExecuteContext context) throws FlowException
    {
        super.init(context);

        // The cast expects the output connector to carry a record stream factory; its field
        // definition shapes every stream createStream builds.
        StreamFactoryRecord factory = (StreamFactoryRecord) getOutputConnector().getStreamFactory();
        _fieldDefinition = factory.getFieldDefinition();
        // Keys are read once per init and reused for every key lookup in updateOrInsert.
        _keyFields = _propFields.getKeyFields();
    }

    @Override
    protected boolean doExecute(ExecuteContext context) throws DBException, FlowException
    {
        List<Value[]> outputValuesList = null;
        long appId = getAppId();
        String mode = _propMode.strValue();

        try
        {
            // The form is read on each execution, before any record is built, so the parser has
            // the current field types when values are set.
            Map<String, FieldType> fieldTypeMap = createFieldTypeMap(appId);
            _parser.setFiledTypeMap(fieldTypeMap);

            if( mode.equals(MODE_INSERT) )
            {
                outputValuesList = doInsert(context, appId);
            }
            else if( mode.equals(MODE_UPDATE) )
            {
                outputValuesList = doUpdate(context, appId);
            }
            else if( mode.equals(MODE_UPSERT) )
            {
                outputValuesList = doUpsert(context, appId);
            }
            else
            {
                // Reached only when the Mode value is none of the three constants.
                throw new IllegalStateException();
            }
        }
        catch(IOException e)
        {
            // Only IOException is wrapped here; DBException and FlowException leave the method
            // unchanged.
            throw new FlowException(e);
        }

        // Reached only if the chosen mode finished without an exception; the output stream then
        // holds every row collected across all batches.
        getOutputConnector().setStream(createStream(outputValuesList));

        return true;
    }

    private StreamDataObject createStream(List<Value[]> valuesList)
    {
        return new StreamDataRecordByList(valuesList, _fieldDefinition);
    }

    private List<Value[]> doInsert(ExecuteContext context, long appId) throws FlowException, DBException,
            IOException
    {
        List<Value[]> outputValuesList = new ArrayList<Value[]>();
        int apiLimit = getAPILimit();
        Record inputRecord = getInputConnector().getStream().getRecord();
        List<com.cybozu.kintone.database.Record> kintoneRecordList
                = new ArrayList<com.cybozu.kintone.database.Record>();
        List<Value[]> inputValuesList = new ArrayList<Value[]>();
        int count = 0;

        // Each record's values are collected alongside its kintone record, so both lists always
        // have the same length and order. For example, with apiLimit 100 and 250 input records,
        // calls go out with 100, 100 and then 50 records.
        while( inputRecord != null )
        {
            kintoneRecordList.add(createRecordForInsert(inputRecord, inputValuesList));
            count++;

            if( count == apiLimit )
            {
                callInsert(appId, kintoneRecordList, inputValuesList, outputValuesList);
                kintoneRecordList.clear();
                inputValuesList.clear();
                count = 0;
            }

            inputRecord = inputRecord.nextRecord();
            // Called once per input record, whether or not a batch was sent.
            context.notifyRunning();
        }

        // Sends the leftover batch; with no input records no insert call is made and the result is
        // empty.
        if( count > 0 )
        {
            callInsert(appId, kintoneRecordList, inputValuesList, outputValuesList);
        }

        return outputValuesList;
    }

    private void callInsert(long appId,
            List<com.cybozu.kintone.database.Record> kintoneRecordList,
                                      List<Value[]> inputValuesList,
                                      List<Value[]> outputValuesList) throws DBException, FlowException
    {
        // Ids are matched to inputValuesList by position, which assumes insert returns one id per
        // record in the order sent.
        List<Long> ids = getConnection().insert(appId, kintoneRecordList);
        Iterator<Long> it = ids.iterator();
        int i = 0;

        while( it.hasNext() )
        {
            Long id = it.next();
            // The two-argument overload reports an inserted record with revision 1.
            Value[] values = createOutputValues(id, inputValuesList.get(i));
            outputValuesList.add(values);
            i++;
        }
    }

    private Value[] createOutputValues(long id, Value[] inputValues)
    {
        return createOutputValues(id, 1, inputValues);
    }

    private Value[] createOutputValues(Response response, Value[] inputValues)
    {
        return createOutputValues(response.getId(), response.getRevision(), inputValues);
    }

    private Value[] createOutputValues(long id, long revision, Value[] inputValues)
    {
        // The two extra slots hold id and revision at the end. For example, 3 input values give a
        // length-5 array with the id at index 3 and the revision at index 4.
        Value[] outputValues = new Value[inputValues.length+2];
        int i = 0;

        for( Value inputValue : inputValues )
        {
            // Each input value is wrapped in a new Value rather than stored as is.
            outputValues[i] = new Value(inputValue);
            i++;
        }

        outputValues[outputValues.length-2] = new Value(id);
        outputValues[outputValues.length-1] = new Value(revision);

        return outputValues;
    }

    private void addValuesList(List<Response> responseList,
                               List<com.cybozu.kintone.database.Record> kintoneRecordList,
                               Map<com.cybozu.kintone.database.Record, Value[]> inputValuesMap,
                               List<Value[]> outputValuesList)
    {
        // Responses are paired with kintoneRecordList by index, so the update call must return
        // them in the order the records were sent.
        Iterator<Response> it2 = responseList.iterator();
        int i = 0;

        while( it2.hasNext() )
        {
            Response response = it2.next();
            // The input values are found by using the record object itself as the map key, as
            // stored by updateOrInsert.
            Value[] inputValues = inputValuesMap.get(kintoneRecordList.get(i));
            Value[] outputValues = createOutputValues(response, inputValues);
            outputValuesList.add(outputValues);
            i++;
        }
    }


    private com.cybozu.kintone.database.Record createRecordForInsert(Record inputRecord,
                                                                     List<Value[]> inputValuesList)
            throws FlowException, IOException
    {
        com.cybozu.kintone.database.Record kintoneRecord = new com.cybozu.kintone.database.Record();
        // Sized to the configured fields and filled in Fields order, so in insert mode the output
        // row carries only those fields, not every input field.
        Value[] inputValues = new Value[_propFields.size()];
        int i = 0;

        for( CategoryField info : _propFields.getFields() )
        {
            String name = info.getName();
            inputValues[i] = new Value(inputRecord.getValue(name));
            setKintoneRecordValue(info, inputRecord, kintoneRecord, _parser);
            i++;
        }

        // Appended in the same order as the returned record, which is what lets callInsert match
        // ids to values by index.
        inputValuesList.add(inputValues);

        return kintoneRecord;
    }

    /**
     * Upsert overload: it collects no values, because updateOrInsert takes every input field
     * through createInputValues.
     */
    private com.cybozu.kintone.database.Record createRecordForInsert(Record inputRecord)
            throws FlowException, IOException
    {
        com.cybozu.kintone.database.Record kintoneRecord = new com.cybozu.kintone.database.Record();
        List<CategoryField> infoList = _propFields.getFields();

        for( CategoryField info : infoList )
        {
            setKintoneRecordValue(info, inputRecord, kintoneRecord, _parser);
        }

        return kintoneRecord;
    }

    private com.cybozu.kintone.database.Record createRecordForUpdate(Record inputRecord)
            throws FlowException, IOException
    {
        com.cybozu.kintone.database.Record kintoneRecord = new com.cybozu.kintone.database.Record();

        for( CategoryField info : _propFields.getFields() )
        {
            // Key fields identify the existing record, so only the non-key fields are sent as new
            // values.
            if( info.isKey() == true )
            {
                continue;
            }

            setKintoneRecordValue(info, inputRecord, kintoneRecord, _parser);
        }

        return kintoneRecord;
    }

    private List<Value[]> doUpdate(ExecuteContext context, long appId) throws DBException, FlowException, IOException
    {
        return doUpdateOrInsert(context, MODE_UPDATE, appId);
    }

    private List<Value[]> doUpsert(ExecuteContext context, long appId) throws DBException, FlowException, IOException
    {
        return doUpdateOrInsert(context, MODE_UPSERT, appId);
    }

    private List<Value[]> doUpdateOrInsert(ExecuteContext context, String mode, long appId) throws DBException, FlowException, IOException
    {
        Record inputRecord = getInputConnector().getStream().getRecord();

        // Empty input returns an empty list without reading the key map or calling the API.
        if( inputRecord == null )
        {
            return new ArrayList<Value[]>();
        }

        int apiLimit = getAPILimit();

        // Maps each key value list, as built by createKey, to the kintone records that match it.
        Map<List<Object>, List<KintoneId>> kintoneIdsMap = createKintoneIdsMap(context, inputRecord, appId, apiLimit, _keyFields);

        List<Value[]> outputValuesList = updateOrInsert(context, mode, appId, inputRecord, kintoneIdsMap);

        return outputValuesList;
    }

    private List<Value[]> updateOrInsert(ExecuteContext context, String mode, long appId,
                                         Record inputRecord, Map<List<Object>, List<KintoneId>> kintoneIdsMap)
            throws FlowException, IOException, DBException
    {
        List<Value[]> outputValuesList = new ArrayList<Value[]>();
        int apiLimit = getAPILimit();
        Map<com.cybozu.kintone.database.Record, Value[]> inputValuesMap = new HashMap<com.cybozu.kintone.database.Record, Value[]>();
        List<com.cybozu.kintone.database.Record> updateRecordList = new ArrayList<com.cybozu.kintone.database.Record>();
        List<com.cybozu.kintone.database.Record> insertRecordList = new ArrayList<com.cybozu.kintone.database.Record>();
        // Rewinds to the first record so the second pass starts from the beginning of the stream.
        inputRecord.first();

        while( inputRecord != null )
        {
            List<Object> key = createKey(inputRecord, _keyFields);
            List<KintoneId> kintoneIds = kintoneIdsMap.get(key);

            // A key may match several kintone records; each gets its own update entry and output
            // row.
            if( kintoneIds != null )
            {
                boolean isFirst = true;
                com.cybozu.kintone.database.Record kintoneRecord = null;
                Value[] inputValues = createInputValues(inputRecord);

                Iterator<KintoneId> it2 = kintoneIds.iterator();

                while( it2.hasNext() )
                {
                    KintoneId kintoneId = it2.next();

                    if( isFirst == true )
                    {
                        kintoneRecord = createRecordForUpdate(inputRecord);
                        isFirst = false;
                    }
                    else
                    {
                        // Later matches reuse a clone of the first built record and then overwrite
                        // its id and revision. For example, one input row matching 3 records
                        // yields 3 updates that share one inputValues array.
                        kintoneRecord = (com.cybozu.kintone.database.Record)kintoneRecord.clone();
                    }

                    kintoneRecord.setId(kintoneId.getId());
                    kintoneRecord.setRevision(kintoneId.getRevision());
                    updateRecordList.add(kintoneRecord);
                    inputValuesMap.put(kintoneRecord, inputValues);

                    // The batch can fill in the middle of one input row's matches; the remaining
                    // matches go into the next batch.
                    if( updateRecordList.size() == apiLimit )
                    {
                        callUpdate(appId, updateRecordList, inputValuesMap, outputValuesList);
                        updateRecordList.clear();
                    }
                }
            }
            else
            {
                // In update mode, a row with no match is skipped and produces no output row.
                if( mode.equals(MODE_UPSERT) )
                {
                    Value[] inputValues = createInputValues(inputRecord);
                    com.cybozu.kintone.database.Record kintoneRecord = createRecordForInsert(inputRecord);
                    insertRecordList.add(kintoneRecord);
                    inputValuesMap.put(kintoneRecord, inputValues);

                    if( insertRecordList.size() == apiLimit )
                    {
                        callInsert(appId, insertRecordList, inputValuesMap, outputValuesList);
                        insertRecordList.clear();
                    }
                }
            }

            inputRecord = inputRecord.nextRecord();
            context.notifyRunning();
        }

        // Remaining updates are sent before remaining inserts, so output rows follow the order in
        // which batches are flushed rather than the input order.
        if( updateRecordList.size() > 0 )
        {
            callUpdate(appId, updateRecordList, inputValuesMap, outputValuesList);
        }

        if( insertRecordList.size() > 0 )
        {
            callInsert(appId, insertRecordList, inputValuesMap, outputValuesList);
        }

        return outputValuesList;
    }

    private Value[] createInputValues(Record inputRecord) throws StreamException
    {
        // Takes every field of the input record by index, not only the configured ones; the values
        // are copied later in createOutputValues.
        int fieldCount = inputRecord.getFieldCount();
        Value[] inputValues = new Value[fieldCount];

        for( int i=0; i<fieldCount; i++ )
        {
            inputValues[i] = inputRecord.getValue(i);
        }

        return inputValues;
    }

    private void callInsert(long appId,
            List<com.cybozu.kintone.database.Record> kintoneRecordList,
                                      Map<com.cybozu.kintone.database.Record, Value[]> inputValuesMap,
                                      List<Value[]> outputValuesList) throws DBException
    {
        // Ids are matched to the records by position, and each input row is found through the map;
        // every row is reported with revision 1.
        List<Long> idList = getConnection().insert(appId, kintoneRecordList);
        Iterator<com.cybozu.kintone.database.Record> it2 = kintoneRecordList.iterator();
        int i = 0;

        while( it2.hasNext() )
        {
            com.cybozu.kintone.database.Record record = it2.next();
            Value[] values = createOutputValues(idList.get(i), inputValuesMap.get(record));
            outputValuesList.add(values);
            i++;
        }
    }

    private void callUpdate(long appId,
            List<com.cybozu.kintone.database.Record> kintoneRecordList,
                                      Map<com.cybozu.kintone.database.Record, Value[]> inputValuesMap,
                                      List<Value[]> outputValuesList) throws DBException
    {
        // Each response carries the record id and its revision after the update, which become the
        // last two output values.
        List<Response> responseList = getConnection().updateByRecords(appId, kintoneRecordList);
        addValuesList(responseList, kintoneRecordList, inputValuesMap, outputValuesList);
    }


    private Map<String, FieldType> createFieldTypeMap(long appId) throws DBException
    {
        Map<String, FieldType> fieldTypeMap = new HashMap<String, FieldType>();
        List<FormDto> formList = getConnection().getForms(appId);

        // Subtable inner fields are added to the same flat map as top-level fields; if two fields
        // share a code, the one added later wins.
        for( FormDto form : formList )
        {
            FieldType type = form.getFieldType();
            fieldTypeMap.put(form.getCode(), type);

            if( type == FieldType.SUBTABLE )
            {
                List<FormDto> fields = form.getFields();

                for( FormDto field : fields )
                {
                    fieldTypeMap.put(field.getCode(), field.getFieldType());
                }
            }
        }

        return fieldTypeMap;
    }
}

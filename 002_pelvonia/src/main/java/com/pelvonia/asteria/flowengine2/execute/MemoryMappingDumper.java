/*
 * Records mapping results in a heap map keyed by record number, with one MappingResultRecord per
 * number created on first use. Each dump call finds or creates the record, or a per-layer record
 * that hangs off it. It then stores an output item for the mapping item, holding its value or
 * error. After that, createItem walks the item's input list recursively and caches function,
 * function sub item and plain input results on the record, so each is built once per record and
 * linked as an input of every result that uses it. Nothing is written outside memory: getData
 * exposes the live map and clear empties it.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.FunctionSubItem;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperUtil;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Mapping Dumper - Stores records on memory. */
public class MemoryMappingDumper extends MappingDumper
{
    /**
     * Maps a record number to its result record; entries are only added by getRecord and only
     * removed by clear.
     */
    private Map<Integer, MappingResultRecord> dumpData = new HashMap<>();

    public MemoryMappingDumper(MapperComponent c)
    {
        super(c);
    }

    /**
     * Returns the record for the number, creating and registering an empty one on the first
     * request. Repeated calls with the same number, for example 7 twice, give the same instance,
     * so dumps to that number accumulate on it.
     */
    public MappingResultRecord getRecord(int recordNumber)
    {
        Integer key = recordNumber;
        MappingResultRecord record = dumpData.get(key);

        if(record == null)
        {
            record = new MappingResultRecord(recordNumber);

            dumpData.put(key, record);
        }

        return record;
    }

    /**
     * Records a value for the item on the default, non-layer record of the number.
     */
    @Override
    public void dump(int recordNumber, MappingItem item, Value value)
    {
        MappingResultRecord record = getRecord(recordNumber);

        createOutputItem(record, item, value);
    }

    /**
     * Records an error for the item on the default record; the output's value becomes the error
     * message and the Throwable is attached to the output.
     */
    @Override
    public void dump(int recordNumber, MappingItem item, Throwable err)
    {
        MappingResultRecord record = getRecord(recordNumber);

        createOutputItem(record, item, err);
    }

    /**
     * Layer dumps keep only the first value for an item in each layer. If the layer record already
     * holds an output for the item, the call does nothing at all, including no walk of the item's
     * inputs.
     */
    @Override
    public void dump(String layerName, int recordNumber, MappingItem item, Value value)
    {
        MappingResultRecord layerRecord = getLayerRecord(recordNumber, layerName);
        MappingResultItem.OutputItem output = layerRecord.getOutput(item);

        if(output == null)
        {
            createOutputItem(layerRecord, item, value);
        }
    }

    /**
     * Follows the same first-wins rule as the value form, so an error that arrives after a value
     * for the same item in this layer is dropped.
     */
    @Override
    public void dump(String layerName, int recordNumber, MappingItem item, Throwable err)
    {
        MappingResultRecord layerRecord = getLayerRecord(recordNumber, layerName);
        MappingResultItem.OutputItem output = layerRecord.getOutput(item);

        if(output == null)
        {
            createOutputItem(layerRecord, item, err);
        }
    }

    /**
     * Finds or creates the record for one layer under the default record of the number. A new
     * layer record carries the same number and a link back to the default record, and is stored on
     * it under the layer name so later calls with that name reuse it.
     */
    private MappingResultRecord getLayerRecord(int recordNumber, String layerName)
    {
        MappingResultRecord record = getRecord(recordNumber);
        MappingResultRecord layerRecord = record.getLayerRecord(layerName);

        if(layerRecord == null)
        {
            layerRecord = new MappingResultRecord(recordNumber);

            layerRecord.setDefaultLayerRecord(record);
            record.putLayerRecord(layerName, layerRecord);
        }

        return layerRecord;
    }

    /**
     * Returns the record's existing output for the item if there is one, so the item keeps its
     * first value. Otherwise it builds an output named by getItemName, using a createValue copy of
     * the value, and stores it on the record.
     */
    private MappingResultItem.OutputItem getOutputItem(MappingResultRecord record, MappingItem item, Value value)
    {
        MappingResultItem.OutputItem output = record.getOutput(item);

        if(output == null)
        {
            String name = getItemName(item);

            output = new MappingResultItem.OutputItem(name, item.getType(),
                createValue(value));

            record.putOutput(output);
        }

        return output;
    }

    /** Create output item for record in case this mapping item is exception item.
     * @param record mapping record.
     * @param item mapping item has error.
     * @param err error object.
     * @return if this item has error return a item has contains error info */
    protected MappingResultItem.OutputItem createOutputItem(MappingResultRecord record,
                                                            MappingItem item, Throwable err)
    {
        // getOutputItem uses the message value only when no output exists yet, but setError below
        // runs either way, so an earlier output keeps its value and gains this error.
        MappingResultItem.OutputItem output = getOutputItem(record, item,
            new Value(err.getMessage()));

        output.setError(err);

        // Inputs are walked after the output exists so that the output can receive them through
        // addInput.
        createItem(record, output, item);

        return output;
    }

    /** Create a OutputItem for mapping result record.
     * @param record mapping record
     * @param item mapping item.
     * @param v value of this mapping item. */
    protected MappingResultItem.OutputItem createOutputItem(MappingResultRecord record,
                                                            MappingItem item, Value v)
    {
        MappingResultItem.OutputItem output = getOutputItem(record, item, v);

        createItem(record, output, item);

        return output;
    }

    /** Copies the given value; a null value becomes an empty value. */
    protected Value createValue(Value v)
    {
        if(v == null)
            return Value.create(null);
        else
            return Value.create(v.getValue());
    }

    /**
     * Walks the item's input list and attaches a result item for each input to result through
     * addInput, recursing into function inputs. Results are cached on the record: functions and
     * sub items by name, plain inputs by item. An input shared by two outputs is therefore built
     * once and both outputs link the same result. A null input list ends the walk for that item.
     */
    protected void createItem(MappingResultRecord record, MappingResultItem result, MappingItem item)
    {
        List<MappingItem> list = item.getInputList();

        if(list == null)
            return;

        int len = list.size();

        for(int i=0; i<len; i++)
        {
            MappingItem inputMappingItem = list.get(i);
            String name = getItemName(inputMappingItem);

            // type 2: function item
            if(inputMappingItem.getType() == 2)
            {
                // Looks the function up in the record's cache by name; only a miss builds the item
                // and descends into the function's own inputs.
                MappingResultItem inputMappingResultItem = record.getFunction(name);

                if(inputMappingResultItem == null)
                {
                    try
                    {
                        // Reading the function value or its sub-value map may throw
                        // MapperException. The catch then stores an item whose value is the
                        // exception message and marks it with the error.
                        inputMappingResultItem = new MappingResultItem(name, inputMappingItem.getType(),
                            createValue(inputMappingItem.getValue()));

                        // Multi-output functions also record each named sub-value, copied through
                        // createValue.
                        if(inputMappingItem instanceof MultiOutputFunction)
                        {
                            MultiOutputFunction mof = (MultiOutputFunction)inputMappingItem;
                            Map<String, Value> map = MapperUtil.getCompositeFunctionSubValueMap(mof);

                            if(!map.isEmpty())
                            {
                                Iterator<Map.Entry<String, Value>> itr = map.entrySet().iterator();

                                while(itr.hasNext())
                                {
                                    Map.Entry<String, Value> ent = itr.next();

                                    inputMappingResultItem.addSubValue(
                                        ent.getKey(), createValue(ent.getValue()));
                                }
                            }
                        }
                    }
                    catch(MapperException e)
                    {
                        inputMappingResultItem = new MappingResultItem(
                            inputMappingItem.getName(), inputMappingItem.getType(),
                            new Value(e.getMessage()));

                        inputMappingResultItem.setError(e);
                    }

                    // The item is put on the record before its inputs are walked, so if the same
                    // function is met again during that walk it is found in the cache instead of
                    // being built twice.
                    inputMappingResultItem.setRecord(record);

                    record.putFunction(inputMappingResultItem);

                    createItem(record, inputMappingResultItem, inputMappingItem);
                }

                result.addInput(inputMappingResultItem);
            }
            // type 106: sub item of a function
            else if(inputMappingItem.getType() == 106)
            {
                // A sub item depends on its owner function, so the owner is built and cached
                // first, by the same steps as the type 2 branch, and then the sub item itself.
                FunctionSubItem functionSubItem = (FunctionSubItem)inputMappingItem;
                String functionSubItemName = functionSubItem.getName();

                MappingResultItem functionSubItemResultItem = record.getFunction(functionSubItemName);
                Function ownerFunctionItem = functionSubItem.getOwnerFunction();
                String ownerFunctionName = ownerFunctionItem.getName();
                MappingResultItem ownerFunctionResultItem = record.getFunction(ownerFunctionName);

                if(ownerFunctionResultItem == null)
                {
                    try
                    {
                        ownerFunctionResultItem = new MappingResultItem(ownerFunctionName, ownerFunctionItem.getType(),
                            createValue(ownerFunctionItem.getValue()));

                        if(ownerFunctionItem instanceof MultiOutputFunction)
                        {
                            MultiOutputFunction mof = (MultiOutputFunction)ownerFunctionItem;
                            Map<String, Value> map = MapperUtil.getCompositeFunctionSubValueMap(mof);

                            if(!map.isEmpty())
                            {
                                Iterator<Map.Entry<String, Value>> itr = map.entrySet().iterator();

                                while(itr.hasNext())
                                {
                                    Map.Entry<String, Value> ent = itr.next();

                                    ownerFunctionResultItem.addSubValue(
                                        ent.getKey(), createValue(ent.getValue()));
                                }
                            }
                        }
                    }
                    catch(MapperException e)
                    {
                        ownerFunctionResultItem = new MappingResultItem(
                            ownerFunctionName, ownerFunctionItem.getType(),
                            new Value(e.getMessage()));

                        ownerFunctionResultItem.setError(e);
                    }

                    ownerFunctionResultItem.setRecord(record);

                    record.putFunction(ownerFunctionResultItem);

                    createItem(record, ownerFunctionResultItem, ownerFunctionItem);
                }

                if(functionSubItemResultItem == null)
                {
                    // The sub item's value comes from getMappingItemValue; like a function, the
                    // sub item is registered by name before its own inputs are walked.
                    Value subItemValue = getMappingItemValue(functionSubItem);

                    functionSubItemResultItem = new MappingResultItem(functionSubItem.getName(), inputMappingItem.getType(),
                        createValue(subItemValue));

                    functionSubItemResultItem.setRecord(record);
                    record.putFunction(functionSubItemResultItem);

                    createItem(record, functionSubItemResultItem, functionSubItem);
                }

                // The sub item's result, not the owner's, becomes the input of result; the owner
                // is only cached on the record.
                result.addInput(functionSubItemResultItem);
            }
            else
            {
                // Plain input: stored once per record with a copy of its current value
                MappingResultItem mri = record.getInput(inputMappingItem);

                // On MapperException the input keeps the exception message as its value; unlike
                // the function branches, no error is set on it.
                if(mri == null)
                {
                    try
                    {
                        mri = new MappingResultItem(name, inputMappingItem.getType(),
                            createValue(inputMappingItem.getValue()));
                    }
                    catch(MapperException e)
                    {
                        mri = new MappingResultItem(
                            inputMappingItem.getName(), inputMappingItem.getType(),
                            new Value(e.getMessage()));

                    }

                    record.putInput(mri);
                }

                result.addInput(mri);
            }
        }
    }

    /**
     * Returns the live map, not a copy, so callers see later dumps and the effect of clear.
     */
    protected Map<Integer, MappingResultRecord> getData()
    {
        return dumpData;
    }

    /**
     * open, close, init and terminate have no work to do because all data stays in dumpData.
     */
    @Override
    public void open() throws IOException
    {
    }

    @Override
    public void close() throws IOException
    {
    }

    /** Discards all mapping result data contains in this dumper */
    public void clear()
    {
        dumpData.clear();
    }

    @Override
    public void init()
    {
    }

    @Override
    public void terminate() throws IOException
    {
    }
}

/*
 * Buffers records in memory up to a threshold and, once that threshold is reached, moves to a
 * file-backed FbStreamWriterValues for the rest. Each addRecord overload checks the shared record
 * count, switches mode once, replays the buffered records into the new writer, and then forwards
 * every later record to it. While in memory, records are stored as String arrays when the stream
 * type is 32 and as Value arrays otherwise, converting between the two as needed. getRecordCount,
 * doGetStreamObject and quit delegate to the file writer once it exists; otherwise results are
 * built from the in-memory list.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FlatFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FbStreamWriterValuesConstrained extends FbStreamWriterValues {
    /**
     * Record threshold, set once when the class loads; at 0 or below, the first record already
     * goes to the file writer.
     */
    private static int IN_MEMORY_RECORD_NUM = 0;
    private static final int DEFAULT_MEMORY_RECORD_NUM = 10000;
    private static final String RECORD_NUM_PROPERTY_NAME = "asteria.hcstream.record.threshold";

    private boolean _useToFileWriter = false;
    private FbStreamWriterValues _toFileWriter = null;
    /**
     * Holds String[] or Value[] entries depending on _stringRecordType; initFbStreamWriter casts
     * them back on that basis.
     */
    private List<Object[]> _recordList = new ArrayList<Object[]>();
    private boolean _stringRecordType = false;

    // Records are kept in memory until this many have been added, then written to file.
    static {
        if (FbStreamWriter.IGNORE_THRESHOLDS_PROPERTY_VALUE)
            IN_MEMORY_RECORD_NUM = 0;
        else
            IN_MEMORY_RECORD_NUM = readRecordNumProperty();
    }

    /**
     * Falls back to 10000 when the system property is missing or is not a valid int; any parsed
     * value, even a negative one, is used unchanged.
     */
    private static int readRecordNumProperty() {
        String property = System.getProperty(RECORD_NUM_PROPERTY_NAME);
        if (property != null) {
            try {
                return Integer.parseInt(property);
            } catch (NumberFormatException e) {
                return DEFAULT_MEMORY_RECORD_NUM;
            }
        } else {
            return DEFAULT_MEMORY_RECORD_NUM;
        }
    }

    protected FbStreamWriterValuesConstrained(FieldDefinition fd, int streamType) {
        super(fd, streamType);
        if (streamType == 32)
            _stringRecordType = true;
    }

    public void addRecord(Value[] record) throws StreamException {
        if (record != null) {
            // _recordCount only grows in saveRecordToList, so it stops at the threshold, and the
            // switch is one-way until clean resets the flag.
            if (!_useToFileWriter && _recordCount >= IN_MEMORY_RECORD_NUM) 
                _useToFileWriter = true;
            if (_useToFileWriter) {
                if (_toFileWriter == null) {
                    // The writer is created and filled with the buffered records before the
                    // current record is added, so records keep their arrival order.
                    initFbStreamWriter();
                }
                _toFileWriter.addRecord(record);
            } else {
                saveRecordToList(record);
            }
        }
    }

    public void addRecord(com.pelvonia.asteria.flowlibrary2.stream.Record record) throws StreamException {
        if (record != null) {
            if (!_useToFileWriter && _recordCount >= IN_MEMORY_RECORD_NUM) 
                _useToFileWriter = true;
            if (_useToFileWriter) {
                if (_toFileWriter == null) {
                    initFbStreamWriter();
                }
                _toFileWriter.addRecord(record);
            } else {
                // Copies the record's fields into a Value array so the in-memory path can share
                // the Value[] handling.
                Value[] recordValues = new Value[record.getFieldCount()];
                for (int index = 0; index < record.getFieldCount(); index++)
                    recordValues[index] = record.getValue(index);
                saveRecordToList(recordValues);
            }
        }
    }

    public void addRecord(String[] record) throws StreamException {
        if (record != null) {
            if (!_useToFileWriter && _recordCount >= IN_MEMORY_RECORD_NUM) 
                _useToFileWriter = true;
            if (_useToFileWriter) {
                if (_toFileWriter == null) {
                    initFbStreamWriter();
                }
                _toFileWriter.addRecord(record);
            } else {
                saveRecordToList(record);
            }
        }
    }

    public void quit() {
        if (_toFileWriter != null)
            _toFileWriter.quit();
    }

    public void clean() {
        _recordList.clear();
        if (_toFileWriter != null) 
            _toFileWriter.clean();
        _useToFileWriter = false;
    }

    public int getRecordCount() {
        // After the switch, _recordCount still holds the buffered count, so the file writer's
        // count is the one returned.
        if (_useToFileWriter && _toFileWriter != null)
            return _toFileWriter.getRecordCount();
        else
            return _recordCount;
    }

    protected StreamDataObject doGetStreamObject(int streamType) throws StreamException {
        if (_useToFileWriter && _toFileWriter != null)
            return _toFileWriter.getStreamObject(streamType);
        else
            return doGetNonFBStream(streamType);
    }

    private StreamDataObject doGetNonFBStream(int streamType) {
        if (streamType == 32) {
            // The new ArrayList keeps the returned object's list apart from _recordList, although
            // the record arrays themselves are shared.
            List<String[]> stringArrayList = new ArrayList<String[]>(Arrays.asList(_recordList.toArray(new String[0][])));
            StreamDataCSV ret = new StreamDataCSV(stringArrayList);
            return ret;
        } else {
            List<Value[]> valueArrayList = new ArrayList<Value[]>(Arrays.asList(_recordList.toArray(new Value[0][])));
            if (streamType == 64) {
                StreamDataFixedString ret = new StreamDataFixedString(valueArrayList);
                return ret;
            } else {
                return new StreamDataRecordByList(valueArrayList);
            }
        }
    }

    private void initFbStreamWriter() throws StreamException {
        // Built with the same field definition and stream type, so it accepts the same records as
        // this writer.
        _toFileWriter = new FbStreamWriterValues(getFieldDefinition(), _streamType);
        for (int i = 0; i < _recordList.size(); i++)  {
            Object[] memRecord = _recordList.get(i);
            if (_stringRecordType) {
                _toFileWriter.addRecord((String[])memRecord);
            } else {
                _toFileWriter.addRecord((Value[])memRecord); 
            }
        }
        // Clearing after the replay frees the memory; from here on, records live only in the file
        // writer.
        _recordList.clear();
    }

    private void saveRecordToList(Value[] record) {
        if (_stringRecordType) {
            String[] recordAsString = new String[record.length];
            for (int i = 0; i < record.length; i++) {
                // Null references and Value objects that report isNull are left as null entries in
                // the String array.
                if (record[i] != null && !record[i].isNull())
                    recordAsString[i] = record[i].strValue();
            }
            _recordList.add(recordAsString);
        } else {
            _recordList.add(adjustValues(record));
        }
        _recordCount++;
    }

    private void saveRecordToList(String[] record) throws StreamException {
        if (_stringRecordType) {
            _recordList.add(record);
        } else {
            FieldDefinition fd = getFieldDefinition();
            // Without a field definition, an empty FlatFieldDefinition is used, so convertToValues
            // produces an array sized by that definition's field count.
            if (fd == null) fd = new FlatFieldDefinition();
            _recordList.add(convertToValues(record, fd, _recordCount));
        }
        _recordCount++;
    }

    private Value[] adjustValues(Value[] record) {
        FieldDefinition fd = getFieldDefinition();
        if (fd == null) fd = new FlatFieldDefinition();
        Value[] ret = null;
        // Pads short records with empty values typed by the field definition. For example, with 5
        // fields and a 3-value record, slots 3 and 4 get new Values. Records of equal or greater
        // length are stored as the same array.
        if (fd.getFieldCount() > record.length) {
            ret = new Value[fd.getFieldCount()];
            for (int i = 0; i < record.length; i++) {
                ret[i] = record[i];
            }
            for (int i = record.length; i < fd.getFieldCount(); i++) {
                ret[i] = new Value(FieldType.toValueType(fd.getField(i).getType()));
            }
        } else {
            ret = record;
        }
        return ret;
    }

    private Value[] convertToValues(String[] record, FieldDefinition fd, int recordCount) throws StreamException {
        Field field = null;
        // Every field starts as an empty typed Value, so fields without a matching input string
        // keep that empty value.
        Value[] valueRecord = new Value[fd.getFieldCount()];
        for (int i = 0; i < valueRecord.length; i++) {
            valueRecord[i] = new Value(FieldType.toValueType(fd.getField(i).getType()));
        }
        try {
            // Copies only as many entries as both arrays have; extra input strings are dropped.
            for (int i = 0; i < record.length && i < valueRecord.length; i++) {
                field = fd.getField(i);
                Value v = valueRecord[i];
                if (v.getType() == Value.TYPE_BINARY && record[i] != null) {
                    // Binary fields expect base64 text and store the decoded bytes; a null string
                    // for a binary field goes through the generic setValue call instead.
                    v.setValue(Encoder.decode(record[i].getBytes(), "base64"));
                } else
                    v.setValue(v.getType(), record[i]);
            }
        } catch (ValueConvertException e) {
            // Reports the record number counting from 1, so the first buffered record (recordCount
            // 0) appears as "1", along with the failing field's name.
            throw new StreamException(2073, Integer.toString(recordCount + 1), field.getName(), e.getMessage());
        }
        return valueRecord;
    }

}

/*
 * Reads records from a MessagePack-encoded file, decoding each record into a Value array, and
 * returns field values converted to the types in the field definition. configure must run first to
 * set the file, field definition and record count. initialize then opens the file, registers a
 * cleaner action that closes the unpacker, and reads record 0. The stream only moves forward, so
 * next reads one more record, while first and absolute reopen the file to go backwards. At end of
 * file the current record becomes null and the stream is closed.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FlatFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.resource.ResourceCleaner;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.Cleaner;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;
import org.msgpack.unpacker.Unpacker;

public class RecordStrategyFBValues extends RecordStrategyFB {

  /**
   * Stays null when the log file path is empty, and then initialize reads nothing and no record is
   * ever available.
   */
  private File _file = null;
  private Value[] _curRecord = null;
  /**
   * Starts at -1 because readNextRecord increments before reading, so after initialize the index
   * is 0 for the first record.
   */
  private int _curRecordNum = -1;
  private MessagePack _msgPack = new MessagePack();
  private Template<Value[]> _msgPackTemplate = new MsgPackValueArrayTemplate();
  private Unpacker _unpacker = null;
  /**
   * Record count taken from the content, which lets absolute reject rows past the end without
   * reading the file.
   */
  private int _recordCount;
  /**
   * Handle from the shared cleaner that closes the unpacker either when closeStreams calls clean
   * or when this object is collected; clean runs the action at most once.
   */
  Cleaner.Cleanable _resourceCleanable = null;

  @Override
  public void configure(StreamContent streamContent, StreamProperties properties) {
    StreamContentFB content = (StreamContentFB) streamContent;
    String filePath = content.getLogFile().getLogFilePath();
    if (!StringUtil.isEmpty(filePath)) {
      _file = new File(filePath);
    }
    _fieldDef = properties.getFieldDef();
    _recordCount = content.getRecordCount();
  }

  @Override
  public void initialize() throws StreamException {
    try {
      if (_file != null) {
        // Closes the unpacker left from an earlier pass, so that rewinding through first does not
        // leave the previous file stream open.
        closeStreams();
        BufferedInputStream bis =
            new BufferedInputStream(new FileInputStream(_file));
        _unpacker = _msgPack.createUnpacker(bis);
        // The action captures only the unpacker and not this, so the strategy can still become
        // unreachable and be cleaned.
        _resourceCleanable = ResourceCleaner.getCleaner().register(this, closeStreamsAction(_unpacker));
        _curRecordNum = -1;
        readNextRecord();
      }
    } catch (FileNotFoundException e) {
      closeStreams();
      throw new StreamException(e);
    } catch (IOException e) {
      throw new StreamException(e);
    }
  }

  @Override
  public Value getValue(int idx) throws StreamException {
    if (_fieldDef == null) {
      _fieldDef = new FlatFieldDefinition();
    }
    // An index outside the definition gives null, and so does a call made when no record is
    // current.
    if (idx < 0 || idx >= _fieldDef.getFieldCount()) {
      return null;
    }
    if (_curRecord == null) {
      return null;
    }
    Value.Type expectedType = FieldType.toValueType(_fieldDef.getField(idx).getType());
    // A record shorter than the definition yields a new Value of the expected type for the missing
    // fields instead of an error.
    if (idx >= _curRecord.length) {
      return new Value(expectedType);
    }
    // On a type mismatch the stored value is rebuilt from its string form as the expected type; a
    // stored value with a null content gives an empty Value of that type.
    if (expectedType != _curRecord[idx].getType()) {
      if (_curRecord[idx].getValue() == null) {
        return new Value(expectedType);
      }
      try {
        return new Value(expectedType, _curRecord[idx].strValue());
      } catch (ValueConvertException e) {
        // Error 2073 reports the record number one-based, so a failure at _curRecordNum 4 is
        // reported as record "5".
        throw new StreamException(2073,
            Integer.toString(_curRecordNum + 1),
            _fieldDef.getField(idx).getName(),
            e.getMessage());
      }
    }
    return _curRecord[idx];
  }

  @Override
  public Value getValue(String name) throws StreamException {
    if (_fieldDef == null) {
      _fieldDef = new FlatFieldDefinition();
    }
    int idx = _fieldDef.indexOfName(name);
    if (idx == -1) {
      return null;
    }
    return getValue(idx);
  }

  @Override
  public boolean first() throws StreamException {
    // Reopens the file only when not already on record 0, so calling first at the start costs no
    // extra read.
    if (_curRecordNum != 0) {
      initialize();
    }
    return (_curRecord != null);
  }

  @Override
  public boolean next() throws StreamException {
    try {
      readNextRecord();
      return (_curRecord != null);
    } catch (IOException e) {
      throw new StreamException(e);
    }
  }

  @Override
  public boolean absolute(int row) throws StreamException {

    // With a record count of 10, absolute(10) closes the stream, clears the record and sets the
    // position to 10 without reading anything.
    if (row >= _recordCount) {
      closeResources();
      _curRecord = null;
      _curRecordNum = row;
      return false;
    }

    // Moving backwards rewinds with first; if the target is row 0, or the rewind finds no record,
    // that result is the answer.
    if (row < _curRecordNum) {
      boolean success = first();
      if (row == 0 || !success) {
        return success;
      }
    }

    if (row > _curRecordNum) {
      // Reads forward one record at a time until the target row is reached or the file ends.
      while (_curRecordNum < row) { // exhaust all rows.
        if (!next()) {  // reached end of file.
          break;
        }
      }
    }
    // Succeeds only if the position landed exactly on the row and a record was actually read
    // there.
    if (row == _curRecordNum && _curRecord != null) {
      return true;
    }
    return false;
  }

  @Override
  public int getRowIndex() throws StreamException {
    return _curRecordNum;
  }

  @Override
  public void closeResources() {
    closeStreams();
  }

  /**
   * Without a definition, builds one string field per value of the current record, so a 3-value
   * record gives field1, field2 and field3.
   */
  protected FieldDefinition useDefaultFieldDefinition() {
    if (_fieldDef == null && _curRecord != null) {
      FieldDefinitionBuilder builder = new FieldDefinitionBuilder();
      for (int i = 0; i < _curRecord.length; i++) {
        builder.addField("field" + Integer.toString(i + 1), FieldType.STRING);
      }
      _fieldDef = builder.getDefinition();
    }
    return _fieldDef;
  }

  private void readNextRecord() throws IOException {
    // The index advances even at end of file or with no unpacker, so after the last record it
    // points one past it.
    _curRecordNum++;
    if (_unpacker != null) {
      try {
        _curRecord = _unpacker.read(_msgPackTemplate);
      } catch (EOFException e) {
        _curRecord = null;
        closeStreams();
      }
    }
  }

  private void closeStreams() {
    if (_resourceCleanable != null) {
      _resourceCleanable.clean();
    }
    _unpacker = null;
  }

  /**
   * Static, so the returned action holds no reference to the strategy; an IOException raised on
   * close is ignored.
   */
  private static Runnable closeStreamsAction(Unpacker unpacker) {
    return () -> {
      try {
        if (unpacker != null) {
          unpacker.close();
        }
      } catch (IOException e) {
      }
    };
  }
}

package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;
import com.pelvonia.asteria.flowlibrary2.stream.util.CsvUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.util.csv.CSVParserImpl;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class RecordStrategyWithParserCSV extends RecordStrategyWithParser {

  private StreamPropertiesCSV _properties;
  private CSVParser _parser = null;
  private Value[] _columns = null;

  @Override
  protected void doInitialize() throws StreamException {
    _properties = (StreamPropertiesCSV) _streamProperties;

    if (_properties.getSeparator() == '\u0000') {
      _parser = new CSVParserOneField(new BufferedReader(new StringReader(_content.getStrValue())));
    } else {
      try {
        _parser = CSVParserFactory.getInstance(new StringReader(_content.getStrValue()));
      } catch (IOException e) {
        // no action
      }
    }

    _parser.setFieldSeparator(_properties.getSeparator());
    _parser.setQuote(_properties.getQuote());
    _parser.setEscapeMode(_properties.getEscapeMode());
    _parser.setTrim(_properties.isReadTrim());
    _parser.setCommentStart("");
    _parser.setEscapes("\"", "\"");

    LineFeed lf = (_properties.getLineFeed() != null) ? _properties.getLineFeed() : LineFeed.SYSTEM;
    _parser.setLinefeed(lf.toString());

    if (!_properties.isStartRowApplied() && _properties.getStartRow() > 1) {
      // skip
      int ignore = _properties.getStartRow() - 1;
      try {
        while (ignore > 0) {
          _parser.readNext();
          ignore--;
        }
      } catch (IOException | NullPointerException e) { // the parser may throw NullPointerException
        closeResources();
      }
    }
  }

  @Override
  protected Value[] parseNext(int skip) throws StreamException {
    String[] record;
    try {
      for (int i = 0; i < skip; i++) {
        _parser.readNext();
      }
      record = _parser.readNext();
    } catch (IOException | NullPointerException e) { // the parser may throw NullPointerException
      record = null;
      closeResources();
    }
    if (record == null) {
      return null;
    }
    if (_properties.getFieldDef() == null) {
      // Use a default field definition if undefined
      setDefaultFieldDefinition(record);
    }
    if (_columns == null) {
      setColumns();
    }

    for (int idx = 0; idx < _columns.length; idx++) {
      Value v = _columns[idx];
      try {
        if (idx >= record.length) {
          v.setNull();
        } else {
          v.setValue(v.getType(), record[idx]);
        }
      } catch (ValueConvertException e) {
        throw new StreamException(2073,
            Integer.toString(getRowIndex() + 1),
            _properties.getFieldDef().getField(idx).getName(),
            e.getMessage());

      }
    }
    return _columns;
  }

  @Override
  public void closeResources() {
    try {
      if (_parser != null) {
        _parser.close();
        _parser = null;
      }
    } catch (IOException e) {
      // no action
    }
  }

  private void setDefaultFieldDefinition(String[] record) {
    FieldDefinitionBuilder fdBuilder = new FieldDefinitionBuilder();
    if (record != null) {
      for (int i = 0; i < record.length; i++) {
        fdBuilder.addField("field" + Integer.toString(i + 1), FieldType.STRING);
      }
    }
    _properties.setFieldDef(fdBuilder.getDefinition());
  }

  private void setColumns() {
    FieldDefinition fd = _properties.getFieldDef();
    _columns = new Value[fd.getFieldCount()];
    for (int i = 0; i < _columns.length; i++) {
      _columns[i] = new Value(FieldType.toValueType(fd.getField(i).getType()));
    }
  }

  private class CSVParserOneField extends CSVParserImpl {

    private BufferedReader _br = null;
    private boolean _hasNext = true;

    CSVParserOneField(BufferedReader reader) {
      super(reader);
      _br = reader;
    }

    @Override
    public String[] readNext() throws IOException {
      if (_hasNext) {
        String nextLine = _br.readLine();
        if (nextLine == null) {
          _hasNext = false;
          return null;
        }
        if (_properties.getQuote() != '\u0000') {
          nextLine = CsvUtil.getQuotedString(nextLine, _properties);
        } else {
          if (_properties.isReadTrim()) {
            nextLine = nextLine.trim();
          }
        }
        return new String[]{nextLine};
      }
      return null;
    }

  }

}

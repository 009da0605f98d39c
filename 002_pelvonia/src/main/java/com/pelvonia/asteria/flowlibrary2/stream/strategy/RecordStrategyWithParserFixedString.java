/*
 * Parses fixed-length records from unparsed content, either one record per line when the delimiter
 * is 1 or by cutting the data into slices of the configured record length. Content that
 * IStreamStrategyText.isUTF16 reports as UTF-16 is parsed as a string; other content is parsed as
 * bytes with the encoding set through setEncoding. doInitialize chooses a line reader, a byte
 * tokenizer or a start offset, and parseNext advances that state, skipping records as asked and
 * handing each record to FixedLengthStringUtil.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesFixedString;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class RecordStrategyWithParserFixedString extends RecordStrategyWithParser {

  private StreamPropertiesFixedString _properties;
  /**
   * Null until setEncoding is called; it is passed unchanged to every parse call.
   */
  private String _encoding = null;
  private BufferedReader _stringReader = null;
  private ByteTokenizer _byteTokenizer = null;

  private boolean _parseString;
  private boolean _isLineFeed;
  /**
   * Start offset of the next record in length-split mode, counted in characters for string parsing
   * and in bytes otherwise.
   */
  private int _rowSpos;

  @Override
  protected void doInitialize() throws StreamException {
    _properties = (StreamPropertiesFixedString) _streamProperties;

    _parseString = IStreamStrategyText.isUTF16(_properties);

    // A delimiter value of 1 selects line-based records; any other value splits the data by record
    // length.
    _isLineFeed = (_properties.getDelimiter() == 1);
    if (_isLineFeed) {
      if (_parseString) {
        _stringReader = new BufferedReader(new StringReader(_content.getStrValue()));
      } else {
        _byteTokenizer = new ByteTokenizer(_content.getByteValue());
      }
    } else {
      _rowSpos = 0;
      // A record length of zero is rejected with error 2124, since slicing by it could never
      // advance.
      if (_properties.getRecordLength() == 0) {
        throw new StreamException(2124);
      }
    }

  }

  @Override
  protected Value[] parseNext(int skip) throws StreamException {
    try {
      Value[] ret = null;
      if (_isLineFeed) {
        if (_parseString) {
          String line = _stringReader.readLine();
          // Reads and discards whole lines for the skip count, stopping early if the content runs
          // out.
          while (line != null && skip > 0) {
            skip--;
            line = _stringReader.readLine();
          }
          if (line != null) {
            ret = FixedLengthStringUtil.parseFixedLengthRecord(
                line, _properties.getFieldDef(), _encoding, _index);
          }
        } else {
          // In byte mode each tokenizer result is one line, given as a data array, a start offset
          // and a length.
          AbstractByteTokenizer.AbstractResult next = _byteTokenizer.next();
          while (next != null && skip > 0) {
            skip--;
            next = _byteTokenizer.next();
          }
          if (next != null) {
            ret = FixedLengthStringUtil.parseFixedLengthRecord(
                next.getData(),
                next.getSpos(),
                next.getLength(),
                _index, _encoding, _properties).first;
          }
        }
      } else { // records are split by the record length
        // Measured in characters or bytes to match the unit of _rowSpos.
        int dataLength = _parseString ? _content.getStrValue().length() :
          _content.getByteValue().length;
        // When shift codes are not counted, a record's byte span can differ from the record
        // length, so skipped records are fully parsed to learn how far to advance.
        if (!_parseString && needsCheckSkipShiftCode()) {
          while (_rowSpos < dataLength && skip > 0) {
            skip--;
            // shift code changes how the offsets of fields are calculated
            parseNext(0);
          }
        } else {
          while (_rowSpos < dataLength && skip > 0) {
            skip--;
            // Plain stepping: with a record length of 80, starting at offset 0 and skipping 2, the
            // offset becomes 160.
            _rowSpos += _properties.getRecordLength();
          }
        }

        if (_rowSpos < dataLength) {
          if (_parseString) {
            int rowEpos = _rowSpos + _properties.getRecordLength();
            ret = FixedLengthStringUtil.parseFixedLengthRecord(
                _content.getStrValue(), _rowSpos, rowEpos,
                _properties.getFieldDef(), _encoding, _index);
            _rowSpos = rowEpos;
          } else {
            Pair<Value[], Integer> rowRecordLengthPair =
                FixedLengthStringUtil.parseFixedLengthRecord(
                    _content.getByteValue(), _rowSpos, _index, _encoding, _properties);
            ret = rowRecordLengthPair.first;
            // Advances by the byte length the parser reports for this record, which need not equal
            // the configured record length.
            _rowSpos += rowRecordLengthPair.second;
          }
        }
      }
      return ret;
    } catch (IOException e) {
      throw new StreamException(e);
    }
  }

  protected void setEncoding(String encoding) {
    _encoding = encoding;
  }

  /**
   * True only when shift codes are not counted and at least one field that is not zoned decimal,
   * packed decimal or binary starts inside the record and has a positive length.
   */
  private boolean needsCheckSkipShiftCode() {
    boolean ret = false;
    if (!_properties.isCountShiftCode()) {
      FieldDefinition fd = _properties.getFieldDef();
      for (int i = 0; i < fd.getFieldCount(); i++) {
        FieldFixedString field = (FieldFixedString) fd.getField(i);
        if (field.getType() == FieldType.ZONED_DECIMAL
            || field.getType() == FieldType.PACKED_DECIMAL
            || field.getType() == FieldType.BINARY) {
          continue;
        }
        if (field.getStartPos() < 0
            || field.getStartPos() >= _properties.getRecordLength()
            || field.getLength() <= 0) {
          continue;
        }
        ret = true;
        break;
      }
    }
    return ret;
  }

}

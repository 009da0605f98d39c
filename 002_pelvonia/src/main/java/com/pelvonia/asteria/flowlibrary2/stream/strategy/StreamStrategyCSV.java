/*
 * Builds CSV stream data objects and parses stored CSV content into a list of string arrays.
 * Records can be collected one by one through the add methods and then wrapped by
 * create(StreamProperties). When the inherited output-stream mode is on, that create wraps the
 * written bytes instead. The other create overloads wrap raw input and refuse to run once records
 * have been added or output-stream mode is on. In memory reduction mode, raw input is kept
 * unparsed behind StreamDataStrategyUnparsedCSV. The content accessors (getData, strValue,
 * getRecord, getRecordCount and others) all call parse first, which fills the shared _recordList
 * as a scratch buffer and then stores it into the content.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.AbstractRecord;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentTransientList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentUnparsed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;
import com.pelvonia.asteria.flowlibrary2.stream.util.CsvUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.util.file.EncodingUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * StreamStrategyCSVクラス
 * </p>
 * 
 */
public class StreamStrategyCSV extends StreamStrategyText implements IStreamStrategyCSV,
  IStreamDataStrategyCSV {

  private static final long serialVersionUID = 8339237447724642109L;

  /**
   * Records gathered by add or by parse; create(StreamProperties) wraps it directly, and parse
   * hands it to the content as its list.
   */
  private transient List<String[]> _recordList;
  /**
   * Set by initialize, or by create(StreamProperties) only while still null.
   */
  private transient StreamProperties _streamProperties;
  /**
   * Turns true on the first non-null add, after which the raw-input create overloads throw
   * IllegalStateException.
   */
  private transient boolean _isAddDataMode;

  public StreamStrategyCSV() {
    _recordList = new ArrayList<>();
    _streamProperties = null;
    _isAddDataMode = false;
  }

  /**
   * Discards any records added so far; parse calls this, so parsing on an instance that is
   * collecting records clears them.
   */
  public void initialize(StreamProperties streamProperties) {
    _recordList = new ArrayList<>();
    _streamProperties = streamProperties;
    _isAddDataMode = false;
    super.initialize(streamProperties);
  }

  /**
   * A null record is ignored and does not enter add mode; null elements or null-valued Values
   * leave a null string at the same index, so the array length always equals the input length.
   */
  public void add(Value[] record) throws StreamException {
    if (record != null) {
      if (isOutputStreamMode()) {
        throw new StreamException(new IllegalStateException());
      }
      String[] recordAsString = new String[record.length];
      for (int i = 0; i < record.length; i++) {
        if (record[i] != null && !record[i].isNull()) {
          recordAsString[i] = record[i].strValue();
        }
      }
      _recordList.add(recordAsString);
      if (!_isAddDataMode) {
        _isAddDataMode = true;
      }
    }
  }

  /**
   * The caller's array is stored by reference, so later changes to it show up in the list.
   */
  public void add(String[] recordStrings) throws StreamException {
    if (recordStrings != null) {
      if (isOutputStreamMode()) {
        throw new StreamException(new IllegalStateException());
      }
      _recordList.add(recordStrings);
      if (!_isAddDataMode) {
        _isAddDataMode = true;
      }
    }
  }

  @Override
  public void add(String text) throws StreamException {
    // Free text has no place in a CSV record list; callers must add records as arrays.
    throw new UnsupportedOperationException();
  }

  /**
   * Output-stream mode wraps the bytes written so far, unparsed under memory reduction and
   * otherwise as a parsed CSV; add mode wraps the collected records. terminate runs on every path,
   * including when an exception is thrown.
   */
  public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
    if (_streamProperties == null) {
      _streamProperties = streamProperties;
    }
    try {
      if (isOutputStreamMode()) {
        if (((StreamPropertiesCSV) streamProperties).isMemoryReductionMode()) {
          StreamContentUnparsed content = new StreamContentUnparsed();
          content.setByteValue(_os.toByteArray());
          return new StreamDataCSV(content, new StreamDataStrategyUnparsedCSV());
        }
        else {
          return new StreamDataCSV(_os.toByteArray());
        }
      }
      else {
        return new StreamDataCSV(_recordList);
      }
    }
    finally {
      terminate();
    }
  }

  /**
   * Opens the file and delegates to the InputStream overload, which repeats the mode check.
   */
  public StreamDataObject create(File file, String enc, StreamProperties streamProperties)
      throws StreamException, IOException {
    if (!isAddDataMode() && !isOutputStreamMode()) {
      return create(new FileInputStream(file), enc, streamProperties);
    }
    else {
      throw new StreamException(new IllegalStateException());
    }
  }

  public StreamDataObject create(InputStream is, String enc, StreamProperties streamProperties)
      throws StreamException, IOException {
    if (!isAddDataMode() && !isOutputStreamMode()) {
      // Memory reduction reads the whole stream into bytes and delegates to create(byte[], String,
      // StreamProperties), which keeps it as decoded text; otherwise the interface default handles
      // it.
      if (((StreamPropertiesCSV) streamProperties).isMemoryReductionMode()) {
        return create(StreamFactory.readStream(is), enc, streamProperties);
      }
      else {
        return IStreamStrategyCSV.super.create(is, enc, streamProperties);
      }
    }
    else {
      throw new StreamException(new IllegalStateException());
    }
  }

  public StreamDataObject create(byte[] b, StreamProperties streamProperties)
      throws StreamException {
    // No encoding is given here, so the bytes are kept as bytes and decoded only when parse runs,
    // using the properties' encoding.
    if (!isAddDataMode() && !isOutputStreamMode()) {
      if (((StreamPropertiesCSV) streamProperties).isMemoryReductionMode()) {
        StreamContentUnparsed content = new StreamContentUnparsed();
        content.setByteValue(b);
        return new StreamDataCSV(content, new StreamDataStrategyUnparsedCSV());
      }
      else {
        return new StreamDataCSV(b);
      }
    }
    else {
      throw new StreamException(new IllegalStateException());
    }
  }

  public StreamDataObject create(String str, StreamProperties streamProperties)
      throws StreamException {
    if (!isAddDataMode() && !isOutputStreamMode()) {
      if (((StreamPropertiesCSV) streamProperties).isMemoryReductionMode()) {
        StreamContentUnparsed content = new StreamContentUnparsed();
        content.setStrValue(str);
        return new StreamDataCSV(content, new StreamDataStrategyUnparsedCSV());
      }
      else {
        return new StreamDataCSV(str);
      }
    }
    else {
      throw new StreamException(new IllegalStateException());
    }
  }

  public StreamDataObject create(byte[] b, String enc, StreamProperties streamProperties)
      throws StreamException {
    if (!isAddDataMode() && !isOutputStreamMode()) {
      // Decodes at once with enc; an unsupported encoding becomes StreamException 2061 carrying
      // the encoding name.
      if (((StreamPropertiesCSV) streamProperties).isMemoryReductionMode()) {
        try {
          StreamContentUnparsed content = new StreamContentUnparsed();
          content.setStrValue(EncodingUtil.getString(b, enc));
          return new StreamDataCSV(content, new StreamDataStrategyUnparsedCSV(), enc);
        }
        catch (UnsupportedEncodingException e) {
          throw new StreamException(2061, enc);
        }
      }
      else {
        return new StreamDataCSV(b, enc);
      }
    }
    else {
      throw new StreamException(new IllegalStateException());
    }
  }

  public StreamDataObject create(List<String[]> list, StreamProperties streamProperties)
      throws StreamException {
    if (!isAddDataMode() && !isOutputStreamMode()) {
      // The caller's list is wrapped directly, with no start-row or trim handling here.
      return new StreamDataCSV(list);
    }
    else {
      throw new StreamException(new IllegalStateException());
    }
  }

  protected boolean isAddDataMode() {
    return _isAddDataMode;
  }

  public IStreamStrategy newInstance() {
    return new StreamStrategyCSV();
  }

  public List<String[]> getData(StreamContent streamContent, StreamProperties streamProperties)
      throws StreamException {
    // Parsing first guarantees the content's list is set before it is read.
    parse(streamContent, false, streamProperties);
    return getStreamContent(streamContent).getList();
  }

  @SuppressWarnings({
      "resource"})
  public void parse(StreamContent streamContent, boolean forCheckpoint,
      StreamProperties streamProperties) throws StreamException {
    // Parsing is skipped when the list already exists, so repeated calls from the accessors below
    // parse only once.
    StreamContentTransientList<String[]> content = getStreamContent(streamContent);
    StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
    if (content.getList() != null) {
      return;
    }
    // パース対象の文字列を取得
    String str = content.getStrValue();
    if (str == null) {
      try {
        str = EncodingUtil.getString(content.getByteValue(), properties.getEncoding());
      }
      catch (UnsupportedEncodingException e) {
        throw new StreamException(2061, properties.getEncoding());
      }
    }
    // 改行コードを検査
    LineFeed lf = properties.getLineFeed();
    // Detection overwrites the line feed on the shared properties object, so later writers use the
    // detected value.
    if (lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
      properties.setLineFeed(StreamDataText.detectLineFeed(str));
    }
    // Start行の検査
    int startRow;
    // A checkpoint parse skips one header row when field names were written: with a field
    // definition and an output-field-name option other than 1, startRow is 2 and row 1 is skipped;
    // otherwise parsing starts at row 1.
    if (forCheckpoint) {
      if (canOutputFieldName(properties)) {
        // FieldDefが存在する場合、フィールド名出力のオプションをチェック
        startRow = 2;
      }
      else {
        startRow = 1;
      }
    }
    else {
      // Normal parsing uses the configured start row instead.
      startRow = properties.getStartRow();
    }
    // initialize must come first because the row parsers append to _recordList; a NUL separator
    // selects plain line reading, any other separator the CSV parser.
    try {
      // _recordListを初期化
      initialize(streamProperties);
      /* パース処理 */
      if (properties.getSeparator() == '\0') {
        // BufferedReaderを使った行単位のパース
        try (BufferedReader reader = new BufferedReader(new StringReader(str))) {
          parse(reader, startRow, properties);
        }
      }
      else {
        // CSVParserを使ったパース
        CSVParser parser = null;
        try {
          parser = CSVParserFactory.getInstance(new StringReader(str));
          parse(parser, startRow, properties);
        }
        finally {
          parser.close();
        }
      }
      // Trimming follows the field definition and happens before the list is published to the
      // content.
      CsvUtil.applyTrim(_recordList, properties.getFieldDef());
      content.setList(_recordList);
    }
    catch (IOException e) {
      // IOExceptionは無視する
    }
    finally {
      // Always ends the strategy's working state, whether parsing succeeded or not.
      terminate();
    }
    // After a parse the list is the only copy of the data; strValue rebuilds text from it.
    content.setByteValue(null);
    content.setStrValue(null);
  }

  @Override
  public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties)
      throws StreamException {
    // Parses first so the content holds a list before the inherited conversion runs.
    parse(streamContent, false, streamProperties);
    return super.byteValue(streamContent, streamProperties);
  }

  @Override
  public byte[] getByteValueNoParse(StreamContent streamContent, StreamProperties streamProperties)
      throws StreamException {
    // Runs the inherited conversion on the content as it stands, without parsing.
    return super.byteValue(streamContent, streamProperties);
  }

  @Override
  public String strValue(StreamContent streamContent, StreamProperties streamProperties)
      throws StreamException {
    parse(streamContent, false, streamProperties);
    StreamContentTransientList<String[]> content = getStreamContent(streamContent);
    StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
    // Once built, the string is cached in the content, so later calls return it directly.
    if (content.getStrValue() == null) {
      if (content.getByteValue() != null) {
        String enc = properties.getEncoding();
        if (enc == null) {
          // Bytes with no configured encoding fall back to "JISAutoDetect".
          enc = "JISAutoDetect";
        }
        try {
          content.setStrValue(new String(content.getByteValue(), enc));
        }
        catch (UnsupportedEncodingException e) {
          throw new StreamException(2061, enc);
        }
      }
      else {
        int initialSize;
        // Capacity is 128 chars per row, e.g. 1000 rows give 128000. 16777215 × 128 = 2147483520
        // is the largest multiple that stays below Integer.MAX_VALUE, so larger lists cap the
        // capacity there instead of overflowing.
        if (content.getList().size() <= 16777215) {
          initialSize = content.getList().size() * 128; // とりあえずレコード長は128を基準としておく
        }
        else {
          initialSize = Integer.MAX_VALUE;
        }
        StringBuilder buf = new StringBuilder(initialSize);
        // The header goes first, then each record in list order.
        CsvUtil.writeHeader(buf, properties);
        for (int i = 0; i < content.getList().size(); i++) {
          String[] row = content.getList().get(i);
          CsvUtil.writeRecord(row, buf, properties);
        }
        content.setStrValue(buf.toString());
      }
    }
    return content.getStrValue();
  }

  public void applyProperties(StreamContent streamContent, StreamProperties streamProperties)
      throws StreamException {
    StreamContentTransientList<String[]> content = getStreamContent(streamContent);
    StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
    // An unparsed content gets start row and trim through parse itself.
    if (content.getList() == null) {
      parse(streamContent, false, streamProperties);
    }
    else {
      // Already-parsed lists drop leading rows unless the properties say the start row was
      // applied: startRow 3 over 10 rows keeps indexes 2 to 9, 8 rows.
      if (properties.getStartRow() > 1 && properties.isStartRowApplied() == false) {
        List<String[]> list = new ArrayList<>(content.getList().size());
        int len = content.getList().size();
        for (int i = properties.getStartRow() - 1; i < len; i++) {
          list.add(content.getList().get(i));
        }
        content.setList(list);
      }
      // Trim is applied again on every call for an existing list.
      CsvUtil.applyTrim(content.getList(), properties.getFieldDef());
    }
  }

  public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent,
      StreamProperties streamProperties) throws StreamException {
    parse(streamContent, false, streamProperties);
    StreamContentTransientList<String[]> content = getStreamContent(streamContent);
    StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
    FieldDefinition fd = properties.getFieldDef();
    // Without a definition, one STRING field per column of the first row is made, named field1,
    // field2, …; three columns give field1 to field3. The result is stored back into the
    // properties, so later calls reuse it.
    if (fd == null) {
      FieldDefinitionBuilder fdBuilder = new FieldDefinitionBuilder();
      if (content.getList().size() > 0) {
        String[] line = content.getList().get(0);
        for (int i = 0; i < line.length; i++) {
          fdBuilder.addField("field" + Integer.toString(i + 1), FieldType.STRING);
        }
      }
      fd = fdBuilder.getDefinition();
      // レコード構造定義体を、フィールド名定義無しで再生成した
      ((StreamPropertiesCSV) streamProperties).setFieldDef(fd);
    }
    // An empty list yields null rather than an empty record cursor.
    return content.getList().size() == 0 ? null : new RecordStrArray(content, properties);
  }

  public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties)
      throws StreamException {
    parse(streamContent, false, streamProperties);
    // The count is taken after start-row skipping, since parse applies the start row.
    return getStreamContent(streamContent).getList().size();
  }

  /* private methods */

  private boolean canOutputFieldName(StreamPropertiesCSV properties) {
    FieldDefinition fd = properties.getFieldDef();
    // True only with a field definition and an output-field-name option other than 1.
    if (properties.getOutputFieldName() != 1 && fd != null) {
      return true;
    }
    else {
      return false;
    }
  }

  private StreamContentTransientList<String[]> getStreamContent(StreamContent streamContent) {
    // Unchecked cast: every content passed to this strategy must be a StreamContentTransientList
    // of string arrays.
    return (StreamContentTransientList<String[]>) streamContent;
  }

  /**
   * Cursor over the parsed list that reuses one Value per field, typed from the field definition.
   * getValue overwrites and returns that same Value, so a caller holding it sees it change on the
   * next read of that column.
   */
  private class RecordStrArray extends AbstractRecord {

    private Value[] _columns;
    private int _rowIndex;
    private StreamContentTransientList<String[]> _content;

    public RecordStrArray(StreamContentTransientList<String[]> content,
        StreamPropertiesCSV properties) throws StreamException {
      super(properties.getFieldDef());
      _columns = null;
      _rowIndex = 0;
      // Ensures the content is parsed; after getRecord this returns at once.
      StreamStrategyCSV.this.parse(content, false, properties);
      _content = content;
      _columns = new Value[getFieldCount()];
      for (int i = 0; i < _columns.length; i++) {
        _columns[i] = new Value(FieldType.toValueType(getField(i).getType()));
      }
    }

    public Value getValue(int idx) throws StreamException {
      // Past the last row, every column reads as null.
      if (_rowIndex >= _content.getList().size()) {
        return null;
      }
      else {
        String[] row = _content.getList().get(_rowIndex);
        Value v = _columns[idx];
        try {
          // Rows shorter than the field definition leave the missing columns null.
          if (idx < row.length && idx < _columns.length) {
            v.setValue(v.getType(), row[idx]);
          }
          else {
            v.setNull();
          }
          return v;
        }
        catch (ValueConvertException e) {
          // The row number in the message is 1-based, e.g. index 0 is reported as row 1.
          throw new StreamException(2073, Integer.toString(_rowIndex + 1),
              getField(idx).getName(), e.getMessage());
        }
      }
    }

    public boolean first() {
      _rowIndex = 0;
      // Returns false for an empty list.
      return _rowIndex < _content.getList().size();
    }

    public boolean next() {
      // Advances before checking, so after first() the first next() moves to index 1.
      _rowIndex++;
      return _rowIndex < _content.getList().size();
    }

    public boolean absolute(int row) {
      // row is a zero-based index into the parsed list.
      _rowIndex = row;
      return _rowIndex < _content.getList().size();
    }

    public int getRowIndex() {
      return _rowIndex;
    }
  }
}

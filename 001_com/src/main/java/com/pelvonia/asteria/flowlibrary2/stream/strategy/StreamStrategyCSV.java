/*
 * Builds CSV stream objects from records added one at a time, from bytes written to the inherited
 * output buffer, or from file, byte, string or list sources. It also parses a stream's content
 * lazily into a list of string arrays. create wraps the buffer bytes when output-stream mode was
 * entered and otherwise the record list, then calls terminate. The source-based create methods are
 * refused once either mode is active. parse uses _recordList as scratch space: it decodes the
 * stored string or bytes, fills the list, moves it into the content and drops the content's string
 * and byte forms. The accessors call parse first, and parse returns at once if the content already
 * has a list, so each content is parsed once.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.AbstractRecord;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentTransientList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;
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
 * {@link IStreamStrategyCSV}の実装クラスです。
 *
 *
 * <p><strong><font color="red">MT-Unsafe:</font></strong> {@link IStreamStrategyCSV#newInstance()}以外のメソッドはすべて&quot;MT-Unsafe&quot;です、つまり、マルチスレッドのサポートが条件付きで、指定された条件の厳格な使用によってのみサポートされます。ここで指定された条件はインスタンスの単一スレッド利用のみです、つまり、あるインスタンスのあるメソッドの一連の呼び出しすべてを１つのスレッドからのみ実行される必要があります。</p>
 */

public class StreamStrategyCSV extends StreamStrategyText implements IStreamStrategyCSV  {
    /**
     * CSVのレコードデータを保持するフィールドです。
     */
    private transient List<String[]> _recordList = new ArrayList<String[]>();
    /**
     * Holds the properties given to initialize; create fills it only when it is still null.
     */
    private transient StreamProperties _streamProperties = null;
    /**
     * Set by the first non-null add; from then on the source-based creates and
     * getFactoryOutputStream are refused until initialize clears it.
     */
    private transient boolean _isAddDataMode = false;

    /**
     * {@inheritDoc}
     * Strategy 用
     *
     */
    @Override
    public void initialize(StreamProperties streamProperties) {
        // A new list is made rather than clearing the old one, since create or parse may have
        // passed the old list to a stream object or content.
        _recordList = new ArrayList<String[]>();
        _streamProperties = streamProperties;
        _isAddDataMode = false;
        super.initialize(streamProperties);
    }

    @Override
    public void add(Value[] record) throws StreamException {
        // A null record is ignored and does not switch on add-data mode.
        if (record == null) {
            return;
        }
        // Adding records after the output buffer was handed out fails, so one stream never mixes
        // both sources.
        if (isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        String[] recordAsString = new String[record.length];
        for (int i = 0; i < record.length; i++) {
            // Null references and Values reporting null stay null in the string array, so the
            // column count matches the input, e.g. three Values with the middle one null give {a,
            // null, c}.
            if (record[i] == null || record[i].isNull()) {
                continue;
            }
            recordAsString[i] = record[i].strValue();
        }
        _recordList.add(recordAsString);
        if (!_isAddDataMode) {
            _isAddDataMode = true;
        }
    }
    @Override
    public void add(String[] recordAsString) throws StreamException {
        if (recordAsString == null) {
            return;
        }
        if (isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        // The given array itself is put into the list, not a copy of it.
        _recordList.add(recordAsString);
        if (!_isAddDataMode) {
            _isAddDataMode = true;
        }
    }
    @Override
    public void add(String record) throws StreamException {
        // Records given as a single string are not supported by this strategy.
        throw new UnsupportedOperationException();
    }

    @Override
    public StreamDataObject create(final StreamProperties streamProperties) throws StreamException {
        // Properties stored by initialize take precedence; the ones passed here are kept only when
        // none were set.
        if (_streamProperties == null) {
            _streamProperties = streamProperties;
        }

        try {
            // Output-stream mode takes precedence: the bytes written to the buffer become the
            // stream and the record list is ignored.
            if (isOutputStreamMode()) {
                return new StreamDataCSV(_os.toByteArray());
            }
            return new StreamDataCSV(_recordList);
        } finally {
            // terminate runs even when building the stream fails, so the strategy returns to its
            // initial state and can be reused.
            terminate();
        }
    }

    @Override
    public StreamDataObject create(final File file, String encoding, final StreamProperties streamProperties) throws StreamException, IOException {
        // Like the other source-based creates, this is refused once records were added or the
        // buffer was handed out.
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        return create(new FileInputStream(file), encoding, streamProperties);
    }
    @Override
    public StreamDataObject create(final InputStream is, String encoding, final StreamProperties streamProperties) throws StreamException, IOException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        // The checks above run first, then the interface's default create does the work.
        return IStreamStrategyCSV.super.create(is, encoding, streamProperties);
    }
    @Override
    public StreamDataObject create(byte[] binaryData, final StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        return new StreamDataCSV(binaryData);
    }
    @Override
    public StreamDataObject create(String stringData, final StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        return new StreamDataCSV(stringData);
    }
    @Override
    public StreamDataObject create(byte[] binaryData, String dataEncoding, final StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        return new StreamDataCSV(binaryData, dataEncoding);
    }
    @Override
    public StreamDataObject create(List<String[]> initList, final StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        return new StreamDataCSV(initList);
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * {@link #applyProperties(StreamContent, StreamProperties)}と異なり、StreamPropertiesのstartRowは正しい値が設定されているものとしてそのまま適用されます。
     * </p>
     */
    @Override
    public List getData(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        // parse builds the list only when it is missing, using startRow from the properties as
        // given.
        parse(streamContent, false, streamProperties);
        return ((StreamContentTransientList)streamContent).getList();
    }

    @Override
    public void parse(StreamContent streamContent, boolean forCheckpoint, final StreamProperties streamProperties) throws StreamException {
        StreamContentTransientList streamContentLocal = (StreamContentTransientList)streamContent;
        StreamPropertiesCSV streamPropertiesLocal = (StreamPropertiesCSV)streamProperties;
        // An existing list means the content was already parsed, so parsing again is skipped; this
        // lets every accessor call parse without cost.
        if (streamContentLocal.getList() != null) {
            return;
        }

        // ファイルから読み込まれた場合、バイナリにのみ値が設定されている
        String saveStreamStr = streamContentLocal.getStrValue();
        // Bytes are decoded with the configured encoding; an unsupported name becomes
        // StreamException 2061 carrying that name.
        if (saveStreamStr == null) {
            try {
                saveStreamStr = EncodingUtil.getString(streamContentLocal.getByteValue(), streamPropertiesLocal.getEncoding());
            } catch (UnsupportedEncodingException e) {
                throw new StreamException(2061, streamPropertiesLocal.getEncoding());
            }
        }

        // 改行コードを補正
        LineFeed lf = streamPropertiesLocal.getLineFeed();
        // When no fixed line feed is set, the one found in the text is written back into the
        // properties, so later output uses the input's line ending.
        if (lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
            streamPropertiesLocal.setLineFeed(StreamDataText.detectLineFeed(saveStreamStr));
        }
        final int startRow;
        // Checkpoint data has a header line when field names can be output, so rows start at 2 in
        // that case and at 1 otherwise; normal parsing uses the configured startRow.
        if (forCheckpoint) {
            if (canOutputFieldName(streamPropertiesLocal)) {
                startRow = 2; // フィールド名とデータが格納されている
            } else {
                startRow = 1; // データのみが格納されている
            }
        } else {
            startRow = streamPropertiesLocal.getStartRow();
        }

        // ストラテジの状態を初期化
        try {
            // initialize replaces _recordList so the parse overloads fill an empty list; records
            // added but not yet created are dropped at this point.
            initialize(streamProperties);

            // ストラテジの状態にデータを格納
            if (streamPropertiesLocal.getSeparator() == '\0') {
                try (BufferedReader reader = new BufferedReader(new StringReader(saveStreamStr));) {
                    parse(reader, startRow, streamPropertiesLocal);
                }
            } else {
                CSVParser parser = null;
                try {
                    parser = CSVParserFactory.getInstance(new StringReader(saveStreamStr));
                    parse(parser, startRow, streamPropertiesLocal);
                } finally {
                    parser.close();
                }
            }
            // Trimming follows the field definition and is applied after all rows are read.
            CSVStringUtil.applyTrim(_recordList, streamPropertiesLocal.getFieldDef());

            // ストリームオブジェクトにデータを格納
            streamContentLocal.setList(_recordList);

        } catch (IOException e) {
            // usually no exception occurred
        } finally {
            // terminate runs after the list was handed to the content; the next initialize makes a
            // new list, so the content keeps this one.
            terminate();
        }

        // 最初からバイナリにのみ値が設定されていた場合、ストラテジはデコードしたデータのみを保持しているので、ストリームへ値は戻さない
        streamContentLocal.setByteValue(null);
        // With both string and byte forms dropped, the list is the content's only form, and
        // strValue rebuilds the string from it when asked.
        streamContentLocal.setStrValue(null);
    }

    /**
     * 現在のストラテジが直接データの追加をストラテジ独自オブジェクトに対して行っている状態（データ追加モード）かどうかを取得します。
     * @return データ追加モードの場合はtrue, そうでなければ false
     */
    @Override
    protected boolean isAddDataMode() {
        return _isAddDataMode;
    }

    @Override
    public byte[] byteValue(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        parse(streamContent, false, streamProperties);
        return super.byteValue(streamContent, streamProperties);
    }
    @Override
    public byte[] getByteValueNoParse(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        // Same as byteValue but without the parse step, so content that was never parsed keeps its
        // current form.
        return super.byteValue(streamContent, streamProperties);
    }

    @Override
    public String strValue(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        parse(streamContent, false, streamProperties);
        StreamContentTransientList streamContentLocal = (StreamContentTransientList)streamContent;
        StreamPropertiesCSV streamPropertiesLocal = (StreamPropertiesCSV)streamProperties;

        // The string form is built only when missing and is then cached in the content.
        if (streamContentLocal.getStrValue() == null) {
            // ストラテジ内データ操作によりstrValueが設定されていない
            if (streamContentLocal.getByteValue() != null) {
                String encoding = streamPropertiesLocal.getEncoding();
                // Without a configured encoding the bytes are decoded as JISAutoDetect.
                if (encoding == null) {
                    encoding = "JISAutoDetect";
                }
                try {
                    streamContentLocal.setStrValue(new String(streamContentLocal.getByteValue(), encoding));
                } catch (UnsupportedEncodingException e) {
                    throw new StreamException(2061, encoding);
                }
            } else {
                // Capacity is estimated at 128 characters per row, e.g. 10 rows start at 1280.
                StringBuilder buf = new StringBuilder(streamContentLocal.getList().size() * 128);
                writeRecordLine(null, true, buf, streamPropertiesLocal);
                for (int i = 0; i < streamContentLocal.getList().size(); i++) {
                    String[] row = (String[])streamContentLocal.getList().get(i);
                    writeRecordLine(row, false, buf, streamPropertiesLocal);
                }
                streamContentLocal.setStrValue(buf.toString());
            }
        }
        return streamContentLocal.getStrValue();
    }


    /**
     *
     * {@inheritDoc}
     *
     * <p>
     * {@link #getData(StreamContent, StreamProperties)}と異なり、内部リストが構築済みでStreamPropertiesのstartRowがまだ適用されていない場合、startRowより前の行は取り除かれます。
     * </p>
     */
    @Override
    public void applyProperties(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        StreamContentTransientList streamContentLocal = (StreamContentTransientList)streamContent;
        StreamPropertiesCSV streamPropertiesLocal = (StreamPropertiesCSV)streamProperties;
        if (streamContentLocal.getList() == null) {
            // 内部リストが構築されていない場合、文字列表現やバイナリ表現からの解釈によるフィールド単位での操作が行われなかったものとして扱う。
            // よって、フィールドのトリム等の操作がまだ行われていないことも合わせて考慮する必要がある。
            parse(streamContent, false, streamProperties);
        } else {
            // 内部リストが構築されている場合、既に一度何らかのフィールド単位の操作が行われたものと思われる。
            if (streamPropertiesLocal.getStartRow() > 1 && !streamPropertiesLocal.isStartRowApplied()) {
                // startRowより前の行を除いた新しいリストを作成する
                List list = new ArrayList<String[]>(streamContentLocal.getList().size());
                // Rows before startRow are dropped by copying from index startRow - 1, e.g.
                // startRow 3 over 5 rows keeps indexes 2 to 4.
                for (int i = streamPropertiesLocal.getStartRow() - 1, len = streamContentLocal.getList().size(); i < len; i++) {
                    list.add(streamContentLocal.getList().get(i));
                }
                streamContentLocal.setList(list);
            }
            // Trimming is applied here for the existing list; in the other branch parse applies
            // it.
            CSVStringUtil.applyTrim(streamContentLocal.getList(), streamPropertiesLocal.getFieldDef());
        }
    }

    @Override
    public Record getRecord(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        parse(streamContent, false, streamProperties);
        StreamContentTransientList streamContentLocal = (StreamContentTransientList)streamContent;
        StreamPropertiesCSV streamPropertiesLocal = (StreamPropertiesCSV)streamProperties;

        // Without a field definition one is made from the first row, with one STRING field per
        // column, e.g. a 3-column row gives field1 to field3; an empty list gives an empty
        // definition.
        if (streamPropertiesLocal.getFieldDef() == null) {
            FieldDefinitionBuilder fdBuilder = new FieldDefinitionBuilder();
            if (streamContentLocal.getList().size() > 0) {
                String[] line = (String[])streamContentLocal.getList().get(0);
                for (int i = 0; i < line.length; i++) {
                    fdBuilder.addField("field" + Integer.toString(i + 1), FieldType.STRING);
                }
            }
            FieldDefinition fd = fdBuilder.getDefinition();
            streamPropertiesLocal.setFieldDef(fd);
        }
        // An empty list gives null rather than a record with no rows.
        return streamContentLocal.getList().size() == 0 ? null : new RecordStrArray(streamContentLocal, streamPropertiesLocal);
    }
    @Override
    public int getRecordCount(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
        parse(streamContent, false, streamProperties);
        // The count is the number of rows parse produced, after startRow was applied.
        return ((StreamContentTransientList)streamContent).getList().size();
    }

    /**
     * フィールド名を出力可能な状態か否かを示す値を取得します。</br>
     * 設定が許可な状態である場合にはtrueを、そうでない場合にはfalse を返します。<br>
     *
     * @param streamPropertiesLocal CSVストリームプロパティ
     * @return フィールド名を出力可能な状態か否か
     */
    private boolean canOutputFieldName(StreamPropertiesCSV streamPropertiesLocal) {
        final FieldDefinition fd = streamPropertiesLocal.getFieldDef();
        // Field names can be output only when a field definition exists and the output setting is
        // not 1.
        if (streamPropertiesLocal.getOutputFieldName() == 1 || fd == null) {
            return false;
        }
        return true;
    }

    @Override
    public IStreamStrategy newInstance() {
        // Each call returns a separate, uninitialized instance, so state is never shared between
        // callers.
        return new StreamStrategyCSV();
    }

    /**
     * CSVレコードをStreamDataCSV内のロジカルなレコード形式で提供するためのRecord実装クラス
     *
     */
    private class RecordStrArray  extends AbstractRecord {
        /**
         * One reusable Value per field, typed from the field definition; getValue overwrites and
         * returns the same object, so a caller must copy a value it wants to keep past the next
         * call.
         */
        private Value[] _columns = null;
        /**
         * Zero-based row cursor into the content's list.
         */
        private int _rowIndex = 0;

        private StreamContentTransientList _content;

        public RecordStrArray(final StreamContentTransientList content, final StreamPropertiesCSV streamProperties) throws StreamException {
            super(streamProperties.getFieldDef());
            // The content's list is built before the record starts reading from it.
            StreamStrategyCSV.this.parse(content, false, streamProperties);

            _content = content;

            _columns = new Value[getFieldCount()];
            for (int i = 0; i < _columns.length; i++) {
                _columns[i] = new Value(FieldType.toValueType(getField(i).getType()));
            }
        }

        @Override
        public Value getValue(int idx) throws StreamException {
            // Past the last row there is no data, so null is returned instead of a Value.
            if (_rowIndex >= _content.getList().size()) {
                return null;
            }
            String[] row = (String[])_content.getList().get(_rowIndex);
            Value v = _columns[idx];
            try {
                // Columns missing from a short row are set to null, e.g. index 2 of a two-element
                // row.
                if (idx < row.length && idx < _columns.length) {
                    v.setValue(v.getType(), row[idx]);
                } else {
                    v.setNull();
                }
                return v;
            } catch (ValueConvertException e) {
                // A failed conversion reports the 1-based row number, e.g. index 0 as row 1,
                // together with the field name.
                throw new StreamException(2073, Integer.toString(_rowIndex + 1), getField(idx).getName(), e.getMessage());
            }
        }
        @Override
        public boolean first() {
            _rowIndex = 0;
            return _rowIndex < _content.getList().size();
        }
        @Override
        public boolean next() {
            _rowIndex++;
            return _rowIndex < _content.getList().size();
        }
        @Override
        public boolean absolute(int row) {
            // The row is used as given as a zero-based index; the result tells whether it points
            // at an existing row.
            _rowIndex = row;
            return _rowIndex < _content.getList().size();
        }
        @Override
        public int getRowIndex() {
            return _rowIndex;
        }
    }
}

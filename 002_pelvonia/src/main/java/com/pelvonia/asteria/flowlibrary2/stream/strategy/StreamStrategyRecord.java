/*
 * Builds record stream data as a list of Value arrays, one array per record. The data can come
 * from records collected through add, from XML bytes that are written to the inherited output
 * stream or passed in, from a window of ResultSet rows, or from a ready-made list. Add mode and
 * output-stream mode exclude each other and every other create variant. Reading wraps the content
 * list in a RecordByList, while byteValue and strValue produce and cache the serialised form
 * through the interface's recordsToByteValue. The static getters expose the encoding and the
 * element and attribute names of the record XML format.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentDefault;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentValueList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * レコードの構築戦略を表現します。
 * <p>
 * バイトデータが与えられた場合、XMLとしてDOM化し
 * {@link com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord#getListFromXML(Document)}を使用して構築します。
 * ResultSet が与えられた場合は
 * {@link com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordFactory}を使用して変換します。
 * <p>
 *
 */
public class StreamStrategyRecord extends StreamStrategy implements IStreamStrategyRecord {

    /** バージョンUID */
    private static final long serialVersionUID = -5243610434708917826L;

    /**
     * Charset used by strValue to decode the serialised bytes, also exposed through getEncoding.
     */
    private static final String ENCODING = "utf-8";

    /** デフォルト名前空間 */
    private static final String RECORD_NSURI = "http://www.flowvendor.example/asteria/flowlibrary/record";

    /**
     * Element and attribute names of the record XML format, published through the static getters
     * below.
     */
    private static final String _E_RECORDSET = "RecordSet";
    private static final String _E_RECORD = "Record";
    private static final String _E_FIELD = "Field";
    private static final String _A_NAME = "name";
    private static final String _A_TYPE = "type";
    private static final String _A_NULL = "null"; // null値指定

    /** Stream構築時に使用する一時的なValue[]のリスト */
    private transient List<Value[]> _recordList = new ArrayList<Value[]>();

    /** StreamProperties参照 */
    private transient StreamProperties _streamProperties = null;

    /** Add操作で値をコンテントにセットしたかどうか */
    private transient boolean _isAddDataMode = false;

    /**
     * A new list and a cleared add flag let a reused instance start empty; transient fields are
     * not restored by deserialisation, so they hold null or false until this runs.
     */
    @Override
    public void initialize(StreamProperties streamProperties) {
        _recordList = new ArrayList<Value[]>();
        _streamProperties = streamProperties;
        _isAddDataMode = false;
        super.initialize(streamProperties);
    }

    @Override
    public void add(Value[] record) throws StreamException {
        // A null record is ignored and does not switch on add mode; the array reference itself is
        // stored, not a copy.
        if (record != null) {
            if (isOutputStreamMode()) {
                throw new StreamException(new IllegalStateException());
            }
            _recordList.add(record);
            // Once set, the flag makes the bytes, ResultSet and list variants of create throw
            // IllegalStateException.
            if (!_isAddDataMode) {
                _isAddDataMode = true;
            }
        }
    }

    /**
     *<p> 現在まで蓄積してきたData行に基づいて {@link StreamDataRecordByList}を構築する
     * <p> OutputStreamでデータを構築してきた場合は書き込まれたバイト列をXMLとして解析して
     * {@link StreamDataRecordByList} を構築する<br>
     *
     *
     */
    @Override
    public StreamDataObject create(StreamProperties streamProperties) throws StreamException {

        // The argument is kept only as a fallback when initialize did not set the properties.
        if (_streamProperties == null) {
            _streamProperties = streamProperties;
        }

        try {
            // Output-stream bytes are parsed as XML; otherwise the records gathered by add are
            // wrapped, which may be an empty list.
            if (isOutputStreamMode()) {
                return doCreate(_os.toByteArray(), streamProperties);
            } else {
                return new StreamDataRecordByList(_recordList);
            }
        } finally {
            // terminate runs in finally so the build state is cleared even when parsing fails.
            terminate();
        }
    }

    @Override
    public StreamDataObject create(byte[] bytes, StreamProperties streamProperties) throws StreamException {

        // Parsing bytes is refused after add calls or output-stream writes, so only one source
        // feeds a single build.
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }

        return doCreate(bytes, streamProperties);
    }

    /**
     * ResultSet から指定範囲のレコードを読み込んでストリームを構築し、
     * 次のレコードが存在するかどうかと共に返します。<br>
     * 
     */
    @Override
    public Pair<StreamDataObject, Boolean> create(ResultSet rs, int start, int cnt, boolean supportNvarchar,
        StreamProperties streamProperties) throws StreamException {

        // ADDモードまたはOutputStreamモードならStreamExceptionを投げる
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }

        // hasNext is read from the same factory after createStream, telling the caller whether
        // rows remain beyond the cnt rows read from start.
        StreamDataRecordFactory sdrf = new StreamDataRecordFactory();
        StreamDataObject stream = sdrf.createStream(rs, streamProperties.getFieldDef(), start, cnt, supportNvarchar);
        boolean hasNextRecord = sdrf.hasNext();
        return new Pair<StreamDataObject, Boolean>(stream, hasNextRecord);
    }

    @Override
    public StreamDataObject create(List<Value[]> valueList, StreamProperties streamProperties) throws StreamException {
        // A ready-made list is subject to the same exclusion as the other direct sources.
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }
        return new StreamDataRecordByList(valueList);
    }

    @Override
    protected boolean isAddDataMode() {
        return _isAddDataMode;
    }

    private StreamDataObject doCreate(byte[] bytes, StreamProperties streamProperties) throws StreamException {
        DOMUtil dom = DOMUtil.newInstance();
        try {
            Document doc = dom.parse(new ByteArrayInputStream(bytes));

            // The document is converted into one Value array per record; parse failures become a
            // StreamException with the same code as in the parameter-list strategy.
            List<Value[]> list = StreamDataRecord.getListFromXML(doc);
            return new StreamDataRecordByList(list);
        } catch (IOException e) {
            throw new StreamException(2078);
        } catch (ProcessorException e) {
            throw new StreamException(2078);
        }
    }

    @Override
    public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent,
        StreamProperties streamProperties) throws StreamException {

        // コンテントのリストをそのまま保持するRecordを返す。空の場合はnull
        List<Value[]> contentList = ((StreamContentValueList)streamContent).getList();

        // Empty content gives null rather than an empty record, so callers must check before
        // iterating.
        return (contentList.size() == 0) ? null : new RecordByList(contentList, streamProperties.getFieldDef());
    }

    @Override
    public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        // The count is the list size and can be 0, unlike the parameter-list strategy, whose
        // minimum is 1.
        return ((StreamContentValueList)streamContent).getList().size();
    }

    /**
     * IStreamStrategyRecord#recordsToByteValue で生成したバイト列を返します。
     * 結果はコンテントに保持されます。
     * <p>
     */
    @Override
    public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        // Serialisation runs only while no bytes are cached, and its result also replaces the
        // content's raw form.
        if (((StreamContentDefault)streamContent).getByteValue() == null) {
            byte recordBytes[] = IStreamStrategyRecord.super.recordsToByteValue(streamContent, streamProperties);
            // 内部表現（raw）を更新する
            ((StreamContentDefault)streamContent).setByteValue(recordBytes);
        }
        return ((StreamContentDefault)streamContent).getByteValue();
    }

    /**
     * byteValue()の結果をutf-8エンコーディングでデコードします。
     */
    @Override
    public String strValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {

        // The bytes come from byteValue, so the first call fills both the byte cache and the
        // string cache.
        if (((StreamContentDefault)streamContent).getStrValue() == null) {
            try {
                ((StreamContentDefault)streamContent).setStrValue(new String(byteValue(streamContent,
                    streamProperties), ENCODING));
            } catch (UnsupportedEncodingException e) { // Dead code here
            }
        }
        return ((StreamContentDefault)streamContent).getStrValue();
    }

    /**
     * 新しいインスタンスを生成して返します。<br>
     */
    @Override
    public IStreamStrategy newInstance() {
        return new StreamStrategyRecord();
    }

    public static String getEncoding() {
        return ENCODING;
    }

    public static String getNSURI() {
        return RECORD_NSURI;
    }

    public static String getElementIdRecordSet() {
        return _E_RECORDSET;
    }

    public static String getElementIdRecord() {
        return _E_RECORD;
    }

    public static String getElementIdField() {
        return _E_FIELD;
    }

    public static String getAttributeIdName() {
        return _A_NAME;
    }

    public static String getAttributeIdType() {
        return _A_TYPE;
    }

    public static String getAttributeIdNull() {
        return _A_NULL;
    }
}

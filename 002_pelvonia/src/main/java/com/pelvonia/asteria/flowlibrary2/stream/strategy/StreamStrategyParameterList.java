/*
 * Builds and reads parameter-list stream data. Each defined field holds one Value, or for array
 * fields a List<Value>, at the field's index in the content list. Data is either created empty
 * from the field definition or parsed from XML bytes, which are passed in directly or written
 * through the inherited output stream. Record-by-record adding is not offered, since isAddDataMode
 * returns false. Reading goes through getValue, getValueArray or the inner RecordPL cursor, and
 * byteValue serialises to XML or JSON by the format property, caching the bytes in the content for
 * strValue.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.AbstractRecord;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentTransientList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesParameterList;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.ipex.stream.OutputStreamByByte;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 引数有StreamDataの構築戦略を表現します。
 *
 *{@link com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList} へのアクセス権を提供する
 *
 */
public class StreamStrategyParameterList extends StreamStrategy {

    /** バージョンUID */
    private static final long serialVersionUID = -3419500582123127113L;

    /** StreamProperties参照 */
    private transient StreamProperties _streamProperties = null;

    /**
     * Keeps the properties for the no-argument create path; create(StreamProperties) fills this
     * reference itself only when initialize has not set it.
     */
    @Override
    public void initialize(StreamProperties streamProperties) {
        _streamProperties = streamProperties;
        super.initialize(streamProperties);
    }

    /**
     * Parsing bytes is refused while the strategy is collecting output-stream data, so the two
     * ways of building data are never mixed; add mode is part of the check but is never true for
     * this class.
     */
    @Override
    public StreamDataObject create(byte[] bytes, StreamProperties streamProperties) throws StreamException {

        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }

        return doCreate(bytes, streamProperties);
    }

    /**
     *<p> フィールド定義に基づいて {@link StreamDataParameterList}を構築する
     * <p> OutputStreamでデータを構築してきた場合は書き込まれたバイト列をXMLとして解析して
     * {@link StreamDataParameterList} を構築する<br>
     *
     *
     */
    @Override
    public StreamDataObject create(StreamProperties streamProperties) throws StreamException {

        // A reference already stored by initialize wins over the argument for the empty-list path,
        // while the parse path below always uses the argument's field definition.
        if (_streamProperties == null) {
            _streamProperties = streamProperties;
        }

        try {
            // In output-stream mode the bytes accumulated in the inherited _os are parsed as XML;
            // otherwise an empty parameter list is built from the stored field definition.
            if (isOutputStreamMode()) {
                return doCreate(_os.toByteArray(), streamProperties);
            } else {
                return new StreamDataParameterList(_streamProperties.getFieldDef());
            }
        } finally {
            // terminate runs in finally so the build state is cleared whether creation succeeds or
            // a parse error is thrown.
            terminate();
        }
    }

    /**
     * No add(Value[]) path exists here, so the add-mode checks in the create methods only ever
     * react to output-stream mode.
     */
    @Override
    protected boolean isAddDataMode() {
        return false;
    }

    /**
     * Both I/O and parser failures are rethrown as a StreamException with the same code, and the
     * original cause is not attached.
     */
    private StreamDataObject doCreate(byte[] bytes, StreamProperties streamProperties) throws StreamException {
        DOMUtil dom = DOMUtil.newInstance();
        try {
            Document doc = dom.parse(new ByteArrayInputStream(bytes));

            return new StreamDataParameterList(streamProperties.getFieldDef(), doc);
        } catch (IOException e) {
            throw new StreamException(2078);
        } catch (ProcessorException e) {
            throw new StreamException(2078);
        }
    }

    @Override
    public IStreamStrategy newInstance() {
        return new StreamStrategyParameterList();
    }

    /**
     * 最初のレコードの指定した位置のフィールドの値をを返す。
     *
     */
    public Value getValue(int idx, StreamContent streamContent, StreamProperties streamProperties) {

        // When the definition yields no field for idx, null is returned without touching the
        // content list.
        Field f = streamProperties.getFieldDef().getField(idx);
        if (f == null) {
            return null;
        }
        // The content list is positional: entry idx holds a Value for a scalar field and a
        // List<Value> for an array field, in field definition order.
        List<Object> contentList = getStreamContent(streamContent).getList();

        if (f.isArray()) {
            @SuppressWarnings("unchecked")
            List<Value> list = (List<Value>)contentList.get(idx);
            // An empty array yields the typed null Value of the field's value type rather than a
            // Java null, so callers can still call isNull on it.
            if (list.size() == 0) {
                return ImmutableValue.getNullValue(FieldType.toValueType(f.getType()));
            }
            // Only the first element is returned; RecordPL reads later elements by row.
            return list.get(0);
        } else {
            return (Value)contentList.get(idx);
        }
    }

    /**
     * 配列指定フィールドを含め、指定したフィールドの全ての値を取得する
     *
     */
    public Value[] getValueArray(int idx, StreamContent streamContent, StreamProperties streamProperties) {

        Field f = streamProperties.getFieldDef().getField(idx);
        if (f == null) {
            return null;
        }
        List<Object> contentList = getStreamContent(streamContent).getList();

        if (f.isArray()) {
            @SuppressWarnings("unchecked")
            List<Value> list = (List<Value>)contentList.get(idx);
            // The list is copied into an array sized to it, so an empty array field gives a
            // zero-length result.
            Value[] ret = new Value[list.size()];
            return list.toArray(ret);
        } else {
            // A scalar is wrapped in a one-element array so callers such as byteValue can loop
            // over every field the same way; a scalar holding a null Value still gives length one.
            Value v = (Value)contentList.get(idx);
            Value ret[] = {v};
            return ret;
        }
    }

    /**
     *{@link com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList} のデータに
     * アクセスする Record を {@link RecordPL} の形で作成して返却する。
     *
     */
    @Override
    public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent,
        StreamProperties streamProperties) throws StreamException {
        return new RecordPL(streamContent, streamProperties);
    }

    /**
     * {@link #getValue}メソッドが配列指定フィールドの最初の値を返すのに対し
     * このメソッドはレコード数（配列指定フィールドの最大要素数、最低1）を返す。
     * <p>
     * 
     * @return レコード数
     */
    @Override
    public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties) {

        // The count is the longest array field, with a minimum of one. For example, a scalar field
        // plus arrays of 3 and 5 elements gives 5; no array fields, or only empty arrays, gives 1.
        FieldDefinition fd = streamProperties.getFieldDef();
        int len = fd.getFieldCount();
        int ret = 1;
        for (int i = 0; i < len; i++) {
            Field f = fd.getField(i);
            if (f.isArray()) {
                @SuppressWarnings("unchecked")
                List<Value> list = (List<Value>)getStreamContent(streamContent).getList().get(i);
                if (list.size() > ret) {
                    ret = list.size();
                }
            }
        }
        return ret;
    }

    /**
     * フォーマット指定に従いXMLまたはJSON形式のバイト列を生成して返す。結果はコンテントに保持される。
     */
    @Override
    public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        StreamContentTransientList<Object> content = getStreamContent(streamContent);
        // The cast requires the parameter-list property type, which supplies the format and the
        // XML names.
        StreamPropertiesParameterList properties = (StreamPropertiesParameterList)streamProperties;

        // The content is serialised only while it has no cached bytes; once set, later calls
        // return the same array.
        if (content.getByteValue() == null) {
            // Format 1 selects XML; any other value selects JSON.
            if (properties.getFormat() == 1) {
                // XML形式
                // <ParameterList>
                //   <Field name="(フィールド名)" type="(型名)">
                //     <Value>値</Value>
                //   </Field>
                //   <Field name="(配列のフィールド名)" type="(型名)">
                //     <Value>値</Value> <!-- 配列分 -->
                //   </Field>
                // </ParameterList>
                // null値は出力しない
                DOMUtil dom = DOMUtil.newInstance();
                Document doc = dom.createDocument();
                Element root = doc.createElementNS(StreamPropertiesParameterList.getNSURI(),
                    StreamPropertiesParameterList.getElementIdParameterList());// ParameterList
                // The default namespace is declared with an explicit xmlns attribute as well as
                // through createElementNS on the root.
                root.setAttribute("xmlns", StreamPropertiesParameterList.getNSURI());
                doc.appendChild(root);

                FieldDefinition fd = properties.getFieldDef();
                int len = fd.getFieldCount();
                for (int i = 0; i < len; i++) {
                    Field f = fd.getField(i);
                    // The value type is derived from the field type here so that binary fields can
                    // be detected and base64-encoded below.
                    Value.Type vt = FieldType.toValueType(f.getType());

                    Element elField = doc.createElementNS(StreamPropertiesParameterList.getNSURI(),
                        StreamPropertiesParameterList.getElementIdField()); // Field
                    elField.setAttribute(StreamPropertiesParameterList.getAttributeIdName(), f.getName());// name
                    elField.setAttribute(StreamPropertiesParameterList.getAttributeIdType(), f.getType().toString());// type
                    root.appendChild(elField);

                    // Every field gets a Field element, even a scalar whose value is null; it then
                    // simply has no Value children.
                    Value[] va = getValueArray(i, streamContent, streamProperties);

                    for (int j = 0; j < va.length; j++) {
                        Value v = va[j];
                        // Null values are skipped, so an array [a, null, b] yields two Value
                        // elements and element positions no longer match array indexes.
                        if (!v.isNull()) {
                            Element elValue = doc.createElementNS(StreamPropertiesParameterList.getNSURI(),
                                StreamPropertiesParameterList.getElementIdValue()); // Value
                            String str = null;
                            // Binary values become base64 text because raw bytes cannot be placed
                            // in an XML text node.
                            if (vt == Value.TYPE_BINARY) {
                                str = new String(Encoder.encode(v.byteValue(), "base64"));
                            } else {
                                str = v.strValue();
                            }
                            DOMUtil.setChildText(elValue, str);
                            elField.appendChild(elValue);
                        }
                    }
                }
                // The document is written with indentation into a byte buffer, and that buffer
                // becomes the cached raw content.
                OutputStreamByByte os = new OutputStreamByByte();
                XMLWriter writer = new XMLWriter(os);
                writer.setIndent(true);
                writer.write(doc);

                content.setByteValue(os.getBuffer());// Get raw content
            } else {
                // JSON形式
                // {
                //   "(フィールド名)" : null,
                //   "(フィールド名)" : "文字列値",
                //   "(フィールド名)" : 数値,
                //   "(配列名)" : [ null, "値", 数値 ]
                // }
                StringBuilder buf = new StringBuilder();
                buf.append("{\n");

                FieldDefinition fd = properties.getFieldDef();
                int len = fd.getFieldCount();
                for (int i = 0; i < len; i++) {
                    // The separator goes before every field except the first, so no trailing comma
                    // is written.
                    if (i != 0) { // カンマ
                        buf.append(",\n");
                    }

                    Field f = fd.getField(i);
                    boolean bArray = f.isArray();
                    Value.Type vt = f.getValueType();

                    buf.append("\"").append(f.getName()).append("\" : ");

                    if (bArray) {
                        // Array fields write every element, nulls included as null, unlike the XML
                        // form. Two string values give [ "x", "y"], and an empty array gives [ ].
                        Value[] values = getValueArray(i, streamContent, streamProperties);
                        buf.append("[ ");
                        for (int j = 0; j < values.length; j++) {
                            if (j != 0) { // カンマ
                                buf.append(", ");
                            }
                            appendValue(buf, values[j], vt);
                        }
                        buf.append("]");
                    } else {
                        // A scalar field goes through getValue, which returns the stored Value
                        // directly.
                        appendValue(buf, getValue(i, streamContent, streamProperties), vt);
                    }
                }
                buf.append("\n}");

                try {
                    // The Java platform always supports UTF-8, so this catch is not reached in
                    // practice.
                    content.setByteValue(buf.toString().getBytes("utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // ここでエンコード指定時の例外は発生しない
                    e.printStackTrace();
                }
            }
        }
        return content.getByteValue();
    }

    /**
     * JSON形式に従って Value を buf に追加します。文字列は引用符でくくります。
     * null値には null 単語を使います。
     */
    private void appendValue(StringBuilder buf, Value v, Value.Type type) throws StreamException {
        // Null is tested before the type switch, so a null of any type, binary included, writes
        // the null literal instead of throwing.
        if (v.isNull()) { // Null
            buf.append("null");
        } else {
            // The value type index chooses the form: indexes 1 to 4 are written bare through
            // strValue, 5 is quoted with escaping, 6 is quoted without escaping, and 7 is
            // rejected.
            switch (type.getIndex()) {
            case 1:
            case 2:
            case 3:
            case 4:
                buf.append(v.strValue());
                break;
            case 5: { // 引用符でくくる＋エスケープ
                buf.append("\"");
                String str = v.strValue();
                // Only quote, backslash, CR, LF and tab are escaped, and every other character is
                // copied unchanged; for example a"b is written as "a\"b".
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    switch (c) {
                    case '\"':
                        buf.append("\\\"");
                        break;
                    case '\\':
                        buf.append("\\\\");
                        break;
                    case '\r':
                        buf.append("\\r");
                        break;
                    case '\n':
                        buf.append("\\n");
                        break;
                    case '\t':
                        buf.append("\\t");
                        break;
                    default:
                        buf.append(c);
                    }
                }
                buf.append("\"");
                break;
            }
            case 6:
                buf.append("\"").append(v.strValue()).append("\"");
                break;
            case 7:
                // Non-null binary values cannot be represented in the JSON form, so serialisation
                // fails with an error naming JSON and Binary.
                throw new StreamException(2075, "JSON", "Binary");
            }
        }
    }

    /**
     * byteValue()の結果をUTF-8でデコードした文字列を返す。結果はコンテントに保持される。
     */
    @Override
    public String strValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {

        StreamContentTransientList<Object> content = getStreamContent(streamContent);
        // The string is built from byteValue, so the first call also fills the byte cache, and
        // later calls return the cached string.
        if (content.getStrValue() == null) {
            try {
                // "UTF8" is a Java alias for the same UTF-8 charset used to encode the JSON form.
                content.setStrValue(new String(byteValue(streamContent, streamProperties), "UTF8"));
            } catch (UnsupportedEncodingException e) { // Dead code here
            }
        }
        return content.getStrValue();
    }

    /**
     * Every accessor relies on this cast, so the content passed in must be a
     * StreamContentTransientList.
     */
    private StreamContentTransientList<Object> getStreamContent(StreamContent streamContent) {
        return (StreamContentTransientList<Object>)streamContent;
    }

    /**
     *<p> {@link StreamDataParameterList} 内のData部分のアクセス権限をもつクラス。
     * {@link com.pelvonia.asteria.flowlibrary2.stream.AbstractRecord} を継承し、
     * 各メソッドの実装を行っている。
     *
     *
     *
     */
    private class RecordPL extends AbstractRecord {

        private StreamContentTransientList<Object> _streamContent;

        private StreamProperties _streamProperties;

        /**
         * The record count is computed once in the constructor from the outer strategy, and next
         * and absolute test against this stored value.
         */
        private int _recordCount;

        /**
         * The cursor starts at row 0, so a new record reads the first row without first() being
         * called.
         */
        private int _rowIndex = 0;

        /**
         * @param streamContent 呼び出し元のコンテント
         * @param streamProperties プロパティ
         *
         */
        public RecordPL(StreamContent streamContent, StreamProperties streamProperties) {
            super(streamProperties.getFieldDef());
            _recordCount = StreamStrategyParameterList.this.getRecordCount(streamContent, streamProperties);
            _streamContent = (StreamContentTransientList<Object>)streamContent;
            _streamProperties = streamProperties;
        }

        @Override
        public Value getValue(String name) {
            // A name not found in the definition gives null rather than an exception.
            int idx = _streamProperties.getFieldDef().indexOfName(name);
            if (idx == -1) {
                return null;
            } else {
                return getValue(idx);
            }
        }

        @Override
        public Value getValue(int idx) {

            Field f = getField(idx);
            if (f == null) {
                return null;
            }
            List<Object> contentList = _streamContent.getList();

            // Arrays shorter than the current row give a typed null Value. For example, with
            // arrays of 3 and 5 elements, row 4 reads null from the first and element 4 from the
            // second, while scalar fields return the same Value on every row.
            if (f.isArray()) {
                @SuppressWarnings("unchecked")
                List<Value> list = (List<Value>)contentList.get(idx);
                if (_rowIndex < list.size()) {
                    return list.get(_rowIndex);
                } else {
                    return ImmutableValue.getNullValue(FieldType.toValueType(f.getType()));
                }
            } else {
                return (Value)contentList.get(idx);
            }
        }

        @Override
        public boolean first() {
            // This always succeeds because the record count is at least one.
            _rowIndex = 0;
            return true;
        }

        @Override
        public boolean next() {
            // The index is advanced before the test. With a count of 2, starting at row 0, next
            // returns true at row 1 and false at row 2, and the index is left at 2.
            _rowIndex++;
            return _rowIndex < _recordCount;
        }

        @Override
        public boolean absolute(int row) {

            // The row is stored before the range check, so after a false return the out-of-range
            // row remains current.
            _rowIndex = row;

            if (_rowIndex < _recordCount) {
                return true;
            }
            return false;
        }

        @Override
        public int getRowIndex() {
            return _rowIndex;
        }

    }

}

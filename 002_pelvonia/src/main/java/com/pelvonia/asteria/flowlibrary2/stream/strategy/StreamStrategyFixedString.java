/*
 * Converts fixed-length text streams between raw bytes or text and a list of Value arrays, one per
 * record, where records are split either by line feeds or at a fixed record length. Reading goes
 * through parse, which cuts decoded text for UTF-16 encodings and raw bytes otherwise, stores the
 * resulting list in the content and then drops the raw bytes and text, so byteValue and strValue
 * rebuild them from the list. For building, the add methods collect rows in _recordList, or in
 * output-stream mode data goes to the inherited output stream, and create wraps whichever is held
 * in a StreamDataFixedString and then calls terminate. add(byte[]) reads _streamProperties, so
 * initialize has to run before it.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.charset.CharsetProviderImpl;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentTransientList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentUnparsed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesFixedString;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class StreamStrategyFixedString
    extends StreamStrategyText
    implements IStreamStrategyFixedString
            ,   IStreamDataStrategyFixedString
{

    private static final long serialVersionUID = -5008426330789373913L;

    /**
     * Rows collected by parsing and by the add methods; initialize replaces it with a fresh list,
     * so a list already handed to a content object by an earlier parse is not cleared by a later
     * one.
     */
    private transient List<Value[]> _recordList = new ArrayList<Value[]>();
    /**
     * Set only by initialize; add(byte[]) reads the encoding and field definition from it.
     */
    private transient StreamPropertiesFixedString _streamProperties = null;
    /**
     * Turns true once a row is added; the create overloads that take fresh input reject the call
     * while it is set, so held rows are not silently replaced.
     */
    private transient boolean _isAddDataMode = false;

    /**
     * The charset that text is encoded with for the byte tokenizer. The auto-detect charset only
     * decodes, so with none or that one the text is encoded as Windows-31J, which it reads back.
     */
    static String encodingForBytes(String enc) {
        // e.g. null or "jisautodetect" (case is ignored) gives "Windows-31J", while "UTF-8" is
        // returned unchanged.
        return enc == null || enc.equalsIgnoreCase("JISAutoDetect") ? "Windows-31J" : enc;
    }

    @SuppressWarnings("unchecked")
    public List<Value[]> getData(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        // parse returns at once when the content already holds a list, so repeated calls return
        // the same cached list.
        parse(streamContent, false, streamProperties);
        return getStreamContent(streamContent).getList();
    }

    /**
     * 文字列の読み込み
     *
     * @param streamContent ストリームコンテント
     * @param forCheckpoint パース処理をチェックポイント処理でコールされた場合は<code>true</code> そうでない場合は<code>false</code>
     * @param streamProperties ストリームプロパティ
     * @throws StreamException
     */
    public void parse(StreamContent streamContent, boolean forCheckpoint, StreamProperties streamProperties) throws StreamException {

        StreamContentTransientList<Value[]> content = getStreamContent(streamContent);
        // A non-null list means the content was already parsed or built from rows; parsing again
        // would read the byte and text values that are cleared at the end of this method.
        if (content.getList() != null) {
            return;
        }

        StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
        // For checkpoint parsing the start row is forced to 1 so every row is kept, and the saved
        // value is put back after parsing.
        int startRowBup = properties.getStartRow();
        if (forCheckpoint) {
            properties.setStartRow(1);
        }

        String enc = properties.getEncoding();
        if (enc == null) {
            // A missing encoding falls back to auto-detection for decoding; the byte path swaps it
            // for Windows-31J where text has to be encoded.
            enc = "JISAutoDetect";
        }

        // UTF-16 content is cut on the decoded text, so record positions count characters; other
        // encodings are cut on the raw bytes.
        if (IStreamStrategyText.isUTF16(properties)) {
            // UTF-16
            parseString(content, enc, properties);
        } else {
            // UTF-16 以外
            parseBytes(content, enc, properties);
        }

        if (forCheckpoint) {
            properties.setStartRow(startRowBup);
        }

        // From here the list is the only form kept; byteValue and strValue regenerate the raw
        // forms from it, so they reflect the start row and any added rows.
        content.setByteValue(null);
        content.setStrValue(null);
    }

    public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        StreamContentTransientList<Value[]> content = getStreamContent(streamContent);
        StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
        // With a start row above 1 the raw bytes still hold the skipped rows; parsing clears them,
        // so the check below rebuilds bytes without those rows.
        if ((properties.getStartRow()  > 1) && (content.getList() == null)) {
            parse(streamContent, false, streamProperties);
        }
        if (content.getByteValue() == null) {
            parse(streamContent, false, streamProperties);

            String enc = properties.getEncoding();
            if (enc == null) {
                // A missing encoding is an error here instead of falling back to auto-detection as
                // in parse and strValue.
                throw new StreamException(2061, enc);
            }
            // -1 is passed on when there is no field definition; otherwise the length is derived
            // below.
            int recordLength = -1;
            FieldDefinition fd = properties.getFieldDef();
            if(fd != null) {
                recordLength = 0;
                if (properties.getDelimiter() == 1) {
                    // レコード長は各フィールドの終了位置の最大値
                    for (int i = 0; i < fd.getFieldCount(); i++) {
                        FieldFixedString field = (FieldFixedString) properties.getFieldDef().getField(i);
                        int epos = field.getStartPos() + field.getLength();
                        if (epos > recordLength) {
                            recordLength = epos;
                        }
                    }
                } else {
                    // Without line-feed delimiting the configured fixed record length is used.
                    recordLength = properties.getRecordLength();
                }
            }
            if (IStreamStrategyText.isUTF16(properties)) {
                // UTF-16 の場合
                try {
                    // Rows are written as text and then encoded, so both the text and the byte
                    // form are filled in one pass.
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < content.getList().size(); i++) {
                        writeRecordLine(content.getList().get(i), buf, recordLength, streamProperties);
                    }
                    content.setStrValue(buf.toString());
                    content.setByteValue(content.getStrValue().getBytes(enc));
                } catch (UnsupportedEncodingException e) {
                    // UTF-16指定時に本環境でエンコードできない場合はあるのか???
                    throw new IllegalStateException();
                }
            } else {
                // 上記以外
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    for (int i = 0; i < content.getList().size(); i++) {
                        // Each row is written straight into bytes together with its row index.
                        writeRecordLine(content.getList().get(i),
                                        os,
                                        recordLength,
                                        streamProperties, i,
                                        false);
                    }
                    content.setByteValue(os.toByteArray());
                } catch (UnsupportedEncodingException e) {
                    throw new StreamException(2061, enc);
                } catch (IOException e) {
                    throw new StreamException(e);
                }
            }
        }

        return content.getByteValue();
    }

    public String strValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        StreamContentTransientList<Value[]> content = getStreamContent(streamContent);
        StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
        // Same start-row rule as byteValue: parsing first makes the text come from the trimmed
        // list instead of the raw input.
        if ((properties.getStartRow()  > 1) && (content.getList() == null)) {
            parse(streamContent, false, streamProperties);
        }
        if (content.getStrValue() == null) {
            String enc = properties.getEncoding();
            if (enc == null) {
                enc = "JISAutoDetect";
            }
            try {
                // The text is made by encoding through byteValue and decoding again, so it matches
                // the byte form.
                content.setStrValue(new String(byteValue(streamContent, streamProperties), enc));
            } catch (UnsupportedEncodingException e) {
                // Java文字コードとmarshal時文字コードの不一致時処理
                Charset cs = new CharsetProviderImpl().charsetForName(enc);
                if (cs == null) {
                    throw new StreamException(2061, enc);
                }
                // The call above cached the bytes on the content, so this second call returns the
                // same array without writing the rows again.
                ByteBuffer bb = ByteBuffer.wrap(byteValue(streamContent, streamProperties));
                CharBuffer cb = cs.decode(bb);
                // Rewinds the decoded buffer so toString covers it from the start.
                cb.rewind();
                content.setStrValue(cb.toString());
            }
        }

        return content.getStrValue();
    }

    public void applyProperties(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        StreamContentTransientList<Value[]> content = getStreamContent(streamContent);
        StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
        // Unparsed content gets the start row applied by parsing itself.
        if (content.getList() == null) {
            parse(streamContent, false, streamProperties);
        } else {
            if ((properties.getStartRow() > 1) && (!properties.isStartRowApplied())) {
                // e.g. start row 3 over 5 rows keeps indices 2 to 4, giving 3 rows; a start row
                // past the row count leaves the list empty.
                List<Value[]> list = new ArrayList<Value[]>(content.getList().size());
                int len = content.getList().size();
                for (int i = properties.getStartRow() - 1; i < len; i++) {
                    list.add(content.getList().get(i));
                }
                content.setList(list);
            }
        }
    }

    public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        parse(streamContent, false, streamProperties);
        @SuppressWarnings("rawtypes")
        List list = getStreamContent(streamContent).getList();
        // An empty parse yields null instead of a record over no rows.
        return (list.size() == 0) ? null
                                  : new RecordByList(getStreamContent(streamContent).getList(), streamProperties.getFieldDef());
    }

    public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
        parse(streamContent, false, streamProperties);
        return getStreamContent(streamContent).getList().size();
    }

    @SuppressWarnings("resource")
    private void parseString(StreamContentTransientList<Value[]> streamContent, String enc,
            StreamPropertiesFixedString properties) throws StreamException {
        // Text is used when held; bytes are decoded only when there is none, and the decoded text
        // is stored on the content.
        String str = streamContent.getStrValue();
        if (str == null) {
            try {
                str = new String(streamContent.getByteValue(), enc);
                streamContent.setStrValue(str);
            } catch (UnsupportedEncodingException e) {
                throw new StreamException(2061, enc);
            }
        }
        LineFeed lf = properties.getLineFeed();
        // The detected line feed is written back into the properties, so it stays there for later
        // calls that use them.
        if ((lf == LineFeed.NO_CONVERSION) || (lf == LineFeed.AUTO_DETECT)) {
            properties.setLineFeed(StreamDataText.detectLineFeed(str));
        }

        try {
            // Resets _recordList; rows added below go into that fresh list, which is handed to the
            // content at the end.
            initialize(properties);
            if (properties.getDelimiter() == 1) {
                // Number of leading lines to skip, e.g. start row 3 skips 2.
                int ignore = properties.getStartRow() - 1;
                BufferedReader reader = new BufferedReader(new StringReader(str));
                parseWithLineFeed(reader, ignore, enc, properties);
            } else {
                if (properties.getFieldDef() == null) {
                    if (properties.getStartRow() <= 1) {
                        // With no field definition the whole text becomes one single-column row,
                        // and nothing is kept when the start row is above 1.
                        Value[] row = new Value[1];
                        row[0] = new Value(str);
                        add(row);
                    }
                } else {
                    int recordLength = properties.getRecordLength();
                    // A zero length would never advance rowSpos, so the loop below would not end.
                    if (recordLength == 0) {
                        throw new StreamException(2124);
                    }
                    int rowSpos = 0;
                    int ignore = properties.getStartRow() - 1;
                    int recordCount = 0;
                    // e.g. length 10, 35 characters and start row 2: the record 0 to 10 is
                    // skipped, then 10 to 20, 20 to 30 and 30 to 40 are parsed, the last end lying
                    // past the text; recordCount numbers only kept rows, from 0.
                    while (rowSpos < str.length()) {
                        if (ignore > 0) {
                            --ignore;
                            rowSpos += recordLength;
                        } else {
                            int rowEpos = rowSpos + recordLength;
                            Value[] row = FixedLengthStringUtil.parseFixedLengthRecord(
                                str, rowSpos, rowEpos,
                                properties.getFieldDef(),
                                enc, recordCount
                            );
                            add(row);
                            ++recordCount;
                            rowSpos = rowEpos;
                        }
                    }
                }
            }
            streamContent.setList(_recordList);
        } catch (UnsupportedEncodingException e) {
            // UTF-16指定時に本環境でエンコードできない場合はあるのか???
            throw new IllegalStateException();
        } catch (IOException e) {
            throw new StreamException(e);
        } finally {
            // terminate runs even on failure; on success it follows handing the list to the
            // content.
            terminate();
        }
    }

    private void parseBytes(StreamContentTransientList<Value[]> streamContent, String enc,
            StreamPropertiesFixedString properties) throws StreamException {
        try {
            initialize(properties);
            byte[] data = streamContent.getByteValue();
            if (data == null) {
                // The text is encoded with encodingForBytes because the auto-detect charset cannot
                // encode; the bytes stay on the content until parse clears the raw forms.
                data = streamContent.getStrValue().getBytes(encodingForBytes(enc));
                streamContent.setByteValue(data);
            }
            LineFeed lf = properties.getLineFeed();
            if ((lf == LineFeed.NO_CONVERSION) || (lf == LineFeed.AUTO_DETECT)) {
                // Line feed detection scans the bytes here instead of text.
                properties.setLineFeed(StreamDataText.detectLineFeed(data));
            }
            if (properties.getDelimiter() == 1) {
                int ignore = properties.getStartRow() - 1;
                ByteTokenizer bt = new ByteTokenizer(data);
                parseWithLineFeed(bt, ignore, enc, properties);
            } else {
                if (properties.getFieldDef() == null) {
                    if (properties.getStartRow() <= 1) {
                        Value[] row = new Value[1];
                        // Decoding with enc works even when it is the auto-detect name, since only
                        // encoding needs the substitution.
                        row[0] = new Value(new String(data, enc));
                        add(row);
                    }
                } else {
                    // Fixed-length rows are cut from the raw byte array, not from decoded text.
                    parseWithRecordLength(new StandardByteArray(data), enc, properties);
                }
            }
            streamContent.setList(_recordList);
        } catch (UnsupportedEncodingException e) {
            throw new StreamException(2061, enc);
        } catch (IOException e) {
            throw new StreamException(e);
        } finally {
            terminate();
        }
    }

    @SuppressWarnings("unchecked")
    private StreamContentTransientList<Value[]> getStreamContent(StreamContent streamContent) {
        // Content of any other type fails with ClassCastException at this cast.
        return (StreamContentTransientList<Value[]>)streamContent;
    }

    public void initialize(StreamProperties streamProperties) {
        // A fresh list and a cleared add flag let one instance be reused for another parse or
        // build.
        _recordList = new ArrayList<Value[]>();
        _streamProperties = (StreamPropertiesFixedString)streamProperties;
        _isAddDataMode = false;
        super.initialize(streamProperties);
    }

    public void add(byte[] record) throws StreamException {
        String encoding = _streamProperties.getEncoding();
        Value[] parsedRecord = null;
        // Rows cannot be collected while output goes to the byte stream.
        if (isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        }

        try {
            if (IStreamStrategyText.isUTF16(_streamProperties)) {
                // UTF-16 rows are decoded and cut by character position, others are cut from the
                // bytes; the current row count is passed as the index of the new row.
                parsedRecord = FixedLengthStringUtil.parseFixedLengthRecord(new String(record, encoding), _streamProperties.getFieldDef(), encoding, _recordList.size());
            } else {
                parsedRecord = FixedLengthStringUtil.parseFixedLengthRecord(record, 0, record.length, _recordList.size(), encoding, _streamProperties).first;
            }
            // add(Value[]) appends the row and sets the add-data flag; a null row is skipped
            // there.
            add(parsedRecord);
        } catch (UnsupportedEncodingException e) {
            throw new StreamException(2061, encoding);
        }

        // The flag is set here even when the parsed row was null and nothing was appended.
        if (!_isAddDataMode) {
            _isAddDataMode = true;
        }
    }

    public void add(Value[] record) throws StreamException {
        // Null rows are ignored and do not switch on add-data mode.
        if (record != null) {
            if(isOutputStreamMode()) {
                throw new StreamException(new IllegalStateException());
            }
            _recordList.add(record);

            if (!_isAddDataMode) {
                _isAddDataMode = true;
            }
        }
    }

    public void add(String text) throws StreamException {
        // Plain text lines cannot be added to this strategy.
        throw new UnsupportedOperationException();
    }

    public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
        try {
            if(isOutputStreamMode()) {
                // Output-stream mode returns what was written to the inherited byte stream; in
                // memory-reduction mode those bytes are kept as unparsed content paired with
                // StreamDataStrategyUnparsedFixedString.
                if(((StreamPropertiesFixedString) streamProperties).isMemoryReductionMode()) {
                    StreamContentUnparsed content = new StreamContentUnparsed();
                    content.setByteValue(_os.toByteArray());

                    return new StreamDataFixedString(content, new StreamDataStrategyUnparsedFixedString());
                } else {
                    return new StreamDataFixedString(_os.toByteArray());
                }
            } else {
                // An empty row list yields an empty stream data object instead of one over an
                // empty list.
                if (_recordList.isEmpty()) {
                    return new StreamDataFixedString();
                } else {
                    return new StreamDataFixedString(_recordList);
                }
            }
        } finally {
            // terminate runs whichever branch returns.
            terminate();
        }
    }

    public StreamDataObject create(byte[] b, StreamProperties streamProperties) throws StreamException {
        // Raw input cannot replace rows already added or output already written, so this is
        // reported as an illegal state.
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        } else {
            if(((StreamPropertiesFixedString) streamProperties).isMemoryReductionMode()) {
                StreamContentUnparsed content = new StreamContentUnparsed();
                content.setByteValue(b);

                return new StreamDataFixedString(content, new StreamDataStrategyUnparsedFixedString());
            } else {
                return new StreamDataFixedString(b);
            }
        }
    }

    public StreamDataObject create(String text, StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        } else {
            if(((StreamPropertiesFixedString) streamProperties).isMemoryReductionMode()) {
                StreamContentUnparsed content = new StreamContentUnparsed();
                // In memory-reduction mode the text is kept unparsed, as the byte overload does
                // with bytes.
                content.setStrValue(text);
                return new StreamDataFixedString(content, new StreamDataStrategyUnparsedFixedString());
            } else {
                return new StreamDataFixedString(text);
            }
        }
    }

    public StreamDataObject create(byte[] b, String enc, StreamProperties streamProperties) throws StreamException {
        // The state is still checked first, so misuse reports the illegal state before the
        // unsupported overload.
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public StreamDataObject create(File file, String enc, StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public StreamDataObject create(InputStream is, String enc, StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public StreamDataObject create(List<Value[]> valueList, StreamProperties streamProperties) throws StreamException {
        if (isAddDataMode() || isOutputStreamMode()) {
            throw new StreamException(new IllegalStateException());
        } else {
            // The given list becomes the rows of the new stream data object.
            return new StreamDataFixedString(valueList);
        }
    }

    protected boolean isAddDataMode() {
        return _isAddDataMode;
    }

    public IStreamStrategy newInstance() {
        // A new instance carries its own row list and flags, so separate streams share no state.
        return new StreamStrategyFixedString();
    }
}

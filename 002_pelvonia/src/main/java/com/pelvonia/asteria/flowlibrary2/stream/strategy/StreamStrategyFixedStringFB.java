/*
 * Builds fixed-length string stream data backed by a value writer, and reads such data back as
 * records, value lists or bytes. Data can come from single value or byte records, from the piped
 * output stream of getFactoryOutputStream, or from text, input streams, value lists and checkpoint
 * files. The expected order is initialize, then either add calls or one factory output stream
 * (never both), then create(StreamProperties). That create returns the piped result, the writer's
 * stream object or an empty stream, and then terminate clears all shared fields. Reading goes
 * through RecordByList with RecordStrategyFBValues, and getRecordAsBytes writes one record back
 * out at fixed width.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.charset.CharsetProviderImpl;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class StreamStrategyFixedStringFB extends StreamStrategyTextFB implements
	IStreamStrategyFixedString, IStreamDataStrategyFixedString,
	IStreamStrategyValuesFB {

    private static final long serialVersionUID = -3141014152512422667L;
    /**
     * Set by the first add or by getFactoryOutputStream; while it is true the create overloads
     * that take whole input refuse to run.
     */
    private transient boolean _isAddDataMode = false;
    /**
     * Created by initialize and cleared by terminate, so add fails with IllegalStateException
     * until initialize has been called.
     */
    private transient FbStreamWriterValues _recordWriter = null;
    /**
     * Non-null only between getFactoryOutputStream and the finishing create; while set, add is
     * refused so the two feeding paths never mix.
     */
    private transient PipedInOutStream _pipedInOutStream = null;
    /**
     * Counts leading rows that add has dropped while the start row is not yet applied.
     */
    private transient int _startRowsIgnored;
    private transient StreamPropertiesFixedString _streamProperties = null;

    @Override
    public void initialize(StreamProperties streamProperties) {
	// A writer left over from an earlier initialize is stopped before it is replaced.
	if (_recordWriter != null)
	    _recordWriter.quit();
	// The same constant 64 is passed to getStreamObject when the finished stream is built in
	// create.
	_recordWriter = new FbStreamWriterValuesConstrained(streamProperties
		.getFieldDef(), 64);
	if (_pipedInOutStream != null) {
	    _pipedInOutStream.clean();
	    _pipedInOutStream = null;
	}
	_isAddDataMode = false;
	_streamProperties = (StreamPropertiesFixedString) streamProperties;
	_startRowsIgnored = 0;
    }

    @Override
    public void add(String record) throws StreamException {
	throw new UnsupportedOperationException();
    }

    @Override
    public void add(Value[] record) throws StreamException {
	if (_recordWriter == null || _pipedInOutStream != null) {
	    throw new StreamException(new IllegalStateException());
	}
	if (!_isAddDataMode)
	    _isAddDataMode = true;
	if (!_streamProperties.isStartRowApplied()) {
	    // Worked example: with start row 3 the limit is 2, so the first two calls raise the
	    // counter to 1 and 2 and return. The third call sets the applied flag and writes, and
	    // after that later calls skip this check.
	    if (_startRowsIgnored < _streamProperties.getStartRow() - 1) {
		_startRowsIgnored++;
		return;
	    } else {
		_streamProperties.setStartRowApplied(true);
	    }
	}
	_recordWriter.addRecord(record);
    }

    @Override
    public void add(byte[] record) throws StreamException {
	if (_recordWriter == null || _pipedInOutStream != null)
	    throw new StreamException(new IllegalStateException());
	String encoding = _streamProperties.getEncoding();
	try {
	    Value[] parsedRecord;
	    // For UTF-16 the bytes are decoded to a string and split by characters; otherwise the raw
	    // bytes are split by byte offsets from 0 to length. In both cases the writer's current
	    // record count is passed as the record index.
	    if (IStreamStrategyText.isUTF16(_streamProperties))
		parsedRecord = FixedLengthStringUtil.parseFixedLengthRecord(new String(record,
			encoding), _streamProperties.getFieldDef(), encoding,
			_recordWriter._recordCount);
	    else
		parsedRecord = FixedLengthStringUtil.parseFixedLengthRecord(record, 0,
			record.length, _recordWriter._recordCount, encoding,
			_streamProperties).first;
	    add(parsedRecord);
	} catch (UnsupportedEncodingException e1) {
	    // An unknown encoding name becomes error 2061 with that name, the same code used
	    // throughout this class for encoding failures.
	    throw new StreamException(2061, encoding);
	}
    }

    @Override
    public OutputStream getFactoryOutputStream(StreamProperties streamProperties)
	    throws StreamException {
	try {
	    // The factory stream and add are mutually exclusive, so the call is refused once add has
	    // started; setting the flag then blocks later adds.
	    if (_isAddDataMode)
		throw new StreamException(new IllegalStateException());
	    _pipedInOutStream = new PipedInOutStream();
	    _isAddDataMode = true;
	    return _pipedInOutStream.getOutputStream(this, streamProperties);
	} catch (IOException e) {
	    // If the pipe cannot be opened, the mode is rolled back so the strategy can still be fed
	    // by add.
	    _isAddDataMode = false;
	    _pipedInOutStream = null;
	    throw new StreamException(e);
	}
    }

    @Override
    public StreamDataObject create(String text, StreamProperties streamProperties)
	    throws StreamException {
	try {
	    String enc = ((StreamPropertiesFixedString) streamProperties)
		    .getEncoding();
	    // The text is encoded to bytes with encodingForBytes(enc) and then goes through the
	    // input-stream path, which receives the original enc for parsing.
	    return create(new ByteArrayInputStream(text.getBytes(StreamStrategyFixedString.encodingForBytes(enc))), enc,
		    streamProperties);
	} catch (IOException e) {
	    throw new StreamException(e);
	}
    }

    @Override
    public StreamDataObject create(StreamProperties streamProperties)
	    throws StreamException {
	try {
	    // Closing the output side ends the piped input. Any exception the pipe recorded is
	    // rethrown before its result is returned.
	    if (_pipedInOutStream != null) {
		_pipedInOutStream.closeOutputStream();
		if (_pipedInOutStream.getException() != null)
		    throw _pipedInOutStream.getException();
		return _pipedInOutStream.getResult();
	    }
	    // With no writer or with zero records written, an empty stream is returned instead.
	    if (_recordWriter != null && _recordWriter.getRecordCount() > 0) {
		return _recordWriter.getStreamObject(64);
	    }
	    return doCreateEmptyStream();
	} finally {
	    _pipedInOutStream = null;
	    terminate();
	}
    }

    @Override
    public void terminate() {
	if (_recordWriter != null) {
	    _recordWriter.clean();
	    _recordWriter = null;
	}
	if (_pipedInOutStream != null) {
	    _pipedInOutStream.clean();
	    _pipedInOutStream = null;
	}
	_isAddDataMode = false;
	_streamProperties = null;
	_startRowsIgnored = 0;
    }

    @Override
    public StreamDataObject create(InputStream is, String enc,
	    StreamProperties streamProperties) throws StreamException,
	    IOException {
	if (_isAddDataMode)
	    throw new StreamException(new IllegalStateException());

	StreamPropertiesFixedString properties = (StreamPropertiesFixedString) streamProperties;

	// Auto detect line feed code by looking ahead 1K of bytes and analysing it.
	LineFeed lf = properties.getLineFeed();
	// Both NO_CONVERSION and AUTO_DETECT are replaced in the properties by the line feed detected
	// in the first 1024 bytes; if no look-ahead buffer comes back, the setting stays as it was.
	// The stream is then swapped for the buffered one, so parsing reads through the same buffer
	// the look-ahead used.
	if (lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
	    BufferedInputStream bis = new BufferedInputStream(is, 4096);
	    byte[] buf = StreamDataText.getLookAheadBuffer(bis, 1024);
	    if (buf != null) {
		properties.setLineFeed(StreamDataText.detectLineFeed(buf));
	    }
	    is = bis;
	}

	// The encoding is taken from the argument first, then from the properties, and finally falls
	// back to the charset name "JISAutoDetect".
	if (enc == null) {
	    enc = properties.getEncoding();
	    if (enc == null) {
		enc = "JISAutoDetect";
	    }
	}

	try {
	    initialize(streamProperties);
	    // The applied flag is set so that add does not skip rows itself; the parse methods below
	    // handle the start row on their own.
	    properties.setStartRowApplied(true);
	    // UTF-16 input that has a field definition or uses delimiter 1 is read as characters;
	    // everything else is split as bytes.
	    if (FixedLengthStringUtil.isUTF16(enc)
		    && (properties.getFieldDef() != null || properties
			    .getDelimiter() == 1)) {
		parse(new BufferedReader(new InputStreamReader(is, enc)), enc,
			streamProperties);
		// create(StreamProperties) already calls terminate; the outer finally also clears the
		// state when parse throws first.
		return (StreamDataFixedString) create(streamProperties);
	    }
	    parse(new BufferedInputStream(is, 4096), enc, streamProperties);
	    return (StreamDataFixedString) create(streamProperties);
	} finally {
	    terminate();
	}
    }

    @Override
    public StreamDataObject create(List<Value[]> valueList,
	    StreamProperties streamProperties) throws StreamException {
	if (_isAddDataMode)
	    throw new StreamException(new IllegalStateException());
	try {
	    initialize(streamProperties);
	    // Each record goes through add, so the start-row skipping there applies unless the
	    // properties' applied flag is already set.
	    for (Value[] record : valueList) {
		add(record);
	    }
	    return create(streamProperties);
	} finally {
	    terminate();
	}
    }

    @Override
    public StreamDataObject doCreateFromCheckpoint(
	    StreamDataStrategyFB.StreamDataFbLogFile checkpointFile, StreamProperties streamProperties)
	    throws StreamException, IOException {
	if (_isAddDataMode)
	    throw new StreamException(new IllegalStateException());

	// Get record count from data checkpoint file.
	File recordCountFile = new File(FilenameUtils
		.removeExtension(checkpointFile.getLogFilePath())
		+ "_rc.txt");
	int recordCount = 0;
	try (FileInputStream is = new FileInputStream(recordCountFile)) {
	    byte[] buffer = new byte[10];
	    int read = is.read(buffer);
	    if (read > -1) {
		String intString = new String(buffer, 0, read);
		recordCount = Integer.parseInt(intString);
	    }
	}
	StreamContentFB content = new StreamContentFB(checkpointFile,
		recordCount);
	// The data object gets its own new strategy instance, not this one.
	return new StreamDataFixedString(content,
		new StreamStrategyFixedStringFB());
    }

    @Override
    public IStreamStrategy newInstance() {
	return new StreamStrategyFixedStringFB();
    }

    @Override
    protected com.pelvonia.asteria.flowlibrary2.stream.Record doGetRecord(
	    StreamContent streamContent, StreamProperties streamProperties)
	    throws StreamException {
	StreamDataStrategyFB.StreamDataFbLogFile logFile = ((StreamContentFB) streamContent)
		.getLogFile();
	// A log without a path holds no records, so null is returned.
	if (StringUtil.isEmpty(logFile.getLogFilePath()))
	    return null;
	com.pelvonia.asteria.flowlibrary2.stream.Record ret = new RecordByList(streamContent, streamProperties,
		new RecordStrategyFBValues());
	// first() positions on the first record; if there is none, its resources are released and null
	// is returned.
	if (ret.first())
	    return ret;
	else if (ret != null)
	    ret.closeResources();
	return null;
    }

    @Override
    public List<Value[]> getData(StreamContent streamContent,
	    StreamProperties streamProperties) throws StreamException {
	// The list is presized to the record count, and each record's fields are copied into a new
	// array in field order. When the loop ends normally, record is null; the finally step closes
	// resources only when an exception leaves a record open.
	List<Value[]> data = new ArrayList<Value[]>(getRecordCount(
		streamContent, streamProperties));
	com.pelvonia.asteria.flowlibrary2.stream.Record record = this.getRecord(
		streamContent, streamProperties);
	try {
	    while (record != null) {
		Value[] row = new Value[record.getFieldCount()];
		for (int i = 0; i < row.length; i++) {
		    row[i] = record.getValue(i);
		}
		data.add(row);
		record = record.nextRecord();
	    }
	} finally {
	    if (record != null)
		record.closeResources();
	}
	return data;
    }

    @Override
    public void parse(StreamContent stream, boolean forCheckpoint,
	    StreamProperties streamProperties) throws StreamException {
    }

    @Override
    public InputStream getDataInputStream(StreamContent streamContent,
	    StreamProperties streamProperties) throws StreamException {
	return getValuesDataInputStream(streamContent, streamProperties);
    }

    @Override
    protected Pair<InputStream, String> getInternInputStream(
	    StreamContent streamContent, StreamProperties streamProperties)
	    throws StreamException {
	// The encoding returned with the stream comes from the properties, not from the content.
	return new Pair<InputStream, String>(getValuesDataInputStream(
		streamContent, streamProperties),
		((StreamPropertiesText) streamProperties).getEncoding());
    }

    @Override
    public byte[] getHeaderBytes(StreamContent streamContent,
	    StreamProperties streamProperties) throws StreamException {
	try {
	    // The header is only the UTF-16 BOM for the configured encoding; a failure is reported as
	    // 2061 with an empty name.
	    return getUTF16BomBytes((StreamPropertiesText) streamProperties);
	} catch (UnsupportedEncodingException e) {
	    throw new StreamException(2061, "");
	}
    }

    @Override
    public byte[] getRecordAsBytes(
	    com.pelvonia.asteria.flowlibrary2.stream.Record record,
	    StreamProperties streamProperties) throws StreamException {
	// The record is repositioned on its own row index; if there is no row there, an empty array is
	// returned.
	boolean hasData = record.absolute(record.getRowIndex());
	if (hasData) {
	    StreamPropertiesFixedString properties = (StreamPropertiesFixedString) streamProperties;
	    String enc = properties.getEncoding();
	    if (enc == null) {
		throw new StreamException(2061, enc);
	    }
	    int recordLength = 0;
	    FieldDefinition fd = properties.getFieldDef();
	    // With delimiter 1 the record length is the largest field end. For example, fields at 0
	    // with length 5 and at 5 with length 3 give 8. Otherwise the configured record length is
	    // used.
	    if (properties.getDelimiter() == 1) {
		for (int i = 0; i < fd.getFieldCount(); i++) {
		    FieldFixedString field = (FieldFixedString) fd.getField(i);
		    int epos = field.getStartPos() + field.getLength();
		    if (epos > recordLength) {
			recordLength = epos;
		    }
		}
	    } else {
		recordLength = properties.getRecordLength();
	    }
	    // UTF-16 records are built as a string, encoded, and any BOM added by the encoding is
	    // trimmed. For other encodings the bytes are written directly, with one retry using the
	    // charset from CharsetProviderImpl when the name is unsupported but that provider knows
	    // it.
	    if (IStreamStrategyText.isUTF16(properties)) {
		try {
		    byte[] recordBytes = getAsString(record, streamProperties,
			    recordLength).getBytes(enc);
		    return trimUTF16Bom(recordBytes);
		} catch (UnsupportedEncodingException e) {
		    throw new IllegalStateException();
		}
	    } else {
		try {
		    return getAsBytes(record, streamProperties, recordLength,
			    false);
		} catch (UnsupportedEncodingException e) {
		    Charset cs = new CharsetProviderImpl().charsetForName(enc);
		    if (cs == null)
			throw new StreamException(2061, enc);
		    try {
			return getAsBytes(record, streamProperties,
				recordLength, true);
		    } catch (UnsupportedEncodingException e1) {
			throw new StreamException(2061, enc);
		    }
		}
	    }
	}
	return new byte[0];
    }

    @Override
    protected StreamDataObject doCreateEmptyStream() throws StreamException {
	// An empty stream has a log file with null path parts and a record count of 0.
	return new StreamDataFixedString(new StreamContentFB(
		new StreamDataStrategyFB.StreamDataFbLogFile(null, null), 0),
		new StreamStrategyFixedStringFB());
    }

    private void parse(BufferedReader reader, String encoding,
	    StreamProperties streamProperties) throws StreamException,
	    IOException {
	StreamPropertiesFixedString fsProperties = (StreamPropertiesFixedString) streamProperties;
	try {
	    // ignore is the number of leading records to drop; start row 1 gives 0.
	    int ignore = fsProperties.getStartRow() - 1;
	    if (fsProperties.getDelimiter() == 1) {
		parseWithLineFeed(reader, ignore, encoding, fsProperties);
	    } else {
		int recordLength = fsProperties.getRecordLength();

		// A record length of 0 could never advance through the input, so it is rejected with error
		// 2124.
		if (recordLength == 0) {
		    throw new StreamException(2124);
		}

		char[] buffer = new char[recordLength];

		// Input is cut into chunks of recordLength characters until an empty string signals the
		// end, and a shorter final chunk is still parsed. recordCount numbers only the rows that
		// are kept.
		String recordText = getNextString(reader, buffer, recordLength);
		int recordCount = 0;
		while (!StringUtil.isEmpty(recordText)) {
		    if (ignore > 0) {
			ignore--;
		    } else {
			Value[] row = FixedLengthStringUtil.parseFixedLengthRecord(recordText, 0,
				recordLength, fsProperties.getFieldDef(),
				encoding, recordCount);
			add(row);
			recordCount++;
		    }
		    recordText = getNextString(reader, buffer, recordLength);
		}
	    }
	} catch (UnsupportedEncodingException e) {
	    throw new IllegalStateException();
	} finally {
	    reader.close();
	}
    }

    /**
     * Byte-level counterpart of the reader parse; the stream is closed on every outcome.
     */
    private void parse(BufferedInputStream is, String enc,
	    StreamProperties streamProperties) throws StreamException,
	    IOException {
	StreamPropertiesFixedString fsProperties = (StreamPropertiesFixedString) streamProperties;
	try {
	    if (fsProperties.getDelimiter() == 1) {
		int ignore = fsProperties.getStartRow() - 1;
		ByteStreamTokenizer bt = new ByteStreamTokenizer(is);
		parseWithLineFeed(bt, ignore, enc, fsProperties);
	    } else {
		// Without a field definition, the whole stream becomes one single-value row, and only when
		// the start row is 1 or less; otherwise nothing is added.
		if (fsProperties.getFieldDef() == null) {
		    if (fsProperties.getStartRow() <= 1) {
			Value row[] = new Value[1];
			row[0] = new Value(new String(StreamFactory.readStream(is), enc));
			add(row);
		    }
		} else {
		    // The byte buffer holds five records' worth of bytes.
		    BufferByteArray dataByteArray = new BufferByteArray(is,
			    fsProperties.getRecordLength() * 5);
		    parseWithRecordLength(dataByteArray, enc, fsProperties);
		}
	    }
	} catch (UnsupportedEncodingException e) {
	    throw new StreamException(2061, enc);
	} finally {
	    is.close();
	}
    }

    private String getNextString(BufferedReader reader, char[] buffer,
	    int length) throws IOException {
	// A single read may return fewer characters than requested, so reads repeat until length is
	// filled or input ends. For example, with length 10, reads of 4 and then 6 give 10. When the
	// very first read hits the end, "" is returned.
	int read = reader.read(buffer);
	int readTemp = read;
	while (readTemp > -1 && read < length) {
	    readTemp = reader.read(buffer, read, length - read);
	    if (readTemp > 0)
		read += readTemp;
	}
	if (read > -1)
	    return new String(buffer, 0, read);
	else
	    return "";
    }

    private String getAsString(
	    com.pelvonia.asteria.flowlibrary2.stream.Record record,
	    StreamProperties streamProperties, int recordLength)
	    throws UnsupportedEncodingException, StreamException {
	StreamPropertiesFixedString properties = (StreamPropertiesFixedString) streamProperties;
	FieldDefinition fd = properties.getFieldDef();
	StringBuilder buf = new StringBuilder();
	// Returns an empty string when the record has no current row.
	boolean hasData = record.absolute(record.getRowIndex());
	if (hasData) {
	    // Exactly one value per field definition entry is gathered and written at the given record
	    // length.
	    Value[] recordValues = new Value[fd.getFieldCount()];
	    for (int j = 0; j < recordValues.length; j++) {
		recordValues[j] = record.getValue(j);
	    }
	    writeRecordLine(recordValues, buf, recordLength, streamProperties);
	}
	return buf.toString();
    }

    private byte[] getAsBytes(
	    com.pelvonia.asteria.flowlibrary2.stream.Record record,
	    StreamProperties streamProperties, int recordLength,
	    boolean useCharset) throws StreamException,
	    UnsupportedEncodingException {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	// On an unsupported encoding the exception is rethrown unchanged so getRecordAsBytes can retry
	// with useCharset; other I/O errors are wrapped in StreamException.
	boolean hasData = record.absolute(record.getRowIndex());
	if (hasData) {
	    try {
		FieldDefinition fd = ((StreamPropertiesFixedString) streamProperties)
			.getFieldDef();

		Value[] recordValues = new Value[fd.getFieldCount()];
		for (int j = 0; j < fd.getFieldCount(); j++) {
		    recordValues[j] = record.getValue(j);
		}
		writeRecordLine(recordValues, os, recordLength,
			streamProperties, record.getRowIndex(), useCharset);
	    } catch (UnsupportedEncodingException e) {
		throw e;
	    } catch (IOException e) {
		throw new StreamException(e);
	    }
	}
	return os.toByteArray();
    }
}

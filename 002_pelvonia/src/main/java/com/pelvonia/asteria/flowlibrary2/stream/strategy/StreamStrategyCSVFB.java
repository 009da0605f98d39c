/*
 * Builds CSV stream data on file-backed content and reads it back as rows, text or bytes. Data
 * enters in one of three ways: row by row through add, through the output stream from
 * getFactoryOutputStream (backed by a PipedInOutStream), or from a list or input stream.
 * create(StreamProperties) then finishes whichever way was used. _isAddDataMode records that one
 * way has started, so the other entry points fail with an IllegalStateException wrapped in
 * StreamException. initialize must run before rows are added; terminate drops the writer, the pipe
 * and the properties. Reading walks a RecordByList over the log file, and CsvUtil formats header
 * and rows in the configured encoding.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;
import com.pelvonia.asteria.flowlibrary2.stream.util.CsvUtil;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Stream strategy for business type CSV including file based streams
 */
public class StreamStrategyCSVFB extends StreamStrategyTextFB implements IStreamStrategyCSV, IStreamDataStrategyCSV, IStreamStrategyValuesFB {

	private static final long serialVersionUID = -8620059971044637440L;
	/**
	 * Set once add or the factory output stream has begun; cleared by initialize, terminate and a
	 * failed getFactoryOutputStream.
	 */
	private transient boolean _isAddDataMode = false;
	private transient FbStreamWriterValues _recordWriter = null;
	private transient PipedInOutStream _pipedInOutStream = null;
	private transient StreamPropertiesCSV _streamProperties = null;
	/**
	 * Rows skipped so far before the configured start row; reset by initialize and terminate.
	 */
	private transient int _startRowsIgnored;

	/**
	 * Quits any earlier writer and cleans any pending pipe before making a fresh writer, so one
	 * instance can be reused; add fails until this has run.
	 */
	@Override
	public void initialize(final StreamProperties streamProperties) {
		if (null != _recordWriter) {
			_recordWriter.quit();
		}
		this._recordWriter = new FbStreamWriterValuesConstrained(streamProperties.getFieldDef(), 32);
		if (null != _pipedInOutStream) {
			_pipedInOutStream.clean();
			_pipedInOutStream = null;
		}
		this._isAddDataMode = false;
		// Properties that are not StreamPropertiesCSV fail here with ClassCastException.
		this._streamProperties = (StreamPropertiesCSV) streamProperties;
		_startRowsIgnored = 0;
	}

	@Override
	public void add(final String record) throws StreamException {
		// Single string rows are rejected; rows must arrive as Value[] or String[].
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void add(final Value[] record) throws StreamException {
		// Fails when initialize has not run or the factory output stream is in use, so both paths
		// never feed the same writer.
		if ((null == _recordWriter) || (null != _pipedInOutStream)) {
			throw new StreamException(new IllegalStateException());
		}
		if (!this._isAddDataMode) {
			this._isAddDataMode = true;
		}
		/*---------------------------------------------------------*/
		// not so nice, but 'applying' start row for startRow > 1:
		if (!_streamProperties.isStartRowApplied()) {
			// With getStartRow 3, the first call moves the counter from 0 to 1 and the second from
			// 1 to 2, and both return. The third call sets the applied flag and is written. A
			// start row of 1 or less writes from the first row. The flag is kept on the properties
			// object, not on this strategy.
			if (_startRowsIgnored < _streamProperties.getStartRow() - 1) {
				_startRowsIgnored++;
				return;
			}
			_streamProperties.setStartRowApplied(true);
		}
		/*---------------------------------------------------------*/
		_recordWriter.addRecord(record);
	}
	
	@Override
	public void add(final String[] recordStrings) throws StreamException {
		// Same start-row skipping and state checks as the Value[] overload.
		if ((null == _recordWriter) || (null != _pipedInOutStream)) {
			throw new StreamException(new IllegalStateException());
		}
		if (!this._isAddDataMode) {
			this._isAddDataMode = true;
		}
		/*---------------------------------------------------------*/
		// not so nice, but 'applying' start row for startRow > 1:
		if (!_streamProperties.isStartRowApplied()) {
			if (_startRowsIgnored < _streamProperties.getStartRow() - 1) {
				_startRowsIgnored++;
				return;
			}
			_streamProperties.setStartRowApplied(true);
		}
		/*---------------------------------------------------------*/
		_recordWriter.addRecord(recordStrings);
	}
	
	@Override
	public OutputStream getFactoryOutputStream(final StreamProperties streamProperties) throws StreamException {
		try {
			// Only allowed before any row has been added. On IOException the mode and the pipe are
			// reset, so the caller can still fall back to add.
			if (this._isAddDataMode) {
				throw new StreamException(new IllegalStateException());
			}
			_pipedInOutStream = new PipedInOutStream();
			this._isAddDataMode = true;
			return _pipedInOutStream.getOutputStream(this, streamProperties);
		} catch (IOException e) {
			_isAddDataMode = false;
			_pipedInOutStream = null;
			throw new StreamException(e);
		}
	}

	@Override
	public StreamDataObject create(final StreamProperties streamProperties) throws StreamException {
		try {
			// Closing the output side ends the pipe's input, and an exception recorded by the pipe
			// is rethrown instead of its result being returned.
			if (null != _pipedInOutStream) {
				_pipedInOutStream.closeOutputStream();
				if (null != _pipedInOutStream.getException()) {
					throw _pipedInOutStream.getException();
				}
				return _pipedInOutStream.getResult();
			} else if (null != _recordWriter && _recordWriter.getRecordCount() > 0) {
				return _recordWriter.getStreamObject(32);
			} else {
				return doCreateEmptyStream();
			}
		} finally {
			// The pipe reference is cleared before terminate, so terminate does not clean the pipe
			// whose result was just returned. The writer is still cleaned.
			this._pipedInOutStream = null;
			terminate();
		}
	}
	
	@Override
	public void terminate() {
		if (null != this._recordWriter) {
			this._recordWriter.clean();
			this._recordWriter = null;
		}
		if (null != this._pipedInOutStream) {
			this._pipedInOutStream.clean();
			this._pipedInOutStream = null;
		}
		this._isAddDataMode = false;
		this._streamProperties = null;
		_startRowsIgnored = 0;
	}

	@Override
	public StreamDataObject create(final InputStream is, final String enc,
			final StreamProperties streamProperties) throws StreamException, IOException {
		// Rejected once rows have been added or the factory output stream is open.
		if (this._isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}
		return IStreamStrategyCSV.super.create(is, enc, streamProperties);
	}

	// CAUTION: use this version, NOT the textstrategy-version
	@Override
	public StreamDataObject create(final List<String[]> valueList,
			StreamProperties streamProperties) throws StreamException {
		// Each row passes through add, so initialize must already have run and start-row skipping
		// applies. create terminates as well; the finally here also covers a failure in add.
		if (this._isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}
		try {
			for (final Iterator<String[]> li = valueList.iterator(); li.hasNext();) {
				add(li.next());
			}
			return create(streamProperties);
		} finally {
			terminate();
		}
	}

	@Override
	public StreamDataObject doCreateFromCheckpoint(
			final StreamDataFbLogFile checkpointFile,
			final StreamProperties streamProperties) throws StreamException, IOException {
		if (this._isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}
		// Get record count:
		final File recordCountFile = new File(FilenameUtils.removeExtension(checkpointFile.getLogFilePath()) + "_rc.txt");
		int recordCount = 0;
		try (final FileInputStream is = new FileInputStream(recordCountFile)) {
			final byte[] buffer = new byte[10];
			int read = is.read(buffer);
			if (read > -1) {
				final String intString = new String(buffer, 0, read);
				recordCount = Integer.parseInt(intString);
			}
		}
		final StreamContentFB content = new StreamContentFB(checkpointFile, recordCount);
		// The stream gets its own new strategy instance, not this stateful one.
		return new StreamDataCSV(content, new StreamStrategyCSVFB());
	}

	@Override
	protected StreamDataObject doCreateEmptyStream() throws StreamException {
		// A null log path with count 0 marks empty content; doGetRecord returns null for it.
		return new StreamDataCSV(new StreamContentFB(new StreamDataFbLogFile(null, null), 0), new StreamStrategyCSVFB());
	}

	@Override
	protected Record doGetRecord(final StreamContent streamContent,
			final StreamProperties streamProperties) throws StreamException {
		final StreamDataFbLogFile logFile = ((StreamContentFB) streamContent).getLogFile();
		if (StringUtil.isEmpty(logFile.getLogFilePath())) { // empty content: 0 recordcount
			return null;
		}
		final RecordStrategyFBValues strategy = new RecordStrategyFBValues();
		// Without a field definition, the record strategy derives a default one and stores it on
		// the properties. If that fails, its resources are closed before rethrowing.
		if (streamProperties.getFieldDef() == null) {
			try {
				strategy.configure(streamContent, streamProperties);
				strategy.initialize();
				streamProperties.setFieldDef(strategy.useDefaultFieldDefinition());
			} catch (StreamException e) {
				strategy.closeResources();
				throw e;
			}
		}
		final Record ret = new RecordByList(streamContent, streamProperties, strategy);
		// first() returning false means no rows, so the record is closed and null returned.
		if (ret.first()) {
			return ret;
		}
		if (null != ret) {
			ret.closeResources();
		}
		return null;
	}

	// CAUTION: use this version, NOT the textstrategy-version
	@Override
	public List<String[]> getData(final StreamContent streamContent,
			final StreamProperties streamProperties) throws StreamException {
		// Capacity comes from the record count. Each row is built field by field from strValue
		// until nextRecord gives null. The finally closes a record left open only when the loop
		// exits by exception.
		final List<String[]> data = new ArrayList<String[]>(getRecordCount(streamContent, streamProperties));
		Record record = getRecord(streamContent, streamProperties);
		try {
			while (null != record) {
				final String[] row = new String[record.getFieldCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = record.getValue(i).strValue();
				}
				data.add(row);
				record = record.nextRecord();
			}
		} finally {
			if (null != record) {
				record.closeResources();
			}
		}
		return data;
	}

	@Override
	public void parse(final StreamContent streamContent,
			final boolean forCheckpoint,
			final StreamProperties streamProperties) throws StreamException {
		// nothing to do: no parse
	}

	@Override
	public InputStream getDataInputStream(final StreamContent streamContent,
			final StreamProperties streamProperties) throws StreamException {
		// Content is read through the values-based input stream, with no CSV parse step.
		return getValuesDataInputStream(streamContent, streamProperties);
	}

	@Override
	protected Pair<InputStream, String> getInternInputStream(
			final StreamContent streamContent,
			final StreamProperties streamProperties) throws StreamException {
		// Works on a clone forced to utf-8, so the caller's properties keep their encoding; the
		// pair reports that encoding.
		final StreamPropertiesCSV internCSVProp = (StreamPropertiesCSV) ((StreamPropertiesCSV) streamProperties).clone();
		internCSVProp.setEncoding("utf-8");
		return new Pair<InputStream, String>(getValuesDataInputStream(streamContent, internCSVProp), "utf-8");
	}

	// NOT IMPLEMENTABLE - use instead byteValue(StreamContent streamContent, StreamProperties streamProperties)...
	@Override
	public byte[] getByteValueNoParse(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public byte[] getHeaderBytes(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
		final StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
		final String encoding = properties.getEncoding();
		try {
			final String headerString = getHeaderString(streamContent, streamProperties);
			// An empty header yields getUTF16BomBytes for these properties instead of text. A null
			// encoding uses the platform default charset, and an unknown one raises
			// StreamException 2061 with its name.
			if (StringUtil.isEmpty(headerString)) {
				return getUTF16BomBytes(properties);
			}
			if (null == encoding) {
				return headerString.getBytes();
			} else {
				return headerString.getBytes(encoding);
			}
		} catch (UnsupportedEncodingException e) {
			throw new StreamException(2061, encoding);
		}
	}
	
	private String getHeaderString(final StreamContent streamContent, final StreamProperties streamProperties) {
		final StringBuilder buf = new StringBuilder();
		final StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
		CsvUtil.writeHeader(buf, properties);
		return buf.toString();
	}
	
	private String recordAsString(final Record record,
			final StreamProperties streamProperties) throws StreamException {
		final StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
		final StringBuilder buf = new StringBuilder();
		// Moves the record to its own row index; if that row has no data, the result is an empty
		// string.
		boolean hasData = record.absolute(record.getRowIndex());
		if (hasData) {
			final int cnt = record.getFieldCount();
			String[] row = new String[cnt];
			for (int i = 0; i < cnt; i++) {
				row[i] = record.getValue(i).strValue();
			}
			CsvUtil.writeRecord(row, buf, properties);
		}
		return buf.toString();
	}

	@Override
	public byte[] getRecordAsBytes(final Record record,
			final StreamProperties streamProperties) throws StreamException {
		final StreamPropertiesText properties = (StreamPropertiesText) streamProperties;
		final String encoding = properties.getEncoding();
		if (null == encoding) {
			return recordAsString(record,streamProperties).getBytes();
		}
		try {
			byte[] recordBytes =  recordAsString(record,streamProperties).getBytes(encoding);
			// Java's "UTF-16" charset puts a byte-order mark on every getBytes result, so UTF-16
			// record bytes go through trimUTF16Bom. Header bytes are not trimmed.
			if (!IStreamStrategyText.isUTF16(properties)) {
				return recordBytes;
			}
			return trimUTF16Bom(recordBytes);
		} catch (UnsupportedEncodingException e) {
			throw new StreamException(2061, encoding);
		}
	}

	@Override
	public IStreamStrategy newInstance() {
		// The new instance has none of this one's writer, pipe or mode state.
		return new StreamStrategyCSVFB();
	}

}

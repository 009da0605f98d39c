/*
 * Builds record-shaped stream data objects in an FB-backed form and renders them back as XML.
 * Records arrive through one of two write modes that exclude each other: add calls that feed a
 * per-instance writer, or bytes written to the output stream from getFactoryOutputStream, which go
 * through a piped helper. create(StreamProperties) finishes whichever mode is active and then
 * calls terminate. The file, input-stream and list variants parse or loop into the add path, while
 * the ResultSet variant uses its own local writer. The reading side supplies the XML header, one
 * element per record and the footer, and loads record counts for checkpoint files.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.ipex.stream.OutputStreamByByte;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * レコード形式データのFBストラテジー
 */
@SuppressWarnings("nls")
public class StreamStrategyRecordFB extends StreamStrategyFB implements IStreamStrategyRecord, IStreamStrategyValuesFB {

	/** class serial id */
	private static final long serialVersionUID = 1104330142275859666L;

	/**
	 * Shared by every instance and built lazily by the first create(InputStream) call with DTD
	 * support and external entities switched off; later calls reuse it as set.
	 */
	protected static XMLInputFactory XML_INPUT_FACTORY = null;

	private static final String XML_VERSION = "1.0";

	private static final String LINEFEED = "\n";

	/* 書き込みの場合のみ使用 */
	private transient boolean _isAddDataMode = false;

	/**
	 * Collects records in add mode; initialize creates it, and it is null before that and after
	 * terminate, which makes add fail.
	 */
	private transient FbStreamWriterValues _recordWriter = null;

	/**
	 * Non-null only between getFactoryOutputStream and the next create, initialize or terminate;
	 * while it is set, add(Value[]) is refused and create takes its result from here.
	 */
	private transient PipedInOutStream _pipedInOutStream = null;

	@Override
	@SuppressWarnings("hiding")
	public void initialize(StreamProperties streamProperties) {

		// The writer from an earlier run is quit before it is replaced, so calling initialize
		// again does not drop it unquitted.
		if (this._recordWriter != null) {
			this._recordWriter.quit();
		}

		this._recordWriter = new FbStreamWriterValuesConstrained(streamProperties.getFieldDef(),
				16);

		// Pending piped output from a previous run is discarded, which leaves the instance in
		// neither write mode.
		if (_pipedInOutStream != null) {
			_pipedInOutStream.clean();
			_pipedInOutStream = null;
		}

		this._isAddDataMode = false;
	}

	/*
	 * record addition
	 */
	@Override
	@SuppressWarnings("hiding")
	public void add(Value[] record) throws StreamException {

		// Refused with no writer (before initialize or after terminate) and while piped mode is
		// active, because create would then return only the piped result and ignore these records.
		if (this._recordWriter == null || this._pipedInOutStream != null) {
			// オブジェクト事態が不正/または異なるモード時のアクション違反
			throw new StreamException(new IllegalStateException());
		}
		// Add mode blocks getFactoryOutputStream and the file, stream, list and ResultSet create
		// variants until terminate resets it.
		if (!_isAddDataMode)
			_isAddDataMode = true;

		this._recordWriter.addRecord(record);

		return;
	}

	@Override
	public OutputStream getFactoryOutputStream(StreamProperties streamProperties) throws StreamException {

		try {
			// Piped mode cannot start once records have been added through add.
			if (_isAddDataMode) {
				throw new StreamException(new IllegalStateException());
			}
			_pipedInOutStream = new PipedInOutStream();
			// The flag is set here as well, so the one-shot create variants are refused while the
			// pipe is open.
			_isAddDataMode = true;
			return _pipedInOutStream.getOutputStream(this, streamProperties);
		} catch (IOException e) {

			// If the pipe cannot be set up, the mode switch is undone so the instance stays
			// usable.
			_isAddDataMode = false;
			_pipedInOutStream = null;

			throw new StreamException(e);
		}
	}

	/*
	 * stream creation by in-memory method
	 */
	@Override
	public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
		try {
			if (_pipedInOutStream != null) {

				// The output side is closed first; if the pipe recorded an exception, that
				// exception is rethrown instead of a result being returned.
				_pipedInOutStream.closeOutputStream();
				if (_pipedInOutStream.getException() != null) {
					throw _pipedInOutStream.getException();
				}
				return _pipedInOutStream.getResult();
			} else if (this._recordWriter != null && this._recordWriter.getRecordCount() > 0) {
				// The writer path is taken only when at least one record was added; with zero
				// records or no writer at all, an empty stream is returned.
				return this._recordWriter.getStreamObject(16);

			} else {
				return doCreateEmptyStream();
			}
		} finally {
			// The instance is reset whether creation succeeded or threw, so each initialize yields
			// at most one stream.
			this._pipedInOutStream = null;
			terminate();
		}
	}

	@Override
	public void terminate() {

		// Cleans both sinks and clears the mode, so add fails until initialize runs again; a
		// repeated call finds both fields already null.
		if (this._recordWriter != null) {
			this._recordWriter.clean();
			this._recordWriter = null;
		}
		if (this._pipedInOutStream != null) {
			this._pipedInOutStream.clean();
			this._pipedInOutStream = null;
		}

		this._isAddDataMode = false;

	}

	@Override
	@SuppressWarnings("hiding")
	public StreamDataObject create(File file, StreamProperties streamProperties)
			throws StreamException, IOException {

		// Refused once add mode is on; the file is wrapped in a buffered stream and handed to
		// create(InputStream), which closes it.
		if (_isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}

		return create(new BufferedInputStream(new FileInputStream(file)),
				streamProperties);
	}

	@Override
	@SuppressWarnings("hiding")
	public StreamDataObject create(InputStream is, StreamProperties streamProperties)
			throws StreamException, IOException {

		if (_isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}

		XMLStreamReader xmlReader = null;

		try {
			// Starts a fresh writer and discards any piped state before parsing.
			initialize(streamProperties);

			if (XML_INPUT_FACTORY == null) {
				// DTD・外部エンティティは処理しない
				XMLInputFactory factory = XMLInputFactory.newInstance();
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				XML_INPUT_FACTORY = factory;
			}
			xmlReader = XML_INPUT_FACTORY.createXMLStreamReader(is);

			String elementId;

			// 接頭辞は参照しない
			// remark:local Name等の値をとるには
			// xmlReader.nextでタグを読みながら、TAG位置（getEventType ==
			// START_ELEMENT）の時だけ位置を取る
			if (xmlReader.hasNext()) {
				// Only when the first event after the document start is a start element is it
				// checked; it must be the record-set element in the record namespace, otherwise
				// error 2078 is thrown.
				xmlReader.next();
				if (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
					if (!StreamStrategyRecord.getElementIdRecordSet().equals(xmlReader.getLocalName())
							|| !StreamStrategyRecord.getNSURI().equals(xmlReader.getNamespaceURI())) {
						throw new StreamException(2078);
					}
				}
			}

			// Each later start element with the record local name is read as one record; other
			// elements are passed over, and a record element outside the namespace fails with
			// 2078.
			while (xmlReader.hasNext()) {

				xmlReader.next();

				switch (xmlReader.getEventType()) {
					case XMLStreamReader.START_ELEMENT:
						elementId = xmlReader.getLocalName();

						// レコード要素か確認
						if (StreamStrategyRecord.getElementIdRecord().equals(elementId)) {
							if (!StreamStrategyRecord.getNSURI().equals(xmlReader.getNamespaceURI())) {
								throw new StreamException(2078);
							}
							// レコードを読み取りストリームに追加
							String[] record = XMLRecordTool.readRecord(xmlReader, null,
									false);
							// This goes to the private String[] overload, which checks only for a
							// writer and not for piped mode.
							this.add(record);
							break;
						}
				}
			}
			xmlReader.close();
			// Builds the result through the writer path; that create also calls terminate in its
			// finally block.
			return this.create(streamProperties);
		} catch (XMLStreamException e) {
			// Any parse error is reported as error 2078 without the underlying exception.
			throw new StreamException(2078);
		} finally {

			if (xmlReader != null) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
				}
			}
			// The caller's stream is closed here on both success and failure.
			is.close();
			terminate();
		}
	}

	@SuppressWarnings("hiding")
	@Override
	public Pair<StreamDataObject, Boolean> create(ResultSet rs, int start, int cnt,
			boolean supportNvarchar, StreamProperties streamProperties)
					throws StreamException {

		if (_isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}

		// Stays true unless the cnt limit stops the loop; the Boolean returned is its negation, so
		// true means reading stopped at the limit.
		boolean resultSetCompleted = true;

		FieldDefinition fd = streamProperties.getFieldDef();

		// A local writer is used, so this variant leaves the instance fields untouched.
		FbStreamWriterValues recordWriter = new FbStreamWriterValuesConstrained(fd,
				16);
		try {

			// 開始位置まで移動
			if (start > 1) {
				// Skips start minus one rows, so start 3 calls rs.next twice; if the rows run out
				// first, an empty stream is returned with false.
				for (int curRow = 1; curRow < start; curRow++) {
					if (rs.next() == false) {
						// 開始位置＞最大位置時
						return new Pair<StreamDataObject, Boolean>(
								doCreateEmptyStream(), !resultSetCompleted);
					}
				}
			}

		} catch (SQLException e) {
			throw new StreamException(e);
		}

		com.pelvonia.asteria.flowlibrary2.stream.Record record = new RecordResultSetStrategy(fd, rs,
				supportNvarchar);
		Value[] values;
		int len = fd.getFieldCount();
		try {

			while (record != null) {

				// Each field of the current row is copied into a new Value; len is the field count
				// of the field definition.
				values = new Value[len];
				for (int i = 0; i < len; i++) {
					values[i] = new Value(record.getValue(i));
				}

				recordWriter.addRecord(values);

				// A cnt of zero or less means no limit. With cnt 5 the loop ends right after the
				// fifth record, before moving on, so the Boolean is true even if no row follows.
				if (cnt > 0 && recordWriter.getRecordCount() >= cnt) {
					resultSetCompleted = false;
					break;
				}

				record = record.nextRecord();
			}
			StreamDataObject stream;
			// When no rows remain past the start, the empty stream is returned.
			if (recordWriter.getRecordCount() > 0) {
				stream = recordWriter.getStreamObject(16);
			} else {
				stream = doCreateEmptyStream();
			}

			return new Pair<>(stream, !resultSetCompleted);

		} catch (StreamException e) {
			// On failure the partial data is cleaned before quit runs in finally.
			recordWriter.clean();
			throw e;
		} finally {
			recordWriter.quit();
		}
	}

	@Override
	@SuppressWarnings("hiding")
	public StreamDataObject create(List<Value[]> valueList, StreamProperties streamProperties)
			throws StreamException {
		if (_isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}

		try {
			// Uses the same path as parsed XML: initialize, add each array in list order, then
			// create; an empty list yields the empty stream.
			initialize(streamProperties);
			for (Value[] values : valueList) {
				this.add(values);
			}
			return this.create(streamProperties);
		} finally {
			terminate();
		}
	}

	@Override
	protected StreamDataObject doCreateEmptyStream() throws StreamException {
		// An empty stream is FB content built with null log-file arguments and a record count of
		// 0.
		return new StreamDataRecordByList(new StreamContentFB(
				new StreamDataStrategyFB.StreamDataFbLogFile(null, null), 0), new StreamStrategyRecordFB());
	}

	@Override
	@SuppressWarnings("hiding")
	public StreamDataObject doCreateFromCheckpoint(StreamDataStrategyFB.StreamDataFbLogFile checkpointFile,
			StreamProperties streamProperties) throws StreamException, IOException {
		if (this._isAddDataMode) {
			throw new StreamException(new IllegalStateException());
		}

		// _rc ファイルからレコード件数読み込み
		File recordCountFile = new File(
				FilenameUtils.removeExtension(checkpointFile.getLogFilePath()) + "_rc.txt");

		int recordCount = 0;

		// At most 10 bytes are taken in one read; an empty file leaves the count at 0, and text
		// that is not a decimal int makes Integer.parseInt throw NumberFormatException.
		try (FileInputStream is = new FileInputStream(recordCountFile)) {
			// 	値が10桁以内であることが前提
			byte[] buffer = new byte[10];
			int read = is.read(buffer);
			if (read > -1) {
				String intString = new String(buffer, 0, read);
				recordCount = Integer.parseInt(intString);
			}
		}

		StreamContentFB content = new StreamContentFB(checkpointFile, recordCount);

		return new StreamDataRecordByList(content, new StreamStrategyRecordFB());
	}

	@SuppressWarnings("hiding")
	private void add(String[] record) throws StreamException {

		// Only the writer is checked; this overload serves the XML loop inside
		// create(InputStream).
		if (this._recordWriter == null) {
			// オブジェクト事態が不正/または異なるモード時のアクション違反
			throw new StreamException(new IllegalStateException());
		}

		if (!_isAddDataMode)
			_isAddDataMode = true;

		this._recordWriter.addRecord(record);
	}

	@SuppressWarnings("hiding")
	@Override
	public InputStream getDataInputStream(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		return this.getValuesDataInputStream(streamContent, streamProperties);
	}

	@SuppressWarnings("hiding")
	@Override
	public byte[] byteValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		return IStreamStrategyRecord.super.recordsToByteValue(streamContent, streamProperties);
	}

	@SuppressWarnings("hiding")
	@Override
	public String strValue(StreamContent streamContent, StreamProperties streamProperties)
			throws StreamException {

		try {
			// Decodes the bytes from byteValue with the record encoding, and returns null if that
			// encoding is unsupported.
			return new String(this.byteValue(streamContent, streamProperties),
					StreamStrategyRecord.getEncoding());

		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public Reader getDataStringReader(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		try {
			return new InputStreamReader(this.getDataInputStream(streamContent,
					streamProperties), StreamStrategyRecord.getEncoding());
		} catch (UnsupportedEncodingException e) {
			// Unlike strValue, an unsupported encoding here raises error 2061 with the encoding
			// name.
			throw new StreamException(2061,
					StreamStrategyRecord.getEncoding());

		}
	}

	@Override
	@SuppressWarnings("hiding")
	protected com.pelvonia.asteria.flowlibrary2.stream.Record doGetRecord(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {

		StreamDataStrategyFB.StreamDataFbLogFile logFile = ((StreamContentFB) streamContent).getLogFile();
		// An empty log file path yields no record.
		if (StringUtil.isEmpty(logFile.getLogFilePath())) {
			return null;
		}
		com.pelvonia.asteria.flowlibrary2.stream.Record ret = new RecordByList(streamContent, streamProperties,
				new RecordStrategyFBValues());
		// The record is returned positioned on its first entry; if first() fails there are no
		// records, so resources are closed before null is returned.
		if (ret.first()) {
			return ret;
		} else {
			if (ret != null) {
				ret.closeResources();
			}
			return null;
		}
	}

	private String getHeaderString(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {

		StringBuilder builder = new StringBuilder();

		// Produces two lines: the XML declaration with version 1.0 and the record encoding, then
		// the record-set start tag declaring the namespace as the default xmlns.
		builder.append(String.format("<?xml version=\"%s\" encoding=\"%s\"?>%s",
				StreamStrategyRecordFB.XML_VERSION,
				StreamStrategyRecord.getEncoding(), StreamStrategyRecordFB.LINEFEED));

		builder.append(String.format("<%s xmlns=\"%s\">%s",
				StreamStrategyRecord.getElementIdRecordSet(), StreamStrategyRecord.getNSURI(), StreamStrategyRecordFB.LINEFEED));

		return builder.toString();
	}

	@SuppressWarnings("hiding")
	@Override
	public byte[] getHeaderBytes(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {

		try {
			return getHeaderString(streamContent, streamProperties)
					.getBytes(StreamStrategyRecord.getEncoding());

		} catch (UnsupportedEncodingException e) {

			// If the encoding name is unsupported, the platform default charset is used instead.
			return getHeaderString(streamContent, streamProperties).getBytes();
		}

	}

	private String getFooterString(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {

		StringBuilder builder = new StringBuilder();

		// Closes the record-set element that the header opens, then adds a newline.
		builder.append(String.format("</%s>%s",
				StreamStrategyRecord.getElementIdRecordSet(), StreamStrategyRecordFB.LINEFEED));

		return builder.toString();
	}

	@SuppressWarnings("hiding")
	@Override
	public byte[] getFooterBytes(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		try {
			return getFooterString(streamContent, streamProperties)
					.getBytes(StreamStrategyRecord.getEncoding());

		} catch (UnsupportedEncodingException e) {

			// As in the header, an unsupported encoding falls back to the platform default
			// charset.
			return getFooterString(streamContent, streamProperties).getBytes();
		}
	}

	@Override
	public byte[] getRecordAsBytes(com.pelvonia.asteria.flowlibrary2.stream.Record record,
			StreamProperties streamProperties) throws StreamException {
		// Each record is built as its own DOM element and written with indentation plus a trailing
		// newline, so each record's bytes form one element on their own lines.
		DOMUtil dom = DOMUtil.newInstance();
		Document doc = dom.createDocument();
		Element el = IStreamStrategyRecord.super.getRecordElement(doc,
				record);

		OutputStreamByByte os = new OutputStreamByByte();
		XMLWriter writer = new XMLWriter(os);
		writer.setIndent(true);

		writer.write(el);
		os.write(StreamStrategyRecordFB.LINEFEED);

		return os.getBuffer();
	}

	@Override
	public IStreamStrategy newInstance() {
		return new StreamStrategyRecordFB();
	}
}

/*
 * Builds and reads file-backed text stream data. A stream is built in one of two ways. In the
 * first, initialize is called, or getFactoryOutputStream calls it, then add or the factory output
 * stream fills an internal writer, create(streamProperties) turns it into a data object, and
 * terminate clears the state. In the second, the create overloads copy a string, bytes, a file or
 * an input stream in one pass, and they refuse while incremental writing has started. Content is
 * written with "utf-8" as its target encoding. On the read side, each call configures a fresh
 * RecordStrategyFBData to rebuild a string, reader or input stream, transcoding when another
 * encoding is asked for.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.io.output.WriterOutputStream;

/**
 * ファイルベース用テキストストリーム戦略クラス。
 */
public class StreamStrategyTextFB extends StreamStrategyFB
		implements IStreamStrategyText, IStreamDataStrategyText {
	private static final long serialVersionUID = -3261458786178382909L;
	public static final String CONTENT_EXT_TEXT = ".txt";

	// =========================================================================
	// 内部フィールド
	// =========================================================================
	private transient FbStreamWriterData _fbWriter = null;
	/**
	 * Set by initialize, cleared by terminate; getFactoryOutputStream reads its encoding, and the
	 * cast in initialize fails if non-text properties are passed.
	 */
	private transient StreamPropertiesText _streamProperties = null;

	// =========================================================================
	// 構築関連
	// =========================================================================
	/**
	 * コンストラクタ。
	 */
	public StreamStrategyTextFB() {
		super();
	}

	// =========================================================================
	// 書込み関連
	// =========================================================================
	/**
	 * 書込み初期化。
	 * @param streamProperties ストリームプロパティ
	 */
	@Override
	public void initialize(StreamProperties streamProperties) {
		// A repeated initialize quits the earlier writer before replacing it.
		if (_fbWriter != null)
			_fbWriter.quit();
		// Uses the same constant that getStreamObject receives when the stream is created.
		_fbWriter = new FbStreamWriterDataConstrained(2);

		_streamProperties = (StreamPropertiesText) streamProperties;
	}

	@Override
	public void add(String text) throws StreamException {
		// Calling add before initialize raises a StreamException wrapping IllegalStateException;
		// text is always handed to the writer as UTF-8.
		if (_fbWriter == null)
			throw new StreamException(new IllegalStateException());
		_fbWriter.writeContent(text, "utf-8");
	}

	@Override
	public OutputStream getFactoryOutputStream(
			StreamProperties streamProperties) throws StreamException {
		// Initializes lazily; if a writer already exists, the passed properties are ignored and
		// the earlier ones stay in use.
		if (_fbWriter == null)
			initialize(streamProperties);
		String streamEncoding = _streamProperties.getEncoding();
		// A null or empty encoding falls back to JISAutoDetect.
		if (StringUtil.isEmpty(streamEncoding))
			streamEncoding = "JISAutoDetect";
		OutputStream writerOutputStream =
			_fbWriter.getContentOutputStream("utf-8");
		// For UTF-8 (case-insensitive) the caller's bytes go straight into the writer's UTF-8
		// stream.
		if (streamEncoding.equalsIgnoreCase("utf-8"))
			return writerOutputStream;
		try {
			// For any other encoding the caller's bytes are decoded with the stream encoding and
			// re-encoded as UTF-8 through the OutputStreamWriter, so Shift_JIS bytes arrive in the
			// writer as UTF-8.
			return WriterOutputStream.builder()
					.setWriter(new OutputStreamWriter(
							writerOutputStream, "utf-8"))
					.setCharset(streamEncoding).get();
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public StreamDataObject create(StreamProperties streamProperties)
			throws StreamException {
		try {
			// With no writer, or a writer that was never written to, an empty stream is returned
			// instead of an error.
			if (_fbWriter == null || !_fbWriter._writingStarted)
				return doCreateEmptyStream();
			// ストリームを生成して返す。
			return _fbWriter.getStreamObject(2);
		} finally {
			// Runs on success and on failure alike, so the writer and properties are always
			// released and the next stream needs a fresh initialize.
			terminate();
		}
	}

	@Override
	public void terminate() {
		// A second call is harmless because the null check skips quit.
		if (_fbWriter != null)
			_fbWriter.quit();
		_fbWriter = null;
		_streamProperties = null;
	}

	// =========================================================================
	// 直接取込み関連
	// =========================================================================
	@Override
	public StreamDataObject create(
			String text, StreamProperties streamProperties)
			throws StreamException {

		try {
			// The string is encoded as UTF-8 and labelled "utf-8", so the stream overload takes
			// its BOM-checking branch.
			return create(
					new ByteArrayInputStream(text.getBytes("utf-8")),
					"utf-8", streamProperties);
		} catch (UnsupportedEncodingException e) {
			throw new StreamException(e);
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}
	
	@Override
	public StreamDataObject create(
			File file, StreamProperties streamProperties)
			throws StreamException, IOException {

		// The encoding comes from the properties and may be null, in which case the stream
		// overload detects it.
		return create(file, ((StreamPropertiesText) streamProperties).getEncoding(), streamProperties);
	}

	@Override
	public StreamDataObject create(
			InputStream is,  StreamProperties streamProperties)
			throws StreamException, IOException {

		return create(is, ((StreamPropertiesText) streamProperties).getEncoding(), streamProperties);
	}
	
	@Override
	public StreamDataObject create(
			File file, String enc, StreamProperties streamProperties)
			throws StreamException, IOException {

		// The FileInputStream is closed by the try-with-resources around the BufferedInputStream
		// in the stream overload.
		return create(new FileInputStream(file), enc, streamProperties);
	}
	
	@Override
	public StreamDataObject create(
			byte b[], String enc, StreamProperties streamProperties)
			throws StreamException {

		try {
			return create(new ByteArrayInputStream(b), enc, streamProperties);
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public StreamDataObject create(
			InputStream is, String enc, StreamProperties streamProperties)
			throws StreamException, IOException {

		// Direct creation is refused while incremental writing through _fbWriter is in progress.
		if (_fbWriter != null && _fbWriter._writingStarted)
			throw new StreamException(new IllegalStateException());
		// A local writer is used, so _fbWriter and any pending incremental stream are left
		// untouched.
		FbStreamWriterData writer = new FbStreamWriterDataConstrained(2);

		try {
			try (BufferedInputStream bis = new BufferedInputStream(is)) {
				//保持しているエンコードが無い場合に、引数のエンコードをセットする。
				if (((StreamPropertiesText) streamProperties).getEncoding() == null) {
					((StreamPropertiesText) streamProperties).setEncoding(enc);
				}
				// The check is case-sensitive, so "UTF-8" skips BOM detection. With an explicit
				// "utf-8" the detected value is discarded, but a leading UTF-8 BOM is still
				// skipped by detectUTF.
				if (enc == null || enc.equals("utf-8") || enc.equals("utf8")) {
					String detectedEncoding = detectUTF(bis);
					if (enc == null) enc = detectedEncoding;
				}
				// No encoding and no BOM: for example, plain ASCII bytes with enc null end up read
				// as JISAutoDetect.
				if (enc == null) enc = "JISAutoDetect";
				
				// Content is transcoded from enc to UTF-8 as it is copied.
				writer.writeContentStream(bis, enc, "utf-8");
				return writer.getStreamObject(2);
			}
		} catch (StreamException e) {
			// Partial writer output is cleaned before the StreamException is rethrown.
			writer.clean();
			throw e;
		}

	}

	@Override
	public StreamDataObject recreateCheckpointStream(
			StreamDataObject checkpointStream, String encoding,
			StreamProperties streamProperties) throws StreamException {

		// Encoding and properties are ignored; the same checkpoint object is returned.
		if (_fbWriter != null && _fbWriter._writingStarted)
			throw new StreamException(new IllegalStateException());
		return checkpointStream;
	}

	/* チェックポイントログファイルから、文字列ストリームを生成して返す。 */
	@Override
	public StreamDataObject doCreateFromCheckpoint(
			StreamDataStrategyFB.StreamDataFbLogFile checkpointFile, StreamProperties streamProperties)
			throws StreamException, IOException {

		if (_fbWriter != null && _fbWriter._writingStarted)
			throw new StreamException(new IllegalStateException());
		// A text stream is treated as a single record.
		int recordCount = 1;
		StreamContentFB content = new StreamContentFB(checkpointFile, recordCount);
		// A new strategy instance is attached, so the data object shares no writer state with this
		// one.
		return new StreamDataText(content, new StreamStrategyTextFB());
	}

	@Override
	protected StreamDataObject doCreateEmptyStream() throws StreamException {
		// An empty text stream is a log file built from two nulls, holding one record.
		return new StreamDataText(new StreamContentFB(
				new StreamDataStrategyFB.StreamDataFbLogFile(null,null), 1), new StreamStrategyTextFB());
	}

	// =========================================================================
	// 取出し関連（インターフェース）
	// =========================================================================
	@Override
	public InputStream getDataInputStream(StreamContent streamContent,
			StreamProperties streamProperties, String encoding) throws StreamException {

		// A null encoding, or one equal to the stored encoding ignoring case, returns the stored
		// bytes unchanged.
		if (encoding == null || encoding.equalsIgnoreCase(((StreamPropertiesText) streamProperties).getEncoding()))
			return getDataInputStream(streamContent, streamProperties);
		try {
			// Otherwise the content is read as characters and re-encoded into the requested
			// charset.
			return ReaderInputStream.builder()
					.setReader(getDataStringReader(streamContent, streamProperties))
					.setCharset(encoding).get();
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	// =========================================================================
	// 取出し関連（抽象メソッド実装）
	// =========================================================================

	/** 末尾ストリームコンテンツに対しストラテジオブジェクトを構築する */
	@Override
	protected com.pelvonia.asteria.flowlibrary2.stream.Record doGetRecord(StreamContent streamContent,
			StreamProperties streamProperties ) throws StreamException {
		// Records of this stream are read through RecordStrategyFBData.
		return new RecordByList(streamContent, streamProperties,
				new RecordStrategyFBData());
	}

	/** 指定ストリームコンテンツに対応する文字列データを取出し、返す */
	@Override
	public String strValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
	
		try {
			Pair<InputStream, String> streamPair =
					getInternInputStream(streamContent, streamProperties);
			InputStream is = streamPair.first;
			String encoding = streamPair.second;

			try {
				// The whole content is buffered in memory and decoded with the stored encoding;
				// the stream is closed afterwards in every case.
				return new String(IOUtils.toByteArray(is), encoding);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	/** 指定ストリームコンテンツに対する、データ内容取出しInputStreamを構築する */
	@Override
	public InputStream getDataInputStream(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
	
		RecordStrategyFBData strategy = new RecordStrategyFBData();
		try {
			// configure must come before initialize; the content stream is opened with the text
			// properties' encoding.
			strategy.configure(streamContent, streamProperties);
			strategy.initialize();
			return strategy.getContentInputStream(
					((StreamPropertiesText)streamProperties).getEncoding());
		} finally {
			strategy.closeResources();
		}
	}
	
	/** 指定ストリームコンテンツに対する、データ内容取出しInputStreamReaderを構築する */
	@Override
	public Reader getDataStringReader(StreamContent streamContent,
			StreamProperties streamProperties
			) throws StreamException {
		Pair<InputStream, String> streamPair =
				getInternInputStream(streamContent, streamProperties);
		InputStream is = streamPair.first;
		String encoding = streamPair.second;
		try {
			// On an unsupported encoding the input stream is closed and error 2061 is raised with
			// the encoding name.
			return (new InputStreamReader(is, encoding));
		} catch (UnsupportedEncodingException e) {
			try {
				is.close();
			} catch (IOException e1) {
				throw new StreamException(e1);
			}
			throw new StreamException(2061, encoding);
		}
	}

	/** ストリームコンテンツに対応したストラテジオブジェクトを構築して、
	 *  生成したストラテジオブジェクトが持つ InputStream と、
	 *  エンコード文字列をPairとして返す */
	protected Pair<InputStream, String> getInternInputStream(
				StreamContent streamContent,
				StreamProperties streamProperties
			) throws StreamException {
		RecordStrategyFBData strategy = new RecordStrategyFBData();
		try {
			strategy.configure(streamContent, streamProperties);
			strategy.initialize();
			String encoding = strategy.getContentEncoding();
			// Content with no recorded encoding is read as UTF-8, the encoding the writers in this
			// class target.
			if (encoding == null)
				encoding = "utf-8";
			return new Pair<InputStream, String>(
					strategy.getContentInputStream(), encoding);
		} finally {
			strategy.closeResources();
		}
	}

	/** UTF-16かどうかを判断し、必要に応じてBOMを返す
	 */
	protected byte[] getUTF16BomBytes(StreamPropertiesText properties)
					throws UnsupportedEncodingException {
		// Encodes one space in the property encoding; for "UTF-16" Java yields FE FF 00 20, so FE
		// FF is returned as the BOM.
		if (IStreamStrategyText.isUTF16(properties)) {
			String encoding = properties.getEncoding();
			byte[] spaceBytes = " ".getBytes(encoding);
			if (containsUTF16Bom(spaceBytes))
				return Arrays.copyOfRange(spaceBytes, 0, 2);
		}
		
		// An empty array lets callers prepend the result unconditionally.
		return new byte[0];
	}

	/**
	 * レコードバイト列が UTF-16 BOM を含む場合は BOM 部分を取り除く
	 */
	protected byte[] trimUTF16Bom(byte[] recordBytes) {
		// Arrays shorter than two bytes are returned unchanged; for example, FE FF 00 41 becomes
		// 00 41.
		if (recordBytes.length >= 2) {
			if (containsUTF16Bom(recordBytes))
				return Arrays.copyOfRange(recordBytes, 2, recordBytes.length);
		}
		return recordBytes;
	}

	/** 
	 * バイトバッファの先頭がUTF-16のBOMであるかを判定する
	 * @param recordBytes - チェック対象のバイトバッファ
	 * @return UTF-16のBOMであればTrue
	 */
	private boolean containsUTF16Bom(byte[] recordBytes) {
		if (recordBytes.length >= 2) {
			// Only a "UTF-16" result counts; a UTF-8 BOM result returns false.
			String bomEncoding = EncodingUtil.detectUTF(recordBytes);
			if (bomEncoding != null && bomEncoding.equals("UTF-16"))
				return true;
		}
		return false;
	}

	/** 
	 * ストリームの先頭3バイトからBOMを判定し、UTF-8のBOMが存在する場合は読み飛ばす
	 * @param is - 対象ストリーム
	 * @return 検出したエンコード（検出できなかった場合は、null）
	 * @throws IOException 
	 */
	private String detectUTF(BufferedInputStream is) throws IOException {
		String encoding = null;
		byte[] buffer = new byte[3];

		// The mark limit of 4 covers the 3 bytes read, so reset stays valid.
		is.mark(4); // 少なくとも３バイト先読みを可能にする
		int read = is.read(buffer);
		// Fewer than 3 bytes read leaves the encoding null, so very short streams are never
		// detected.
		if (read >= 3) encoding = EncodingUtil.detectUTF(buffer);

		// Only a UTF-8 BOM is consumed; any other result rewinds, leaving a UTF-16 BOM in place
		// for the decoder.
		if (!"UTF-8".equals(encoding)) is.reset();

		return encoding;
	}

	@Override
	public IStreamStrategy newInstance() {
		// Returns a fresh instance with no writer or properties set.
		return new StreamStrategyTextFB();
	}

}

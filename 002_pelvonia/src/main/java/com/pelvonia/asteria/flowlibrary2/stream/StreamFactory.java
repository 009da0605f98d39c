/*
 * Abstract base for factories that build stream data of one type, chosen by a power-of-two code: 1
 * binary, 2 text, 4 HTML, 8 parameter list, 16 record, 32 CSV, 64 fixed string, 128 MIME, 256 XML,
 * 512 JSON. Each factory pairs a strategy that produces the stream with a StreamProperties holding
 * the field definition, plus an optional file name. The create methods ask the strategy for a
 * stream, then setProperties copies the file name and field definition onto it and applies or
 * checkpoint-parses it once. Most of them call terminate on the strategy in a finally block, so a
 * factory is used as initialize, create, terminate.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyBinary;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyCSV;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyRecord;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyText;
import com.pelvonia.asteria.util.io.ByteArrayOutputStreamEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamFactory {

	/**
	 * Shared, immutable-by-convention definitions: every binary or string factory gets the same
	 * object, not a copy.
	 */
	protected static final FieldDefinition FIELD_DEF_BINARY = new SingleFieldDefinition(FieldType.BINARY);

	protected static final FieldDefinition FIELD_DEF_STRING = new SingleFieldDefinition(FieldType.STRING);

	/**
	 * Set by subclass constructors or copied by the copy constructor; it stays 0 until then, and
	 * setProperties compares it with the stream's type.
	 */
	protected int _type;
	private IStreamStrategy _streamFactoryStrategy;

	private StreamProperties _streamProperties;

	/**
	 * Null means doSetProperties leaves the stream's own file name unchanged.
	 */
	private String _filename = null;
	/**
	 * When true, setProperties calls parseForCheckpoint instead of applyProperties on each stream.
	 */
	private boolean _needCheckpointParse = false;

	/**
	 * Passes no strategy, so subclasses that take one fall back to their default.
	 */
	public static StreamFactory getInstance(int type) {
		return getInstance(type, null);
	}

	public static StreamFactory getInstance(int type, IStreamStrategy streamFactoryStrategy) {
		// Only the binary, text, record, CSV and fixed-string factories receive the strategy; the
		// others ignore it. A strategy of the wrong interface fails with ClassCastException, and
		// an unknown code throws IllegalStateException.
		switch (type) {
			case 1:
				return new StreamFactoryBinary((IStreamStrategyBinary)streamFactoryStrategy);
			case 2:
				return new StreamFactoryText((IStreamStrategyText)streamFactoryStrategy);
			case 4:
				return new StreamFactoryHTML();
			case 8:
				return new StreamFactoryParameterList();
			case 16:
				return new StreamFactoryRecord((IStreamStrategyRecord)streamFactoryStrategy);
			case 32:
				return new StreamFactoryCSV((IStreamStrategyCSV)streamFactoryStrategy);
			case 64:
				return new StreamFactoryFixedString((IStreamStrategyFixedString)streamFactoryStrategy);
			case 128:
				return new StreamFactoryMIME();
			case 256:
				return new StreamFactoryXML();
			case 512:
				return new StreamFactoryJSON();	
			default:
				throw new IllegalStateException();
		}
	}



	/**
	 * Chooses the factory from the stream's own type code, and the matching subclass constructor
	 * derives its setup from that stream.
	 */
	public static StreamFactory getInstance(StreamDataObject stream) {
		switch (stream.getType()) {
			case 1:
				return new StreamFactoryBinary((StreamDataBinary)stream);
			case 2:
				return new StreamFactoryText((StreamDataText)stream);
			case 4:
				return new StreamFactoryHTML((StreamDataHTML)stream);
			case 8:
				return new StreamFactoryParameterList((StreamDataParameterList)stream);
			case 16:
				return new StreamFactoryRecord((StreamDataRecord)stream);
			case 32:
				return new StreamFactoryCSV((StreamDataCSV)stream);
			case 64:
				return new StreamFactoryFixedString((StreamDataFixedString)stream);
			case 128:
				return new StreamFactoryMIME((StreamDataMIME)stream);
			case 256:
				return new StreamFactoryXML((StreamDataXML)stream);
			case 512:
				return new StreamFactoryJSON((StreamDataJSON)stream);	
			default:
				throw new IllegalStateException();
		}
	}

	public static StreamFactory getInstance(StreamDataObject stream, IStreamStrategy strategy) {
		StreamFactory factory = getInstance(stream);
		if (strategy != null) {
			// Replaces the strategy only when one is given; field definition and file name set by
			// the constructor are kept.
			factory._streamFactoryStrategy = strategy;
		}
		return factory;
	}

	public static StreamFactory getInstance(StreamFactory factory) {
		if (factory == null) {
			// Null in gives null out instead of an exception.
			return null;
		}
		switch (factory.getType()) {
			case 1:
				return new StreamFactoryBinary((StreamFactoryBinary)factory);
			case 2:
				return new StreamFactoryText((StreamFactoryText)factory);
			case 4:
				return new StreamFactoryHTML((StreamFactoryHTML)factory);
			case 8:
				return new StreamFactoryParameterList((StreamFactoryParameterList)factory);
			case 16:
				return new StreamFactoryRecord((StreamFactoryRecord)factory);
			case 32:
				return new StreamFactoryCSV((StreamFactoryCSV)factory);
			case 64:
				return new StreamFactoryFixedString((StreamFactoryFixedString)factory);
			case 128:
				return new StreamFactoryMIME((StreamFactoryMIME)factory);
			case 256:
				return new StreamFactoryXML((StreamFactoryXML)factory);
			case 512:
				return new StreamFactoryJSON((StreamFactoryJSON)factory);	
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * These overridable methods run before any subclass constructor body, so overrides must not
	 * depend on subclass fields.
	 */
	protected StreamFactory() {
		_streamFactoryStrategy = getDefaultStrategy();
		_streamProperties = getDefaultStreamProperties();
	}

	protected StreamFactory(IStreamStrategy strategy) {
		if (strategy == null) {
			// A null strategy falls back to the subclass default, so callers may pass null freely.
			_streamFactoryStrategy = getDefaultStrategy();
		} else {
			_streamFactoryStrategy = strategy;
		}
		_streamProperties = getDefaultStreamProperties();
	}

	protected StreamFactory(StreamFactory factory) {
		// The copy gets a new strategy instance and fresh properties; only the field definition,
		// file name and type carry over, and the checkpoint flag starts false.
		_streamFactoryStrategy = factory.getStrategy().newInstance();
		_streamProperties = getDefaultStreamProperties();
		_streamProperties.setFieldDef(factory.getFieldDefinition());
		_filename = factory._filename;
		_type = factory.getType();
	}

	public static byte[] readStream(InputStream is) throws IOException {
		return readStream(is, 1024);
	}

	/**
	 * bufSize is only the initial capacity of the output buffer; reads are always made at most
	 * 1024 bytes at a time.
	 */
	public static byte[] readStream(InputStream is, int bufSize) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStreamEx(bufSize);
		try {
			byte[] buffer = new byte[1024];
			int read;
			// Reads until end of stream (-1); a read that returns 0 just loops again.
			while ((read = is.read(buffer)) > -1) {
				os.write(buffer, 0, read);
			}
		} finally {
			// The input stream is closed even when a read fails, so callers must not reuse it.
			is.close();
		}
		return os.toByteArray();
	}

	/**
	 * @param name
	 * @param value
	 */
	public void addProperty(String name, String value) throws CompileException {
		// Only these two names are accepted and both set the same field, so a later call wins; any
		// other name throws CompileException 1032 with that name, and a null name throws
		// NullPointerException.
		if (name.equals("FileName") || name.equals("FilePath")) {
			_filename = value;
		} else {
			throw new CompileException(1032, name);
		}
	}

	public void setProperties(StreamDataObject stream) throws StreamException {
		// A stream already flagged is skipped entirely, including the type check.
		if (stream.isPropertySet()) {return;}
		if (stream.getType() != _type) {
			// Message 2067 gets the factory type name and the stream type name, in that order.
			throw new StreamException(2067, StreamType.toString(_type), StreamType.toString(stream.getType()));
		}
		if (stream instanceof StreamDataContainer) {
			StreamDataContainer container = (StreamDataContainer)stream;
			// For a container, each child stream gets the properties and its own flag.
			for (int i = 0; i < container.getStreamCount(); i++) {
				StreamDataObject s = container.getStream(i);
				doSetProperties(s, true);
				if( _needCheckpointParse ){
					s.parseForCheckpoint();
				}else{
					s.applyProperties();
				}
				s.setPropertySet(true);
			}
		} else {
			doSetProperties(stream, true);
			if( _needCheckpointParse){
				stream.parseForCheckpoint();
			}else{
				stream.applyProperties();
			}
			stream.setPropertySet(true);
		}

	}

	protected void doSetProperties(StreamDataObject stream, boolean isSetFieldDef) throws StreamException {
		// The file name is pushed only when one was configured; the field definition only when
		// asked.
		if (_filename != null) {
			stream.setFileName(_filename);
		}
		if (isSetFieldDef) {
			stream.setFieldDefinition(getFieldDefinition());
		}
	}

	public void setFieldDefinition(FieldDefinition value) {
		_streamProperties.setFieldDef(value);
	}

	public FieldDefinition getFieldDefinition() {
		return _streamProperties.getFieldDef();
	}

	protected abstract IStreamStrategy getDefaultStrategy();

	public IStreamStrategy getStrategy() {
		return _streamFactoryStrategy;
	}

	protected StreamProperties getDefaultStreamProperties() {
		return new StreamProperties();
	}

	protected StreamProperties getStreamProperties() {
		return _streamProperties;
	}

	public int getType() {
		return _type;
	}

	public void initialize() {
		// Must run before strategy-backed creation; createEmptyStream does this for the caller.
		_streamFactoryStrategy.initialize(_streamProperties);
	}

	public OutputStream getFactoryOutputStream() throws StreamException {
		return _streamFactoryStrategy.getFactoryOutputStream(_streamProperties);
	}

	public void terminate() {
		_streamFactoryStrategy.terminate();
	}

	public abstract StreamDataObject create(byte[] data) throws StreamException;

	public StreamDataObject create() throws StreamException {
		try {
			// The strategy builds the stream from the factory properties, and terminate runs
			// afterwards even if creation or property setting fails.
			StreamDataObject ret = _streamFactoryStrategy.create(_streamProperties);
			setProperties(ret);
			return ret;
		} finally {
			terminate();
		}
	}

	public StreamDataObject createEmptyStream() throws StreamException {
		try {
			initialize();
			return create();
		} finally {
			terminate();
		}
	}

	public StreamDataObject create(File file) throws StreamException {
		try {
			StreamDataObject ret = _streamFactoryStrategy.create(file, _streamProperties);
			setProperties(ret);
			return ret;
		} catch (IOException e) {
			// IOException is wrapped as StreamException 2064, keeping the cause.
			throw new StreamException(2064, e);
		} finally {
			terminate();
		}
	}

	public StreamDataObject create(InputStream is) throws StreamException {
		try {
			StreamDataObject ret = _streamFactoryStrategy.create(is, _streamProperties);
			setProperties(ret);
			return ret;
		} catch (IOException e) {
			throw new StreamException(2064, e);
		} finally {
			terminate();
		}
	}

	public StreamDataObject createFromCheckpoint(File checkpointFile) throws StreamException, IOException {
		try {
			// Unlike create(File), an IOException here is not wrapped and reaches the caller as
			// is.
			StreamDataObject ret = _streamFactoryStrategy.createFromCheckpoint(checkpointFile, _streamProperties);
			setProperties(ret);
			return ret;
		} finally {
			terminate();
		}
	}

	public StreamDataObject recreateCheckpointStream(StreamDataObject checkpointStream) throws StreamException {
		try {
			StreamDataObject ret = _streamFactoryStrategy.recreateCheckpointStream(checkpointStream, _streamProperties);
			setProperties(ret);
			return ret;
		} finally {
			terminate();
		}
	}

	/**
	 * Default is a no-op; subclasses override it to reject bad settings.
	 */
	public void checkProperties() throws CompileException {}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	protected static boolean compare(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		} else {
			return o1.equals(o2);
		}
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof StreamFactory)) {
			return false;
		}
		StreamFactory sf = (StreamFactory)o;
		if (_type != sf._type) {
			return false;
		}
		// Type codes must match before subclass-specific comparison runs.
		return doEquals(sf);
	}

	protected boolean doEquals(StreamFactory sf) {
		// Only field definition and file name count; strategy and checkpoint flag do not affect
		// equality.
		return compare(getFieldDefinition(), sf.getFieldDefinition())
			&& compare(_filename, sf._filename);
	}
	
	/**
	 * チェックポイント再開のためのstreamの場合<B>true</B>を設定してください。
	 * @param b
	 */
	public void setNeedCheckpointParse( boolean b ){
		// Must be set before create is called, because setProperties reads the flag while it runs.
		_needCheckpointParse = b;
	}
}

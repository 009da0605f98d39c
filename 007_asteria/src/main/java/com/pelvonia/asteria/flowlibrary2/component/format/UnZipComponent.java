/*
 * Reads a zip archive from the single input stream and emits its file entries as output streams.
 * execute opens a ZipInputStream over the input, using the configured charset for entry names, and
 * getNextStream advances it to the next file entry that the FilePath pattern accepts. With
 * LoopProcess on, execute emits the first entry and returns false, and each later executeLoop call
 * emits the next entry until it returns 2. With LoopProcess off, all entries are gathered at once
 * and emitted as one stream or as a container. The open reader lives in _zis, which getNextStream
 * and the wrapper streams share and which term closes.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.FilenameEncodingProperty;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipComponent extends SimpleComponent {
	
	public static final String COMPONENT_NAME = "UnZip";
	
	private static final String FILE_NOT_FOUND = "1";
	private static final String JAPANESE_FILENAME = "2";
	private static final String FAIL_UNZIP = "3";
	private static final String INVALID_ENCODING = "4";

	private static final String PROPERTY_FILESIZE = "FileSize";
	private static final String PROPERTY_FILEDATE = "FileDate";

	private StringProperty _filePath;
	private FilenameEncodingProperty _filenameEncodingProperty;
	private BooleanProperty _loop;

	/**
	 * Pattern filter built from the FilePath value; it is null when FilePath is empty, which lets
	 * every non-directory entry through.
	 */
	private PatternFilenameFilter _filter = null;
	/**
	 * The pattern string the current filter was built from, kept so execute can tell whether
	 * FilePath has changed since init.
	 */
	private String _filterString = null;
	
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	public UnZipComponent() {
		_filePath = new StringProperty("FilePath", false, true);
		_filenameEncodingProperty = new FilenameEncodingProperty("FilenameEncoding", true, true, StandardCharsets.UTF_8); 
		
		_loop = new BooleanProperty("LoopProcess", false, false, true);

		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1);
		getOutputConnector().setAcceptType(487);

		registerProperty(_filePath);
		registerProperty(_filenameEncodingProperty);
		registerProperty(_loop);
	}
	
	public boolean loopPossibility() {
		return _loop.booleanValue();
	}
	
	/**
	 * コンポーネントの処理開始の直前にコンポーネントに対する
	 * 初期化処理を行う。
	 * @param context 実行コンテキスト
	 * @exception FlowException 初期化中に例外が発生した場合。
	 */
	public void init(ExecuteContext context) throws FlowException {
		initFilter();
	}
	
	private void initFilter() throws FlowException {
		_filterString = _filePath.strValue();
		if (_filterString.length() > 0) {
			_filter = new PatternFilenameFilter();
			_filter.addIncludes(_filterString);
		} else {
			_filter = null;
		}
	}

	/**
	 * Current archive reader, created by execute, advanced by getNextStream, read through
	 * ZipWrapperStream, and closed and cleared by term.
	 */
	private ZipInputStream _zis = null;
	
	/**
	 * コンポーネントの処理終了の直後にコンポーネントに対する
	 * 終了処理を行う。
	 * @param context 実行コンテキスト
	 */
	public void term(ExecuteContext context) {
		_filter = null;
		if (_zis != null) {
			try {
				_zis.close();
			} catch (IOException e) {
				context.error(e);
			}
			_zis = null;
		}
	}
	
	/**
	 * コンポーネントの実際の処理を行う。
	 * @param context 実行コンテキスト
	 * @return ループ処理する場合は false。
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		Charset charset;
		try {
			// Any failure while resolving the charset is reported under the INVALID_ENCODING
			// message code, along with the configured string.
			charset =_filenameEncodingProperty.getCharset();
		} catch (Exception e) {
			throw new ComponentExceptionByMessageCode(this, UnZipComponent.INVALID_ENCODING,
					_filenameEncodingProperty.strValue());
		}
		
		// Rebuilds the filter only when the property value no longer matches the string the filter
		// was built from.
		if (!_filterString.equals(_filePath.strValue())) {
			initFilter();
		}

		BufferedInputStream bis = 
			new BufferedInputStream(getInputConnector().getStream().getDataInputStream());
		_zis = new ZipInputStream(bis,charset);
		// In loop mode only the first entry is emitted here; returning false tells the engine to
		// fetch the rest through executeLoop.
		if (_loop.booleanValue()) {
			StreamDataObject os = getNextStream(context);
			if (os == null) {
				// An archive with no matching file entry fails with FILE_NOT_FOUND, and it does so
				// in both modes.
				throw new ComponentException(this.getMessage(FILE_NOT_FOUND), FILE_NOT_FOUND);
			}
			this.setOutputStream(os);
			return false;
		} else {
			ArrayList<StreamDataObject> list = new ArrayList<StreamDataObject>(30);
			StreamDataObject os = getNextStream(context);
			if (os == null) {
				throw new ComponentException(this.getMessage(FILE_NOT_FOUND), FILE_NOT_FOUND);
			}
			while (os != null) {
				list.add(os);
				os = getNextStream(context);
			}
			// One match is emitted as is; for example, an archive with three matching files yields
			// a container of three streams in archive order, typed by the output factory.
			if (list.size() == 1) {
				this.setOutputStream(list.get(0));
			} else {
				StreamFactory factory = getOutputConnector().getStreamFactory();
				StreamDataContainer container = new StreamDataContainer(factory.getType());
				for (int i = 0; i < list.size(); i++) {
					container.addStream(list.get(i));
				}
				this.setOutputStream(container);
			}
			return true;
		}
	}

	/**
	 * 次のエントリがあれば出力して 1 を、なければ 2 を返す。
	 * @param context 実行コンテキスト
	 */
	public int executeLoop(ExecuteContext context)	throws FlowException {
		// Returns 1 after setting the next entry as output, and 2 once the archive has no further
		// matching entry.
		StreamDataObject os = getNextStream(context);
		if (os == null) {
			return 2;
		}
		this.setOutputStream(os);
		return 1;
	}
	
	/**
	 * Skips directory entries and those the filter rejects, and wraps the first remaining entry;
	 * it returns null at the end of the archive.
	 */
	private StreamDataObject getNextStream(ExecuteContext context) throws FlowException {
		try {
			java.util.zip.ZipEntry entry = _zis.getNextEntry();
			while (entry != null) {
				if (entry.isDirectory()) {
					entry = _zis.getNextEntry();
					continue;
				}
				String filepath = entry.getName();
				// The filter is applied to the full entry path, so a name such as "dir/a.csv" is
				// matched including its directory part.
				if (_filter != null && !_filter.accept(filepath)) {
					entry = _zis.getNextEntry();
					continue;
				}

				StreamFactory factory = getOutputConnector().getStreamFactory();
				// The new stream reads from _zis through the wrapper, and _zis stays on this
				// entry's data until the next getNextEntry call.
				StreamDataObject ret = factory.create(new ZipWrapperStream(_zis));
				ret.setFileName(filepath);

				// FileName keeps only the last path segment, so "dir/sub/a.csv" gives "a.csv",
				// while setFileName keeps the full path.
				ret.putStreamProperty("FileName", 
						new Value(new File(filepath).getName()));
				ret.putStreamProperty(PROPERTY_FILEDATE, new Value(new Date(entry.getTime())));
				// ZipEntry.getSize returns -1 when the entry's size is not known, and that value
				// is passed through unchanged.
				ret.putStreamProperty(PROPERTY_FILESIZE, new Value(entry.getSize()));
				context.debugInfo(filepath);
				return ret;
			}
		} catch (IOException e) {
			throw new ComponentException(e, FAIL_UNZIP);
		} catch (IllegalArgumentException e) {
			ComponentExceptionByMessageCode ce = 
				new ComponentExceptionByMessageCode(this, JAPANESE_FILENAME);
			ce.setOriginalException(e);
			throw ce;
		}
		return null;
	}

	/**
	 * ZipInputStream を1バイトずつ読み出すラッパー
	 */
	private static class ZipWrapperStream extends InputStream {
		ZipInputStream is;
		
		ZipWrapperStream(ZipInputStream is) {
			this.is = is;
		}
		
		public int read() throws IOException {
			return is.read();
		}

		/**
		 * Fills the buffer one byte at a time from the zip stream, stopping at length bytes or at
		 * the end of the current entry.
		 */
		public int read(byte[] buffer, int index, int length) throws IOException {
			// A request for fewer than one byte returns 0 without touching the stream.
			if (length < 1) {
				return 0;
			}
			int read = 0;
			int c = 0;
			while (read < length && (c = is.read()) != -1) {
				buffer[index + read] = (byte) c;
				read++;
			}
			// Returns -1 only when nothing was read and the entry had already ended; for example,
			// asking for 10 bytes with 4 left returns 4, and the next call returns -1.
			if (read == 0 && c == -1) {
				return c;
			}
			return read;
		}
	}
}

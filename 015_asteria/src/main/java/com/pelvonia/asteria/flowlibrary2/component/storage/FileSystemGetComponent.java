/*
 * Reads the file or files named by FilePath, which may contain * or ? wildcards, into output
 * streams. It resolves the path through the HomeDirectory resolver, expands it with getFileList
 * and sorts the matches when there are several. It then emits one stream, one container holding a
 * stream per file, or one stream per loop iteration taken from _loopList. When FileDelete is set,
 * each read file is recorded in _deleteList. The component registers itself as a transaction so
 * that commit deletes those files and rollback only forgets them. init must run before execute,
 * because it creates _deleteList and sets the resolver's path rules.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EncodingProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;

/**
 * ファイルシステムからデータを取得する部品.
 * @category ファイルシステムからデータを取得する部品.
 */
public class FileSystemGetComponent extends SimpleComponent implements Transaction {

	/**
	 * コンポーネントの名前
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public static final String COMPONENT_NAME = "FileSystem(Get)";

	/**
	 * Message codes passed to getMessage and ComponentExceptionByMessageCode.
	 */
	private static final String INVALID_FILE_PATH = "1";
	private static final String FIND_FILE_COUNT = "2";
	private static final String FILE_NOT_FOUND = "3"; 
	private static final String FILE_READONLY = "4";
	private static final String FAIL_DELETE_FILE = "5";
	private static final String DELETE_FILE = "6";
	private static final String READ_FILE = "7";

	/**
	 * Stream property names; "FileName" and "FilePath" are set as literals in createStream.
	 */
	private static final String PROPERTY_FILESIZE = "FileSize";
	private static final String PROPERTY_FILEDATE = "FileDate";

	private static final int STATE_FILE_NOT_FOUND = 1;

	/**
	 * @category [mustsetting]読み込むファイルを指定します. ワイルドカードによる複数ファイル指定も可能です.
	 *           但し、ワイルドカードによる複数ファイル指定を行った場合にはファイルは名前順にソートされます.
	 */
	private StringProperty _filePath = new StringProperty("FilePath", true, true);

	/**
	 * @category [selection]対象ファイルを取り込んだ後、コミット時にファイルを削除するかの選択です.
	 * @default false
	 */
	private BooleanProperty _fileDelete = new BooleanProperty("FileDelete", false, false, false);

	/**
	 * @category [selection]ファイルの数だけループします.
	 * @default false
	 */
	private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);

	/**
	 * @category [selection]FileEncodingProperty
	 */
	private EncodingProperty _fileEncoding = new EncodingProperty("FileEncoding", true, true, "(AutoDetect)");

	/**
	 * @category HomePathプロパティの解釈の方法
	 */
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");

	/**
	 * @category 指定したファイルが見つからない場合の状態
	 */
	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);

	/**
	 * @category 絶対パスを許可するか否か
	 */
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	
	/**
	 * @category RELATIVEリゾルバモードにおいて[..]を使用するか否か
	 */
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);

	/*
	 * Loopのためのfileの一覧.
	 */
	private LinkedList<File> _loopList = null;

	/*
	 * 削除対象のファイルの一覧.
	 */
	private ArrayList<File> _deleteList = null;

	public FileSystemGetComponent() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(999);
		registerProperty(_filePath);
		registerProperty(_fileDelete);
		registerProperty(_loop);
		registerProperty(_fileEncoding);
		registerProperty(_homeMode);
		registerProperty(_fileNotFound);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
	}

	public boolean loopPossibility() {
		return _loop.booleanValue();
	}

	/**
	 * _deleteList exists only when FileDelete is true, and every later use checks the same flag,
	 * so the flag must hold one value from init through commit or rollback. The resolver flags are
	 * set here so that getFile in execute applies them.
	 */
	public void init(ExecuteContext context) throws FlowException {
		if (_fileDelete.booleanValue())
			_deleteList = new ArrayList<File>();
		
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}
	
	public void term(ExecuteContext context) {
		// Only the loop queue is dropped here; the delete list is emptied by commit or rollback.
		_loopList = null;
	}


	public boolean execute(ExecuteContext context) throws FlowException {
		
		// Registering the component makes the context call commit or rollback, which act on the
		// files collected by createStream.
		if (_fileDelete.booleanValue())
			context.addTransaction(this);

		File path = _homeMode.getFile(context, _filePath.strValue());

		// A resolved path with no parent, such as a filesystem root, is rejected as invalid before
		// any listing.
		File basedir = path.getParentFile();
		if (basedir == null)
			throw new ComponentExceptionByMessageCode(this, INVALID_FILE_PATH, _filePath.strValue());

		// 対象ファイルの一覧を取得.
		List<File> result = getFileList(path);
		// This state code matches _fileNotFound's, so that property's setting applies to an empty
		// match.
		if (result.size() == 0)
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
		if (result.size() > 1) {
			context.debugInfo(getMessage(FIND_FILE_COUNT, Integer.toString(result.size())));
			result = new ArrayList<File>(result);
			// File's natural order compares abstract pathnames, case-insensitively on Windows and
			// case-sensitively on Unix-like systems.
			Collections.sort(result);
		}

		// Several files with looping give one stream now and the rest from executeLoop; several
		// without looping give one container; exactly one file gives a single stream, even in loop
		// mode.
		if (_loop.booleanValue() && result.size() > 1) {
			_loopList = new LinkedList<File>(result);
			File file = _loopList.removeFirst();
			StreamDataObject stream = createStream(file, context);
			getOutputConnector().setStream(stream);
			return false;
		}
		else if (result.size() > 1) {
			StreamFactory factory = getOutputConnector().getStreamFactory();
			StreamDataContainer container = new StreamDataContainer(factory.getType());
			for(int i=0;i<result.size();i++) {
				File file = result.get(i);
				StreamDataObject stream = createStream(file, context);
				container.addStream(stream);
			}			
			getOutputConnector().setStream(container);
			return true;
		}
		else {
			File file = result.get(0);
			StreamDataObject stream = createStream(file, context);
			getOutputConnector().setStream(stream);
			return true;
		}
	}

	
	
	/**
	 * Each iteration registers the transaction again and emits the next file. It returns 1 while
	 * files remain and 0 after the last; with 3 matches, execute emits file 1, and executeLoop
	 * emits files 2 and 3.
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		if (_fileDelete.booleanValue())
			context.addTransaction(this);
		
		File file = _loopList.removeFirst();
		StreamDataObject stream = createStream(file, context);
		getOutputConnector().setStream(stream);
		return _loopList.size() == 0 ? 0 : 1;
	}

	
	/**
	 * Missing files are skipped, and read-only ones are only logged. The first failed delete
	 * throws and stops the rest, but finally still clears the list, so the later files are not
	 * retried.
	 */
	public void commit(ExecuteContext context) throws FlowException {
		if (!_fileDelete.booleanValue())
			return;
		try {
			for(int i=0;i<_deleteList.size();i++) {
				File file = _deleteList.get(i);
				if (file.exists()) {
					if (!file.canWrite())
						context.error(getMessage(FILE_READONLY, file.getName()));
					else {
						if (!file.delete())
							throw new ComponentExceptionByMessageCode(this, FAIL_DELETE_FILE, file.getName());
						context.debugInfo(getMessage(DELETE_FILE, file.getName()));
					}
				}
			}
		}
		finally {
			_deleteList.clear();
		}
	}

	public void rollback(ExecuteContext context) {
		// Clearing the list without deleting means the files read in this run stay on disk.
		if (_fileDelete.booleanValue())
			_deleteList.clear();
	}

	/**
	 * Returns null on IOException, so createStream may store a null path in the FilePath property.
	 */
	private static String getCanonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		}
		catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private StreamDataObject createStream(File file, ExecuteContext context) throws StreamException {
		StreamFactory factory = getOutputConnector().getStreamFactory();
		StreamDataObject stream = null;
		// The first group of factory types receives the File directly; the second group is treated
		// as text and also receives an encoding; any other type throws IllegalStateException.
		switch (factory.getType()) {
		case 1:
		case 64:
		case 128:
		case 256:
		case 512:
			stream = factory.create(file);
			break;
		case 2:
		case 4:
		case 32: {
			String enc = _fileEncoding.getEncoding();
			// A null encoding is passed when the setting is (AutoDetect), leaving detection to the
			// text factory.
			if (_fileEncoding.isAutoDetect())
				enc = null;
			stream = ((StreamFactoryText)factory).create(file, enc);
			break;
		}
		default:
			throw new IllegalStateException();
		}
		String path = getCanonicalPath(file);
		stream.putStreamProperty("FileName", new Value(file.getName()));
		stream.putStreamProperty("FilePath", new Value(path));
		stream.putStreamProperty(PROPERTY_FILEDATE, new Value(new Date(file.lastModified())));
		stream.putStreamProperty(PROPERTY_FILESIZE, new Value(file.length()));
		context.debugInfo(getMessage(READ_FILE, path));
		// The contains check keeps a file read more than once in a run from being listed twice for
		// deletion.
		if (_fileDelete.booleanValue() && !_deleteList.contains(file))
			_deleteList.add(file);
		return stream;
	}

	public void setExceptionParam(FlowException e) {
		e.addParam(_filePath.getName(), _filePath.getValue());
	}

	public static List<File> getFileList(File path) throws ComponentException {
		ArrayList<File> list = new ArrayList<File>();

		// 区切り文字をプラットフォームのものに統一
		String s = path.toString();
		try {
			// If canonicalization fails, the toString form is used unchanged.
			s = path.getCanonicalPath();
		} catch (IOException e) { // do
									// nothing
		}
		// The other platform's separator is rewritten, so on Windows "C:/data\in" becomes all
		// backslashes before the split.
		s = s.replace((File.separatorChar == '\\') ? '/' : '\\', File.separatorChar);

		int idx = getWildcardIndex(s);
		if (idx >= 0) {
			// ワイルドカードが含まれている場合
			idx = s.lastIndexOf(File.separatorChar, idx);
			// A wildcard with no separator before it yields an empty list, which execute reports
			// as file not found.
			if (idx == -1)
				return list; // / を含まないパターンは考えない

			File basedir = new File(s.substring(0, idx + 1));
			String pattern = s.substring(idx + 1);
			DirectoryScanner ds = new DirectoryScanner();
			ds.setBasedir(basedir);
			// Matching is case-sensitive only where the separator is '/'.
			ds.setCaseSensitive(File.separatorChar == '/');
			ds.setIncludes(new String[] { pattern });
			try {
				ds.scan();
			} catch (Exception e) {
				throw new ComponentException(e);
			}
			String files[] = ds.getIncludedFiles();
			for (int i = 0; i < files.length; i++) {
				File f = new File(basedir, files[i]);
				list.add(f);
			}
		} else {
			// ワイルドカードが含まれていない
			if (path.exists() && path.isFile())
				list.add(path);
		}
		return list;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public static List<File> getFileList(File basedir, String filename) throws ComponentException {
		// Joins the directory and name into one path and delegates to the single-argument
		// getFileList.
		return getFileList(new File(basedir, filename));
	}
	
	/**
	 * Only * and ? count as wildcards; returns the index of the first one, or -1 when there is
	 * none.
	 */
	private static int getWildcardIndex(String text) {
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == '*' || c == '?')
				return i;
		}
		return -1;
	}

}

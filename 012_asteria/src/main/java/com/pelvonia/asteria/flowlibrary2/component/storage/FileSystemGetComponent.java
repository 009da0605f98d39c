/*
 * Reads the files matched by a path that may contain * or ? wildcards and emits them as output
 * streams, optionally deleting them when the transaction commits. execute resolves the path
 * through the HomeDirectory property and expands it with getFileList, which uses Ant's
 * DirectoryScanner. Several matches are sorted and then emitted as a container of streams, or one
 * per call in loop mode; a single match becomes a plain stream. createStream builds each stream
 * according to the factory type, attaches file properties and queues the file for deletion. commit
 * deletes the queued files and rollback forgets them. init must run first, since it creates the
 * delete queue and applies the allow flags.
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
 *	FileSystem(Get)コンポーネント
 */
public class FileSystemGetComponent extends SimpleComponent implements Transaction
{
	public static final String COMPONENT_NAME = "FileSystem(Get)";

	/**
	 * Message codes used with getMessage and ComponentExceptionByMessageCode.
	 */
	private	static final String INVALID_FILE_PATH = "1";
	private static final String FIND_FILE_COUNT = "2";
	private static final String FILE_NOT_FOUND = "3";
	private static final String FILE_READONLY = "4";
	private static final String FAIL_DELETE_FILE = "5";
	private static final String DELETE_FILE = "6";
	private static final String READ_FILE = "7";
	private static final String PROPERTY_FILESIZE = "FileSize";
	private static final String PROPERTY_FILEDATE = "FileDate";

	private final static int STATE_FILE_NOT_FOUND = 1;

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	private StringProperty _filePath = new StringProperty("FilePath", true, true);
	private BooleanProperty _fileDelete = new BooleanProperty("FileDelete", false, false, false);
	private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);
	private EncodingProperty _fileEncoding = new EncodingProperty("FileEncoding", true, true, "(AutoDetect)");
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);
	/**
	 * Both flags default to true; init copies them onto _homeMode before any path is resolved.
	 */
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);

	public FileSystemGetComponent()
	{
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

	public boolean loopPossibility()
	{
		return _loop.booleanValue();
	}

	public void init(ExecuteContext context) throws FlowException
	{
		// The delete queue exists only when FileDelete is set; every other use of _deleteList
		// checks the same flag first.
		if(_fileDelete.booleanValue())
		{
			_deleteList = new ArrayList();
		}

		// プロパティのallow*を設定
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	/**
	 * Only the loop list is cleared here; the delete queue is emptied by commit or rollback.
	 */
	public void term(ExecuteContext context)
	{
		_loopList = null;
	}

	public boolean execute(ExecuteContext context) throws FlowException
	{
		// Registering as a transaction makes the engine call commit or rollback, which act on the
		// files queued by createStream; executeLoop registers again on each iteration.
		if(_fileDelete.booleanValue()) context.addTransaction(this);

		// パスを取得
		File path = _homeMode.getFile(context, _filePath.strValue());

		// 相対パスの検査
		File basedir = path.getParentFile();
		// A path with no parent, such as a bare root like "/", is rejected as invalid.
		if (basedir == null)
		{
			throw new ComponentExceptionByMessageCode(this, INVALID_FILE_PATH, _filePath.strValue());
		}

		List result = getFileList(path);
		if (result.size() == 0)
		{
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);
		}
		// Multiple matches are sorted by File's natural ordering, which compares the abstract path
		// names.
		if (result.size() > 1)
		{
			context.debugInfo(getMessage(FIND_FILE_COUNT, Integer.toString(result.size())));
			result = new ArrayList(result);
			Collections.sort(result);
		}

		// Three outcomes: loop mode emits the first file now and returns false, otherwise several
		// files go into one container, and a single file becomes a plain stream.
		if (_loop.booleanValue() && (result.size() > 1))
		{
			// ループ用
			_loopList = new LinkedList(result);
			File file = (File) _loopList.removeFirst();
			StreamDataObject stream = createStream(file, context);
			getOutputConnector().setStream(stream);
			return false;
		}
		else if (result.size() > 1)
		{
			// コンテナ用
			StreamFactory factory = getOutputConnector().getStreamFactory();
			// Each file gets its own stream inside a container typed after the output factory.
			StreamDataContainer container = new StreamDataContainer(factory.getType());
			for (int i = 0; i < result.size(); i++)
			{
				File file = (File) result.get(i);
				StreamDataObject stream = createStream(file, context);
				container.addStream(stream);
			}
			getOutputConnector().setStream(container);
			return true;
		}
		else
		{
			// 通常
			File file = (File) result.get(0);
			StreamDataObject stream = createStream(file, context);
			getOutputConnector().setStream(stream);
			return true;
		}
	}

	private LinkedList _loopList = null;
	private ArrayList _deleteList = null;

	public int executeLoop(ExecuteContext context) throws FlowException
	{
		if(_fileDelete.booleanValue()) context.addTransaction(this);

		// ループ用
		File file = (File) _loopList.removeFirst();
		StreamDataObject stream = createStream(file, context);
		getOutputConnector().setStream(stream);

		return _loopList.size() == 0 ? 0 : 1;
	}

	public void commit(ExecuteContext context) throws FlowException
	{
		// Files already gone are skipped and read-only ones are only logged, but a failed delete
		// throws and stops the loop; the finally block empties the queue either way, so no file is
		// retried.
		if (!_fileDelete.booleanValue()) return;
		try
		{
			for (int i = 0; i < _deleteList.size(); i++)
			{
				File file = (File) _deleteList.get(i);
				if(file.exists())
				{
					if (file.canWrite() == false)
					{
						//ファイル書込み禁止
						context.error(getMessage(FILE_READONLY, file.getName()));
					}
					else
					{
						if (file.delete() == false)
						{
							//ファイル削除失敗
							throw new ComponentExceptionByMessageCode(this, FAIL_DELETE_FILE, file.getName());
						}
						context.debugInfo(getMessage(DELETE_FILE, file.getName()));
					}
				}
			}
		}
		finally
		{
			_deleteList.clear();
		}
	}

	public void rollback(ExecuteContext context)
	{
		if(_fileDelete.booleanValue())
		{
			_deleteList.clear();
		}
	}

	/**
	 * On IOException this prints the stack trace and returns null, and the result becomes the
	 * FilePath stream property.
	 */
	private static String getCanonicalPath(File file)
	{
		try
		{
			return file.getCanonicalPath();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * ストリームを作成
	 */
	private StreamDataObject createStream(File file, ExecuteContext context) throws StreamException
	{
		StreamFactory factory = getOutputConnector().getStreamFactory();

		StreamDataObject stream = null;
		// Text-type factories receive the chosen encoding, other listed types get only the file,
		// and any unlisted type throws IllegalStateException.
		switch (factory.getType())
		{
			default:
				throw new IllegalStateException();
			case 2:
			case 4:
			case 32:
				{
					String enc = _fileEncoding.getEncoding();
					// Auto-detect passes a null encoding to the text factory.
					if(_fileEncoding.isAutoDetect()) enc = null;
					stream = ((StreamFactoryText) factory).create(file, enc);
				}
				break;
			case 1:
			case 64:
			case 128:
			case 256:
			case 512:
				stream = factory.create(file);
				break;
		}

		// Each stream carries FileName, FilePath, FileDate and FileSize properties taken from the
		// file at read time.
		String path = getCanonicalPath(file);
		stream.putStreamProperty("FileName", new Value(file.getName()));
		stream.putStreamProperty("FilePath", new Value(path));
		stream.putStreamProperty(PROPERTY_FILEDATE, new Value(new Date(file.lastModified())));
		stream.putStreamProperty(PROPERTY_FILESIZE, new Value(file.length()));

		context.debugInfo(getMessage(READ_FILE, path));
		// The contains check keeps a file that is read more than once before commit from being
		// queued twice.
		if(_fileDelete.booleanValue() && !_deleteList.contains(file))
		{
			_deleteList.add(file);
		}

		return stream;
	}

	/**
	 * Attaches the FilePath property's name and raw value to exceptions from this component.
	 */
	public void setExceptionParam(FlowException e)
	{
		e.addParam(_filePath.getName(), _filePath.getValue());
	}

	/**
	 * ワイルドカードを含むファイルセット文字列からファイルリストを作成
	 */
	public static List getFileList(File path) throws ComponentException
	{
		ArrayList list = new ArrayList();

		// Falls back to the raw path string when canonicalisation fails.
		String s = path.toString();
		try
		{
			s = path.getCanonicalPath();
		} catch (IOException e) {
		}
		// Replaces the other platform's separator with the native one; on Unix, "in\x.txt" becomes
		// "in/x.txt".
		s = s.replace(File.separatorChar == '\\' ? '/' : '\\', File.separatorChar);

		int idx = getWildcardIndex(s);
		if (idx >= 0)
		{
			{
				idx = s.lastIndexOf(File.separatorChar, idx);

				// A wildcard with no separator before it yields an empty list.
				if (idx == -1)
				{
					return list;
				}

				File basedir = new File(s.substring(0, idx + 1));
				String pattern = s.substring(idx + 1);

				DirectoryScanner ds = new DirectoryScanner();
				ds.setBasedir(basedir);
				// Matching is case sensitive only on platforms whose separator is '/'.
				ds.setCaseSensitive(File.separatorChar == '/');
				ds.setIncludes(new String[] { pattern });
				try
				{
					ds.scan();
				}
				catch(Exception e)
				{
					throw new ComponentException(e);
				}

				// getIncludedFiles returns only files, as paths relative to basedir, so
				// directories never appear in the result.
				String[] files = ds.getIncludedFiles();
				for (int i = 0; i < files.length; i++)
				{
					File f = new File(basedir, files[i]);
					list.add(f);
				}
			}
		}
		else if (path.exists() && path.isFile())
		{
			list.add(path);
		}

		return list;
	}

	/**
	 * ディレクトリとファイル名(ワイルドカード使用可)を指定してファイルリストを作成
	 */
	public static List getFileList(File basedir, String filename) throws ComponentException
	{
		return FileSystemGetComponent.getFileList(new File(basedir, filename));
	}

	private static boolean isUseWildcard(String text)
	{
		return getWildcardIndex(text) != -1;
	}

	/**
	 * Returns the index of the first '*' or '?', or -1 if there is none; "a/b?.txt" gives 3.
	 */
	private static int getWildcardIndex(String text)
	{
		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			if(c == '*' || c == '?') return i;
		}
		return -1;
	}
}

/*
 * Resolves the FilePath property to one or more files, with `*` or `?` in the path selecting them
 * through Ant's DirectoryScanner, and sends their contents as streams on the output connector.
 * execute collects and sorts the matches. It then sends a single stream, a container of all
 * streams, or, in loop mode, only the first stream, leaving the rest in _loopList for executeLoop
 * to send one per call. createStream builds each stream according to the output factory type and
 * attaches the file name, canonical path, date and size. When FileDelete is set, each file read is
 * recorded in _deleteList and deleted only on commit, while rollback just forgets the list.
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
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;

//
// ファイルからストリームを読み取るコンポーネント
//
public class FileSystemGetComponent extends SimpleComponent implements Transaction
{

	public static final String COMPONENT_NAME = "FileSystem(Get)";

	public String getComponentName(){ return COMPONENT_NAME; }

	/**
	 * Message codes passed to getMessage or ComponentExceptionByMessageCode; the FILE_NOT_FOUND
	 * exception also carries STATE_FILE_NOT_FOUND as its status.
	 */
	private static final String INVALID_FILE_PATH			= "1";
	private static final String FIND_FILE_COUNT				= "2";
	private static final String FILE_NOT_FOUND				= "3";
	private static final String FILE_READONLY				= "4";
	private static final String FAIL_DELETE_FILE			= "5";
	private static final String DELETE_FILE					= "6";
	private static final String READ_FILE					= "7";

	/**
	 * Keys of stream properties set by createStream alongside FileName and FilePath.
	 */
	private static final String PROPERTY_FILESIZE			= "FileSize";
	private static final String PROPERTY_FILEDATE			= "FileDate";

	/**
	 * Shared by the FileNotFoundException property and the exception thrown when nothing matches.
	 */
	private static final int STATE_FILE_NOT_FOUND			= 1;

	private StringProperty			_filePath 		= new StringProperty("FilePath", true, true);
	private BooleanProperty			_fileDelete		= new BooleanProperty("FileDelete", false, false, false);
	private BooleanProperty			_loop			= new BooleanProperty("LoopProcess", false, false, false);
	private EncodingProperty		_fileEncoding	= new EncodingProperty("FileEncoding", true, true, "(AutoDetect)");
	private PathResolverProperty	_homeMode		= new PathResolverProperty("HomeDirectory", "Relative");
	private ExceptionProperty		_fileNotFound	= new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);
	private BooleanProperty			_allowAbsolute= new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty			_allowUpDir= new BooleanProperty("AllowUpDir", false, false, true);

	/**
	 * Files still to be sent by executeLoop; only execute fills it, in loop mode with more than
	 * one match, and term clears it.
	 */
	private LinkedList				_loopList	 = null;
	/**
	 * Created in init only when FileDelete is true, so every use below is guarded by that flag.
	 */
	private ArrayList				_deleteList  = null;

	//----------------------------------------------------------------------------------------------------------------------

	public FileSystemGetComponent()
	{
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(487);

		registProperty(_filePath);
		registProperty(_fileDelete);
		registProperty(_loop);
		registProperty(_fileEncoding);
		registProperty(_homeMode);
		registProperty(_fileNotFound);
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
	}

	/**
	 * Loop output needs LoopProcess set; execute also requires more than one match before it
	 * actually loops.
	 */
	public boolean loopPossibility() {
		return _loop.booleanValue();
	}

	//----------------------------------------------------------------------------------------------------------------------

    @Override
    public void init(ExecuteContext context) throws FlowException
    {
    	// The list must exist before createStream runs, because createStream adds to it whenever
    	// FileDelete is true.
    	if( _fileDelete.booleanValue() )
    	{
    		_deleteList = new ArrayList();
    	}
    	// The flags are copied into the resolver here so that getFile in execute honours them.
    	_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
    	_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
    }

    public void term(ExecuteContext context)
    {
    	_loopList = null;
    }

	//----------------------------------------------------------------------------------------------------------------------

    public boolean execute(ExecuteContext context) throws FlowException
	{
		// Stays true unless loop mode leaves files for executeLoop.
		boolean isLast = true;

    	// Registered only when deletion is requested, since commit and rollback act only on the
    	// deletion list.
    	if( _fileDelete.booleanValue() )
			context.addTransaction(this);

    	File path = _homeMode.getFile(context, _filePath.strValue());

    	File basedir = path.getParentFile();

    	// A resolved path without a parent directory is rejected before any search.
    	if ( basedir == null )
        {
            throw new ComponentExceptionByMessageCode(this, INVALID_FILE_PATH, _filePath.strValue());
        }

		List result = getFileList(path);

		// No match, with or without wildcards, is an error carrying STATE_FILE_NOT_FOUND.
		if ( result.size() == 0 )
		{
	    	throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND,
	    		path, STATE_FILE_NOT_FOUND);
		}

		if ( result.size() > 1 )
		{
			context.debugInfo(getMessage(FIND_FILE_COUNT, Integer.toString(result.size())));
			// File ordering compares path names, so a.csv is sent before b.csv.
			result = new ArrayList(result);
			Collections.sort(result);
		}

		// ループ処理の場合は先頭ファイルだけを出力し、残りはexecuteLoopで出力する
		if ( _loop.booleanValue() && result.size() > 1 ) {
			// With matches a, b and c, file a is sent now, and b and c stay for two executeLoop
			// calls.
			_loopList = new LinkedList(result);
			File file = (File) _loopList.removeFirst();
			StreamDataObject itm = createStream(file, context);
			getOutputConnector().setStream(itm);
			isLast = false;
		} else if ( result.size() > 1 ) {
			// Without loop mode, all matches go out together in one container of the output
			// factory's type.
			StreamFactory factory = getOutputConnector().getStreamFactory();
			StreamDataContainer container = new StreamDataContainer(factory.getType());
			for ( int i = 0; i < result.size(); i++ )
			{
				File file = (File)result.get(i);
				StreamDataObject itm = createStream(file, context);
				container.addStream(itm);
			}
			getOutputConnector().setStream(container);
		} else {
			File file = (File)result.get(0);
			StreamDataObject itm = createStream(file, context);
			getOutputConnector().setStream(itm);
		}

    	return isLast;
	}

    public int executeLoop(ExecuteContext context) throws FlowException
	{
    	if( _fileDelete.booleanValue() )
			context.addTransaction(this);

    	// Each call sends the next file and returns 1 while files remain, or 0 after the last one.
    	File file = (File) _loopList.removeFirst();
		StreamDataObject itm = createStream(file, context);
		getOutputConnector().setStream(itm);
		return (_loopList.size() == 0) ? 0 : 1;
	}

    public void commit(ExecuteContext context) throws FlowException
    {
    	if( ! _fileDelete.booleanValue() )
			return;

		try
		{
	    	// Missing files are skipped, and read-only ones are reported through context.error and
	    	// kept. A failed delete throws and leaves the remaining files undeleted.
	    	for( int ii = 0; ii < _deleteList.size(); ii ++ )
	    	{
	    		File file = (File)_deleteList.get(ii);
	    		if ( file.exists() )
	    		{
	    			if ( ! file.canWrite() )
	    			{
		    			context.error(getMessage(FILE_READONLY, file.getName()));
	    			}
	    			else
	    			{
	    				if ( ! file.delete() )
	    					throw new ComponentExceptionByMessageCode(this, FAIL_DELETE_FILE, file.getName());
		    			context.debugInfo(getMessage(DELETE_FILE, file.getName()));
	    			}
	    		}
	    	}

		}
		finally
		{
			// The list is emptied even when a delete throws, so the next transaction starts fresh.
			_deleteList.clear();
		}

    }

    public void rollback(ExecuteContext context)
    {
    	// On rollback the files are kept and only forgotten.
    	if( _fileDelete.booleanValue() )
			_deleteList.clear();
    }

	/**
	 * Returns null after printing the stack trace when canonicalization fails; createStream passes
	 * that null into the FilePath value.
	 */
	private static String getCanonicalPath(File file)
	{
    	String value;
    	try
    	{
			value = file.getCanonicalPath();
		}
    	catch (IOException e)
    	{
			e.printStackTrace();
			value = null;
		}
    	return value;
	}

	private StreamDataObject createStream(File file, ExecuteContext context) throws StreamException
	{
        StreamFactory factory = getOutputConnector().getStreamFactory();
        StreamDataObject itm = null;

        // Types 256 and 32 are built straight from the File, with type 32 going through the CSV
        // factory with the configured encoding, or null for auto-detection. Any other type falls
        // through to reading all bytes.
        int factoryType = factory.getType();
        if (factoryType == 256)
        {
        	itm = factory.create(file);
        }
        else if (factoryType == 32)
        {
            String enc = _fileEncoding.getEncoding();
			if (_fileEncoding.isAutoDetect())
			{
				enc = null;
			}
            itm = ((StreamFactoryCSV)factory).create(file, enc);
        }
        if (itm == null)
        {
			// The whole file is read into memory; a read error becomes StreamException 2064.
			byte[] bytes = null;
			try
			{
				bytes = FileUtil.readFile(file);
			}
			catch (IOException e)
			{
	            throw new StreamException(2064, e);
	        }
	        // Types 1, 64 and 128 take raw bytes, types 2 and 4 take bytes plus encoding, and any
	        // other type ends in IllegalStateException.
	        switch (factory.getType())
	        {
	        case 1:
	        case 64:
	        case 128:
	            itm = factory.create(bytes);
	            break;

	        case 2:
	        case 4:
				//ファイルをすべて読み込み、後続コンポーネントへファイルシステム依存ではないストリームを受け渡す
	        	String enc = _fileEncoding.getEncoding();
	            if (_fileEncoding.isAutoDetect())
	            {
	            	enc = null;
	            }
	           	itm = ((StreamFactoryText)factory).create(bytes, enc);
	           	break;

	        default:
	            throw new IllegalStateException();
	        }
        }

        String path = getCanonicalPath(file);
        itm.putStreamProperty("FileName", new Value(file.getName()));
        itm.putStreamProperty("FilePath", new Value(path));
        itm.putStreamProperty(PROPERTY_FILEDATE, new Value(new Date(file.lastModified())));
        itm.putStreamProperty(PROPERTY_FILESIZE, new Value(file.length()));

		context.debugInfo(getMessage(READ_FILE, path));

		// The contains check keeps a file listed only once even if it is read twice in one
		// transaction.
		if( _fileDelete.booleanValue() && !_deleteList.contains(file) )
			_deleteList.add(file);

		return itm;
	}

	public void setExceptionParam(FlowException ex)
	{
		ex.addParam(_filePath.getName(), _filePath.getValue());
	}

	public static List getFileList(File path) throws ComponentException
	{
		ArrayList alist = new ArrayList();
		String fullPath = path.toString();
		try
		{
			//正規化できない場合は元のパスをそのまま使う
			fullPath = path.getCanonicalPath();
		}
		catch (IOException ex)
		{
		}
		// Converts the foreign separator to the platform one; on Windows, C:/in/a.txt becomes
		// C:\in\a.txt.
		fullPath = fullPath.replace(File.separatorChar == '\\' ? '/' : '\\', File.separatorChar);

		int idx;
		if ( (idx = getWildcardIndex(fullPath)) >= 0 )
		{
			idx = fullPath.lastIndexOf(File.separatorChar, idx);
			// A wildcard with no separator before it yields an empty list.
			if ( idx == -1 )
				return alist;
			File basedir = new File(fullPath.substring(0, idx+1));
			String pattern = fullPath.substring(idx+1);
			DirectoryScanner scanner = new DirectoryScanner();
			scanner.setBasedir(basedir);
			// Matching ignores case on platforms whose separator is not '/'.
			scanner.setCaseSensitive(File.separatorChar == '/');
			scanner.setIncludes(new String[]{pattern});
			try
			{
				scanner.scan();
			}
			catch( Exception e )
			{
				// Scanner failures of any kind are wrapped in ComponentException.
				throw new ComponentException(e);
			}
			String[] files = scanner.getIncludedFiles();
			for ( int i = 0; i < files.length; i++ )
			{
				File file = new File(basedir, files[i]);
				alist.add(file);
			}
		 }
		 else
		 {
			if ( path.exists() && path.isFile() )
			{
				alist.add(path);
			}
		 }
	    return alist;
	}

    public static List getFileList(File basedir, String filename) throws ComponentException
	{
	    return getFileList(new File(basedir, filename));
	}

	private static boolean isUseWildcard(String text)
	{
		return getWildcardIndex(text) != -1;
	}

	/**
	 * Returns the index of the first `*` or `?`, or -1 if there is none; for /in/a?b*.txt it is 5.
	 */
	private static int getWildcardIndex(String text)
	{
		int len = text.length();
		for ( int i = 0; i < len; i++ )
		{
			char c = text.charAt(i);
			if ( c == '*' || c == '?' )
				return i;
		}
		return -1;
	}
}

/*
 * Writes each stream from the single input link to the file named by FilePath and passes the input
 * on. In New mode each write opens the file afresh, truncating it, and closes it again. In Append
 * mode doInit opens one stream that stays open across executions until commit, rollback or term
 * closes it through doTerm. execute re-runs doInit when the path differs from the one last saved
 * or when the append stream is closed. With FileDelete set, each target file is recorded so that
 * rollback can delete it, while commit only forgets the list.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.usutils.file.FileUtils;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//
// ファイルへストリームを書き込むコンポーネント
//
public class FileSystemPutComponent extends SimpleComponent implements Transaction
{
	public static final String COMPONENT_NAME = "FileSystem(Put)";
	public String getComponentName() { return COMPONENT_NAME; }

	/** 例外のステータスコード:ファイルが存在する場合 */
	private static final int STATE_ALREADY_EXIST = 1;

	/**
	 * 例外のメッセージコード：ディレクトリが無い場合
	 */
	private static final String NOT_DIRECTORY = "1";

	/**
	 * 例外のメッセージコード：ファイルの生成に失敗した場合
	 */
	private static final String FAIL_DECIDE_FILE = "2";

	/**
	 * ファイル書込み時の書込メッセージコード
	 */
	private static final String WRITE_FILE = "3";

	/**
	 * 例外のメッセージコード：ファイルが存在する場合
	 */
	private static final String ALREADY_EXIST = "4";

	private static final String MODE_NEW = "New";
	private static final String MODE_APPEND = "Append";

	/**
	 * Open only in Append mode between doInit and doTerm; writeStream uses its presence to choose
	 * appending and to skip closing.
	 */
	private FileOutputStream _osForAppend = null;

	/** 書込み先のファイル */
	private File _file = null;

	/** doInit()で、プロパティから取得したファイルパスを保存する */
	private String   _saveFilePath   = null;

    /** トランザクションロールバック時に削除をするファイル一覧 */
    private List<File> _delList = null;

	private StringProperty _filePath = new StringProperty("FilePath", true, true);

	private PathResolverProperty _homeMode
		= new PathResolverProperty("HomeDirectory", "Relative");

	/**
	 * Defaults to New; only the exact value Append selects appending.
	 */
	private EnumProperty _appendMode = new EnumProperty("AppendMode", true, false, MODE_NEW);

	private ExceptionProperty _alreadyExist
		= new ExceptionProperty("AlreadyExistException"
		, STATE_ALREADY_EXIST);

	private BooleanProperty _allowOverwrite = new BooleanProperty("AllowOverwrite", true, true, true);

	private BooleanProperty _allowAbsolute= new BooleanProperty("AllowAbsolute", false, false, true);
	private BooleanProperty _allowUpDir= new BooleanProperty("AllowUpDir", false, false, true);
	/**
	 * When true, files written since the last commit are deleted on rollback.
	 */
	private BooleanProperty _fileDelete= new BooleanProperty("FileDelete", false, false, false);

	public FileSystemPutComponent()
	{
	    //自由なストリーム形式を受け取り、後続コンポーネントへ伝達する
	    getInputConnector().setAcceptType(511);
	    getInputConnector().setAcceptLinkCount(1);
	    getOutputConnector().setAcceptType(511);

    	_appendMode.addEnumeration(MODE_NEW);
    	_appendMode.addEnumeration(MODE_APPEND);

	    registProperty(_alreadyExist);
	    registProperty(_filePath);
	    registProperty(_appendMode);
	    registProperty(_homeMode);
	    registProperty(_allowOverwrite);
     	registProperty(_allowAbsolute);
	    registProperty(_allowUpDir);
	    registProperty(_fileDelete);
	}

	@Override
	public void init(ExecuteContext context) throws FlowException
	{
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());

		try
		{
			// term also clears the saved path and _delList, so the next execute repeats doInit.
			doInit(context);
		}
		catch (FlowException e)
		{
			//コンポーネント開始時に例外が発生した場合、
			//ファイルを閉じなければならない
			term(context);
			throw e;
		}
	}

	/** ファイルストリームを取得して返す */
	private FileOutputStream openStream(File file, boolean append) throws IOException
	{
		File parent = file.getParentFile();

		// Parent directories are created first, so a path inside missing folders can still be
		// opened.
		FileUtils.createDirectory(parent);

		if (append)
		{
			return new FileOutputStream(_file.getCanonicalPath(), true);
		}
		return new FileOutputStream(_file);
	}

	private void doInit(ExecuteContext context) throws FlowException
	{
		// A null path is rejected with FAIL_DECIDE_FILE before any file is touched.
		if( _filePath.isNull() )
			throw new ComponentException(getMessage(FAIL_DECIDE_FILE));
		// Saved so that execute can detect a changed path and reinitialize.
		_saveFilePath = _filePath.strValue();

		_file = _homeMode.getFile(context, _saveFilePath);

		boolean append = _appendMode.strValue().equals(MODE_APPEND);
		if (append)
		{
			try
			{
				// A stream left open for an earlier path is closed before the new one replaces it.
				if ( _osForAppend != null )
					_osForAppend.close();
                _osForAppend = openStream(_file, true);
			}
			catch( IOException e )
			{
				throw new ComponentException(e);
			}
		}

		if( _fileDelete.booleanValue() )
		{
			if( _delList == null )
				_delList = new ArrayList<File>();
			// The same file is listed once even when doInit runs repeatedly for it.
			if( !_delList.contains(_file) )
				_delList.add(_file);
		}
	}

	private void doTerm(ExecuteContext context)
	{
		// Clearing the saved path makes the next execute call doInit again.
		_file = null;
		_saveFilePath = null;

		if ( _osForAppend != null )
		{
			try
			{
				_osForAppend.close();
			}
			catch ( IOException e )
			{
			}
			finally
			{
				_osForAppend = null;
			}
		}
	}

	public void commit(ExecuteContext context) throws FlowException
	{
		doTerm(context);
		// On commit the written files are kept and the list is only emptied.
		if( _delList != null )
			_delList.clear();
	}

	public void rollback(ExecuteContext context) throws FlowException
	{
		doTerm(context);
		// The list is not cleared here, so files stay listed until commit or term.
		if( _delList != null )
		{
			//ロールバック時には書き込んだファイルを削除する
			for( File f: _delList )
				f.delete();
		}
	}

	public void term(ExecuteContext context)
	{
		doTerm(context);
		_delList = null;
	}

	//--------------------------------------------------------------------------------

	public boolean execute(ExecuteContext context) throws FlowException
	{
		// Registered on every execute, in both modes, because commit and rollback also close the
		// append stream.
		context.addTransaction(this);

		//実行時にファイルパスが変更された場合、ストリームを新規作成
		boolean bInit = false;
		// _saveFilePath starts as null, so the first execute always reaches doInit.
		if( !_filePath.strValue().equals(_saveFilePath) )
		{
			bInit = true;
		}
		// After commit or rollback closes the append stream, it is reopened here.
		if (_appendMode.strValue().equals(MODE_APPEND) && _osForAppend == null)
		{
			bInit = true;
		}

		if (bInit)
		{
			doInit(context);
		}
		// In New mode each stream reopens the file without appending, so the file ends up holding
		// only the last stream's bytes.
		StreamDataObject[] datas = getInputConnector().getStreamArray();
		for (int i = 0; i < datas.length; i++)
		{
			writeStream(datas[i], context);
		}
		passStream();

    	return true;
	}

	private void writeStream(StreamDataObject stream, ExecuteContext context) throws FlowException
	{
		FileOutputStream os = null;

		try
		{
			if (_osForAppend != null)
			{
				os = _osForAppend;
			}
			else
			{
				// 上書きが許可されておらず、既にファイルが存在する場合は例外
				if(_file.exists() == true)
				{
	    			// The overwrite check applies only in New mode; appending to an existing file
	    			// is always allowed.
	    			if (_allowOverwrite.booleanValue() == false)
    				{
				        throw new ComponentExceptionByMessageCode(this, ALREADY_EXIST, _file, STATE_ALREADY_EXIST);
    				}
				}

				// 出力ストリームファイルの上位フォルダが無い場合は、ファイル生成に失敗する前に、フォルダを生成する
				os = openStream(_file, false);
			}

			try
			{
				byte[] bytes = stream.byteValue();
				int off = 0;
				int len = bytes.length;
				// 既存ファイルへUTF-16で追記する場合は、先頭のBOMを書き込まない
				if (_osForAppend != null
						&& _file.exists() && _file.length() > 0
						&& len > 2
						&& stream instanceof StreamDataText
						&& "utf-16".equalsIgnoreCase(((StreamDataText)stream).getEncoding())
						&& (((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe)
						   || ((bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)))
				{
					// Skipping the two-byte mark keeps appended UTF-16 text from repeating it in
					// the middle of the file.
					off = 2;
					len -= 2;
				}
				// Writes bytes off through maxoff inclusive in TRANSFER_SIZE blocks. For 10 bytes
				// with a block size of 4, the writes cover 0-3 and 4-7, then the tail 8-9.
				int maxoff = off + len - 1;
				for ( ; off + FileUtil.TRANSFER_SIZE - 1 <= maxoff; off += FileUtil.TRANSFER_SIZE)
					os.write(bytes, off, FileUtil.TRANSFER_SIZE);
				if (off <= maxoff)
					os.write(bytes, off, maxoff - off + 1);
				os.flush();
			}
			finally
			{
				//AppendModeの時だけ、ストリームをCloseしない
				if ( _osForAppend == null )
				{
					os.close();
				}
			}

			// The canonical path is logged and stored as the stream's file name for later
			// components.
			String filename = _file.getCanonicalPath();
		   	if ( context.isDebugInfoEnabled() )
		   		context.debugInfo(getMessage(WRITE_FILE, filename));
			stream.setFileName(filename);
		}
		catch( IOException ex )
		{
			// I/O failures from opening, writing or closing become ComponentException.
			throw new ComponentException(ex);
		}
    }

	/**
	 *  コンポーネントの設定情報を例外情報としてセットする
	 */
    public void setExceptionParam(FlowException ex)
	{
		ex.addParam(_filePath.getName(), _filePath.getValue());
	}
}

/*
 * Base class for flow components that act on files named by the From property. execute rejects an
 * empty From value, resolves it to a File through the home-directory resolver, expands it into a
 * file list, and passes that list to the subclass's processFileList before passing the stream on.
 * init copies the AllowAbsolute and AllowUpDir flags into the resolver, so it has to run before
 * execute for those flags to take effect. The static getFile helper is also called by
 * MkDirComponent, so both share the same path resolution and error code.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** ファイル操作用のコンポーネント群のベースとなる抽象クラス */

public abstract class FileOperationComponent extends SimpleComponent {

	//----------------------------------------| # Constants|

	/** ファイルパスが不正です: {0} */
	protected static final String INVALID_FILE_PATH = "1";

	/** ファイルが見つかりません: {0} */
	protected static final String FILE_NOT_FOUND = "2";

	/** ファイルの取得に失敗しました */
	protected static final String CANNOT_GET_FILE = "9";

	/** その他の入出力エラーが発生しました */
	protected static final String OTHER_IO_EXCEPTION = "10";

	/** ファイルが見つからない時の例外のインデックス */
	protected static final int STATE_FILE_NOT_FOUND = 1;

	//----------------------------------------| # Fields|

	/** ホームディレクトリ */
	protected PathResolverProperty	_homeMode;

	/** ソース */
	private StringProperty		_source;

	/** ファイルが見つからなかった時の例外処理情報 */
	private ExceptionProperty	_fileNotFound;

	/** 絶対パス解決を許可する */
	private BooleanProperty		_allowAbsolute;

	/** 上位ディレクトリの参照を許可する */
	private BooleanProperty		_allowUpDir;

	//----------------------------------------| # Constructor|

	public FileOperationComponent() {
		super();
		_homeMode = new PathResolverProperty("HomeDirectory", "Relative");

		_source         = new StringProperty("From", true, true);
		// Uses the same index, STATE_FILE_NOT_FOUND, that execute passes whenever it throws
		// FILE_NOT_FOUND.
		_fileNotFound   = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);
		_allowAbsolute  = new BooleanProperty("AllowAbsolute",  false, false, true);
		_allowUpDir     = new BooleanProperty("AllowUpDir",     false, false, true);

		// The input takes a single link, and the input and output share one accepted-type mask.
		getInputConnector().setAcceptLinkCount(1);

		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		registerProperty(_source);
		registerProperty(_homeMode);
		registerProperty(_fileNotFound);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);
	}

	//----------------------------------------| # Public|

	@Override
	public void init(ExecuteContext context) throws FlowException {
		// The resolver only sees the current AllowAbsolute and AllowUpDir values from this point
		// on.
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// An empty From value is reported as not found rather than as an invalid path, with the
		// same state index used for an empty match list below.
		if( StringUtil.isEmpty(_source.strValue()) ) {
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
		}
		File source         = getFile(this, context, _homeMode, _source.strValue());
		// Wildcard detection looks at the raw From text, not the resolved path, and the flag is
		// only handed on to the subclass.
		boolean bUseWildcard    = FileUtil.hasWildcards(_source.strValue());

		List<File> result       = getFileList(source);

		// A null or empty list is treated as not found, so processFileList is only called with at
		// least one file.
		if( result == null || result.isEmpty() ) {
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
		}

		try {
			processFileList(result, context, bUseWildcard);
		} catch (IOException e) {
			ComponentException ce = new ComponentExceptionByMessageCode(this, OTHER_IO_EXCEPTION);
			ce.setOriginalException(e);
			throw ce;
		}
		// The stream is passed on only after the whole list has been processed without an
		// exception.
		passStream();
		return true;
	}

	//----------------------------------------| # Protected|

	protected List<File> getFileList(File source) throws FlowException {
		try {
			return FileUtil.getFileList(source);
		} catch (IllegalStateException e) {
			throw new ComponentExceptionByMessageCode(this, INVALID_FILE_PATH, source);
		}
	}

	/**
		取得したファイルリストに対して処理を実行します。<br>
		@throws FlowException これ以降の処理を中断させる場合投げてください。
		@throws IOException 入出力エラーが発生した場合
	*/
	protected abstract void processFileList(List<File> files, ExecuteContext context, boolean useWildcard)
		throws FlowException, IOException;

	/**
	 * Static so that components outside this hierarchy can resolve paths the same way; any
	 * exception from the resolver, checked or unchecked, is wrapped with error code
	 * CANNOT_GET_FILE.
	 */
	public static File getFile(Component c, ExecuteContext context, PathResolverProperty homeMode, String path)
		throws ComponentException {
		try {
			return homeMode.getFile(context, path);
		} catch (Exception e) {
			ComponentException ce = new ComponentException(e);
			ce.setErrorCode(FileOperationComponent.CANNOT_GET_FILE);
			throw ce;
		}
	}

	/**
	 * Looks only at the last character: "a/" and "a\\" give true and "" gives false; a null
	 * argument throws NullPointerException.
	 */
	protected static boolean isEndWithPathSeparator(String str) {
		if( str.length() == 0 ) return false;
		char c = str.charAt(str.length()-1);
		return ( c == '\\' || c == '/' );
	}

}

package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * FileListコンポーネントは、絞込マスクおよびディレクトリから<br>
 * 入力ファイル名を取得し、入力ファイル名のデータをStreamDataObjectに格納します。<br>
 * 
 * <br>===Property===
 * <table border = "1">
 * <tr><th>Name</th><th>Type</th><th>Product</th><th>Deploy</th><th>Condition</th><th>Default</th><th>Replacement</th><th>Description</th></tr>
 * <tr><td>HomeDirectory</td><td>Enum(AbsolutePath, Working, Template, WorkFlow, Relative)</td><td>✓</td><td>✓</td><td>✓</td><td>Relative</td><td></td><td>Specify the base folder when Input folder property is relative path.<br>AbsolutePath: Not intended for partial Absolute property specified in the Input folder. Uses fully.<br>Working: When you part-time absolute property specified in the Input folder, Working reference directory plus the value of the property.<br>Template: When you part-time absolute property specified in the Input folder, the template of the terminal virtue plus the value of the property.<br>WorkFlow: When you part-time absolute property specified in the Input folder, the directory where the flow in its value plus file exists.<br>Relative: Specifies a relative path is input folder property, it becomes the folder property in the command to isolate.</td></tr>
 * <tr><td>FileMask</td><td>String</td><td>✓</td><td>✓</td><td>✓</td><td></td><td>✓</td><td>Extraction of the input file type is specified. Regular expressions cannot be specified, specify the 2-character string * and ?.<br>?: Any string of any 1-character String *: 0 more def chat</td></tr>
 * <tr><td>Directory</td><td>String</td><td>✓</td><td>✓</td><td>✓</td><td></td><td>✓</td><td>The directory name of the end-request can be specified, part-time absolute can be specified in the base folder Home directory.</td></tr>
 * <tr><td>FileEncoding</td><td>String</td><td></td><td></td><td></td><td></td><td></td><td></td></tr>
 * <tr><td>Logging</td><td>[USE,NOT]</td><td></td><td></td><td></td><td></td><td></td><td></td></tr>
 * <tr><td>FileNotFoundException</td><td>exception</td><td>✓</td><td>✓</td><td>✓</td><td></td><td>✓</td><td>Specify the exception must occur to continue the flow when the input file is not found (when the folder is empty as well).</td></tr>
 * <tr><td>RecursiveSearch</td><td>boolean(1/0)</td><td>✓</td><td>✓</td><td>✓</td><td>0</td><td>✓</td><td>Specifies whether recursively to read from subfolders.</td></tr>
 * <tr><td>AllowAbsolute</td><td>boolean(1/0)</td><td></td><td>✓</td><td>✓</td><td>1</td><td></td><td>If the path is specified as the absolute path, then whether or not to allow the attribute</td></tr>
 * <tr><td>AllowUpDir</td><td>boolean(1/0)</td><td></td><td>✓</td><td>✓</td><td>1</td><td></td><td>If a relative path is specified, whether than whether to allow the reference to the upper directory is indicated depending on the attribute</td></tr>
 * </table>
 * 
 * <br>===Exception===
 * <table border = "1">
 * <tr><th>Message Code</th><th>Description</th></tr>
 * <tr><td>1</td><td>format (<$1>) directory or file being specified is refused.</td></tr>
 * <tr><td>3</td><td>Directory (<$1>) Mask (<$2>) cannot be applied out of range.</td></tr>
 * </table>
 * 
 */
public class FileListComponent extends FileListComponentBase {

	/**
	 * コンポーネント名です。
	 */
	public static final String COMPONENT_NAME="FileList";
	
	/**
	 * ファイル検索マスクが不正です。（パラメータ：ディレクトリ，ファイル検索マスク）
	 */
	private static final String INVALID_FILEMASK = "3";
	
	/**
	 * コンポーネント名を取得します。
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	private PathResolverProperty _homeMode;
	private BooleanProperty _allowAbsolute;
	private BooleanProperty _allowUpDir;
	
	/**
	 * コンポーネントを構築します。
	 */
	public FileListComponent() {
		_homeMode = new PathResolverProperty("HomeDirectory","Relative");
		_allowAbsolute = new BooleanProperty("AllowAbsolute",false,false,true);
		_allowUpDir = new BooleanProperty("AllowUpDir",false,false,true);
		registProperty(_homeMode);
		registProperty(_allowAbsolute);
		registProperty(_allowUpDir);
	}
	
	/**
	 * フロー開始処理です。
	 * 
	 * @param context 実行コンテキスト
	 * @throws FlowException フロー実行失敗
	 */
	@Override
	public void init(ExecuteContext context) throws FlowException {
		// Base setup runs first, and the resolver limits are set before getFileList resolves
		// Directory.
		super.init(context);
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());
	}
	
	/**
	 * 指定ディレクトリのファイル群を取得します。
	 * @param context 実行コンテキスト
	 * @return ファイル名の集合
	 * @throws FlowException フロー実行失敗
	 */
	@Override
	protected ArrayList getFileList(ExecuteContext context) throws FlowException{
		//ファイルを検索
		File dir = _homeMode.getFile(context, _directory.strValue());
		// A Directory that does not resolve to an existing directory fails with message code 1 and
		// state 1.
		if (!dir.isDirectory())
			throw new ComponentExceptionByMessageCode(this, "1", dir, 1);
		// An empty FileMask matches every entry directly under the directory.
		String pattern = "*";
		if (_fileMask.strValue().length()>0)
			pattern = _fileMask.strValue();
		ArrayList list = new ArrayList();
	    if (SelectorUtils.hasWildcards(pattern)) {
			//ワイルドカードを含む場合・・・DirectoryScannerを使用
			DirectoryScanner ds = new DirectoryScanner();
			ds.setBasedir(dir);
			// Matching is case-sensitive only where the separator is '/', so on Windows masks
			// match regardless of case.
			ds.setCaseSensitive(File.separatorChar == '/');//大文字小文字を区別するか否か
			ds.setIncludes(new String[]{pattern});
			// A scan failure after the isDirectory check is reported as the same directory error.
			try{
				ds.scan(); 
			}catch(IllegalStateException ie){
				//スキャンに失敗した場合はディレクトリ不正として扱う
				throw new ComponentExceptionByMessageCode(this, "1", dir, 1);
			}
			// Matching files come first, then matching directories. An entry whose canonical path
			// cannot be read is reported through context.error and left out, while the rest are
			// kept.
			String[] files  = ds.getIncludedFiles();
			for(int i=0;i<files.length;i++){
				File f = new File(dir, files[i]);
				try {
					list.add(new FileInfo(f.getName(),f.getCanonicalPath(),f.length(),f.lastModified(),f.isDirectory()));
				} catch (IOException e) {
					context.error(e);
				}
			}
			files  = ds.getIncludedDirectories();
			for(int i=0;i<files.length;i++){
				File f = new File(dir, files[i]);
				try {
					list.add(new FileInfo(f.getName(),f.getCanonicalPath(),f.length(),f.lastModified(),f.isDirectory()));
				} catch (IOException e) {
					context.error(e);
				}
			}
	    }else{
			//ワイルドカードを含まない場合は直接処理
			File f = new File(dir,pattern);
			try {
				String base = dir.getCanonicalPath();
				String path = f.getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				if (!path.equals(base) && !path.startsWith(prefix))
					throw new ComponentExceptionByMessageCode(this, INVALID_FILEMASK, dir, pattern, 1);
			} catch (IOException e) {
				context.error(e);
				return list;
			}
			if(f.exists()){
				try {
					list.add(new FileInfo(f.getName(),f.getCanonicalPath(),f.length(),f.lastModified(),f.isDirectory()));
				} catch (IOException e) {
					context.error(e);
				}
			}
	    }
		return list;
	}
}

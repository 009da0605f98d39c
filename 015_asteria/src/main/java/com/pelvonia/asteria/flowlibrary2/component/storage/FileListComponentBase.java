/*
 * Turns a raw list of file candidates, supplied by a subclass through getFileList, into sorted
 * record rows and emits them as output streams. execute drops candidates outside the Before/After
 * window or of the wrong FileType, and converts each survivor into a five-value row. It then sorts
 * the rows by the Sort property and sets FileCount. Normally all rows go into one record stream.
 * With LoopProcess on and more than one row, the rows are queued in _fileList, and execute and
 * then executeLoop each emit one row per stream until the queue is empty. An empty selection
 * raises the file-not-found exception.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.DateProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * @category ファイルの一覧を読み込みます.
 */
public abstract class FileListComponentBase extends SimpleComponent {

	private static final String FILETYPE_ALL = "All";
	private static final String FILETYPE_FILE = "File";
	private static final String FILETYPE_DIRECTORY = "Directory";

	private static final String SORT_FILEPATH = "FilePath";
	private static final String SORT_FILEDATE = "FileDate";
	private static final String SORT_FILESIZE = "FileSize";
	private static final String SORT_FILEPATH_D = "FilePath(Desc)";
	private static final String SORT_FILEDATE_D = "FileDate(Desc)";
	private static final String SORT_FILESIZE_D = "FileSize(Desc)";
	
	/**
	 * State codes tied to the exception properties below; STATE_FILE_NOT_FOUND is also passed when
	 * filtering leaves no rows.
	 */
	protected static final int STATE_DIR_NOT_FOUND = 1;
	protected static final int STATE_FILE_NOT_FOUND = 2;
	
	/**
	 * Message codes for ComponentExceptionByMessageCode; FILE_NOT_FOUND is the one execute raises
	 * on an empty selection.
	 */
	protected static final String DIRECTORY_NOT_FOUND = "1";
	protected static final String FILE_NOT_FOUND = "2";

	/**
	 * @category [mustsetting]ワイルドカードを含むファイル名
	 * @example *.txt
	 */
	protected StringProperty _fileMask = new StringProperty("FileMask", false, true);

	/**
	 * @category [mustsetting]対象とするディレクトリ
	 * @example C:\Data
	 */
	protected StringProperty _directory = new StringProperty("Directory", false, true);

	/**
	 * @category [selection]対象とするファイルの種別<br>
	 * Fileの場合はディレクトリを除くファイル、Directoryの場合はディレクトリ、Allはそのどちらも対象とします.
	 * 
	 * @default All
	 * @values All,File,Directory
	 */
	private EnumProperty _fileType = new EnumProperty("FileType", true, true, FILETYPE_ALL);

	/**
	 * @category [option]最終更新日が指定した日付以前のファイルを対象とします. 省略時は条件の適用がなされません.
	 */
	private DateProperty _before = new DateProperty("Before", false, true);

	/**
	 * @category [option]最終更新日が指定した日付以降のファイルを対象とします. 省略時は条件の適用がなされません.
	 */
	private DateProperty _after = new DateProperty("After", false, true);

	/**
	 * @category [selection]trueを指定したとき、出力データはファイルごとに個別のストリームとして
	 * 出力されます. ファイル数分の反復は部品のループ機能を用いて実現されます.
	 * 
	 * @default false
	 */
	private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);

	/**
	 * @category [output]対象とするファイル数そのものを出力します.
	 */
	private IntegerProperty _fileCount = new IntegerProperty("FileCount", false, true);

	/**
	 * @category [selection]ファイルの並び順を指定します.
	 * 
	 * @default FilePath
	 * @values FilePath(昇順),FileDate(昇順),FileSize(昇順),FilePath(Desc)(降順),FileDate(Desc)(降順),FileSize(Desc)(降順)
	 */
	private EnumProperty _sort = new EnumProperty("Sort", true, true, SORT_FILEPATH);

	/**
	 * Each exception property carries the same state code that the matching thrown exception uses.
	 */
	private ExceptionProperty _dirNotFound = new ExceptionProperty("DirectoryNotFoundException", STATE_DIR_NOT_FOUND);
	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);

	/**
	 * @category ループ処理時のファイル(パス)の記録リスト
	 */
	private LinkedList<Value[]> _fileList = null;

	public FileListComponentBase() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(16);
		// The enumeration order fixes getIndex: All is 0, File is 1 and Directory is 2, which must
		// stay in line with INDEX_FILE and INDEX_DIRECTORY at the end of the class.
		_fileType.addEnumeration(FILETYPE_ALL);
		_fileType.addEnumeration(FILETYPE_FILE);
		_fileType.addEnumeration(FILETYPE_DIRECTORY);

		// These values must equal the SORT_ constants exactly, because getComparator matches
		// strValue by string equality.
		_sort.addEnumeration(SORT_FILEPATH);
		_sort.addEnumeration(SORT_FILEDATE);
		_sort.addEnumeration(SORT_FILESIZE);
		_sort.addEnumeration(SORT_FILEPATH_D);
		_sort.addEnumeration(SORT_FILEDATE_D);
		_sort.addEnumeration(SORT_FILESIZE_D);

		registerProperty(_fileNotFound);
		registerProperty(_dirNotFound);
		registerProperty(_fileMask);
		registerProperty(_directory);
		registerProperty(_before);
		registerProperty(_after);
		registerProperty(_fileType);
		registerProperty(_loop);
		registerProperty(_fileCount);
		registerProperty(_sort);
	}
	
	public void term(ExecuteContext context) {
		// Dropping the queue keeps rows left over from an interrupted loop out of the next run.
		_fileList = null;
	}	

	public boolean loopPossibility() {
		// This only reports the setting; execute actually loops only when more than one row
		// survives filtering.
		return _loop.booleanValue();
	}

	protected static class FileInfo {

		/**
		 * lastModified is in epoch milliseconds, because execute wraps it directly in a Date and
		 * compares it with Date.getTime values.
		 */
		public String name; // ファイル名
		public String canonicalPath; // 正規化パス
		public long length; // ファイルサイズ
		public long lastModified; // 最終更新日
		public boolean isDirectory; // ディレクトリ？

		public FileInfo(String name, String canonicalPath, long length, long lastModified, boolean directory) {
			this.name = name;
			this.canonicalPath = canonicalPath;
			this.length = length;
			this.lastModified = lastModified;
			this.isDirectory = directory;
		}

	}

	/**
	 * Must return a non-null list, since execute calls size on it at once; order does not matter
	 * because the rows are sorted later.
	 */
	protected abstract ArrayList<FileInfo> getFileList(ExecuteContext context) throws FlowException;

	public boolean execute(ExecuteContext context) throws FlowException {

		ArrayList<FileInfo> files = getFileList(context);
		context.debug(files.size() + " candidate files");
		ArrayList<Value[]> list = new ArrayList<Value[]>(); // 名前, パス, 日付, サイズ, 種別
		// Zero means "no bound", so a Before or After set to exactly the epoch is treated as
		// unset.
		long before = 0L;
		if (!_before.isNull())
			before = _before.dateValue().getTime();
		long after = 0L;
		if (!_after.isNull())
			after = _after.dateValue().getTime();
		// With All (index 0), neither type check below matches, so files and directories both
		// pass.
		int type = _fileType.getIndex();

		// Both date bounds are inclusive because the checks are strict; with After and Before both
		// set to 10:00, only files modified at exactly 10:00 pass.
		for (Iterator<FileInfo> iter = files.iterator(); iter.hasNext();) {
			FileInfo thisFile = iter.next();
			// 日付のチェック.
			if (before != 0L && thisFile.lastModified > before)
				continue;
			if (after != 0L && thisFile.lastModified < after)
				continue;

			// ファイル種別のチェック.
			if (type == INDEX_FILE && thisFile.isDirectory)
				continue;
			if (type == INDEX_DIRECTORY && (!thisFile.isDirectory))
				continue;

			// 配列の中に値をセットする.
			Value[] vs = new Value[5];
			// Row layout is 0 name, 1 canonical path, 2 date, 3 size and 4 kind; the comparators
			// read indexes 1, 2 and 3, so the order must not change.
			vs[0] = new Value(thisFile.name);
			vs[1] = new Value(thisFile.canonicalPath);
			vs[2] = new Value(new Date(thisFile.lastModified));
			vs[3] = new Value(thisFile.length);
			vs[4] = new Value(thisFile.isDirectory ? "directory" : "file");
			list.add(vs);
		}

		// ファイル数チェック.
		if (list.size() == 0)
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _directory.strValue(), STATE_FILE_NOT_FOUND);
		// Sorting follows the empty check; Collections.sort is stable, so rows with equal keys
		// keep the subclass's order.
		Collections.sort(list, getComparator());

		context.debug("Selected " + list.size() + " files from candidates");
		// ファイルの個数をセット.
		_fileCount.setValue(list.size());
		// A single row takes the else branch even in loop mode, returning true with no executeLoop
		// calls; the loop branch emits the first row and returns false.
		if (_loop.booleanValue() && list.size() > 1) {
			_fileList = new LinkedList<Value[]>(list);
			StreamDataObject os = getNextStream(); // 最初の一つを作成.
			setOutputStream(os);
			return false;
		}
		else {
			StreamFactoryRecord factory = (StreamFactoryRecord) getOutputConnector().getStreamFactory();
			StreamDataObject os = factory.create(list);
			setOutputStream(os);
			return true;
		}
	}

	/**
	 * Emits the next queued row, then returns 1 while rows remain and 0 after the last one. With 3
	 * rows, execute emits row 1, and executeLoop emits row 2 (returns 1) and then row 3 (returns
	 * 0).
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		StreamDataObject os = getNextStream();
		setOutputStream(os);
		return _fileList.size() == 0 ? 0 : 1;
	}

	/**
	 * 次のストリームを一つ作成.
	 */
	private StreamDataObject getNextStream() throws FlowException {
		// 残りの一つ(次)を取り出し, 対応する処理を行う.
		Value[] values = _fileList.removeFirst();
		// The row is wrapped in a one-element list so that the same record factory yields a
		// one-record stream.
		ArrayList<Value[]> list = new ArrayList<Value[]>();
		list.add(values);
		StreamFactoryRecord factory = (StreamFactoryRecord) getOutputConnector().getStreamFactory();
		return factory.create(list);
	}

	/**
	 * The descending options reuse the ascending comparators with the result negated; any other
	 * value raises PropertyException.
	 */
	private Comparator<Value[]> getComparator() throws FlowException {
		String s = _sort.strValue();
		if (s.equals(SORT_FILEPATH))
			return new FilePathComparator(true);
		if (s.equals(SORT_FILEPATH_D))
			return new FilePathComparator(false);
		if (s.equals(SORT_FILEDATE))
			return new FileDateComparator(true);
		if (s.equals(SORT_FILEDATE_D))
			return new FileDateComparator(false);
		if (s.equals(SORT_FILESIZE))
			return new FileSizeComparator(true);
		if (s.equals(SORT_FILESIZE_D))
			return new FileSizeComparator(false);
		throw new PropertyException(s);
	}

	private static abstract class ComparatorBase implements Comparator<Value[]> {

		private boolean _bAsc;

		protected ComparatorBase(boolean bAsc) {
			_bAsc = bAsc;
		}

		public int compare(Value[] vs1, Value[] vs2) {
			int ret = doCompare(vs1, vs2);
			// The sign flip turns every ascending result into its descending counterpart.
			return _bAsc ? ret : 0 - ret;
		}

		public abstract int doCompare(Value[] vs1, Value[] vs2);

	}

	private static class FilePathComparator extends ComparatorBase {

		public FilePathComparator(boolean bAsc) {
			super(bAsc);
		}

		public int doCompare(Value[] vs1, Value[] vs2) {
			// String.compareTo orders by char code, so it is case-sensitive: "B.txt" sorts before
			// "a.txt".
			String s1 = vs1[1].strValue();
			String s2 = vs2[1].strValue();
			return s1.compareTo(s2);
		}
	}

	private static class FileDateComparator extends ComparatorBase {

		public FileDateComparator(boolean bAsc) {
			super(bAsc);
		}

		public int doCompare(Value[] vs1, Value[] vs2) {
			Date d1 = vs1[2].dateValue();
			Date d2 = vs2[2].dateValue();
			return d1.compareTo(d2);
		}
	}

	private static class FileSizeComparator extends ComparatorBase {

		public FileSizeComparator(boolean bAsc) {
			super(bAsc);
		}

		public int doCompare(Value[] vs1, Value[] vs2) {
			long i1 = vs1[3].longValue();
			long i2 = vs2[3].longValue();
			// An explicit three-way test returns only -1, 0 or 1, with no subtraction of the two
			// sizes.
			return i1 == i2 ? 0 : i1 < i2 ? -1 : 1;
		}
	}


	/**
	 * Positions of File and Directory in the _fileType enumeration set up in the constructor.
	 */
	private static final int INDEX_FILE = 1;
	private static final int INDEX_DIRECTORY = 2;

}

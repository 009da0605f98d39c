/*
 * Lists files supplied by a subclass, filters them by modification time and by file or directory
 * kind, sorts them, and emits them as record rows. A subclass provides the candidates as FileInfo
 * entries through getFileList. execute turns each surviving entry into a five-column Value row and
 * fails when none survive. It stores the row count in the FileCount property, then outputs either
 * one stream holding every row or, in loop mode, one row per call. In loop mode execute emits the
 * first row and keeps the rest in _fileList, which executeLoop drains one row at a time and term
 * discards.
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

public abstract class FileListComponentBase extends SimpleComponent
{
	/**
	 * FileType choices; the constructor adds them in this order, so their enumeration indexes
	 * match INDEX_ALL, INDEX_FILE and INDEX_DIRECTORY (0, 1, 2), which execute compares against
	 * getIndex().
	 */
	private static final String FILETYPE_ALL = "All";
	private static final String FILETYPE_FILE = "File";
	private static final String FILETYPE_DIRECTORY = "Directory";

	/**
	 * Sort choices; getComparator maps each exact string to a comparator and a direction, and any
	 * other string raises PropertyException.
	 */
	private static final String SORT_FILEPATH = "FilePath";
	private static final String SORT_FILEDATE = "FileDate";
	private static final String SORT_FILESIZE = "FileSize";
	private static final String SORT_FILEPATH_D = "FilePath(Desc)";
	private static final String SORT_FILEDATE_D = "FileDate(Desc)";
	private static final String SORT_FILESIZE_D = "FileSize(Desc)";

	protected static final int STATE_DIR_NOT_FOUND = 1;
	protected static final int STATE_FILE_NOT_FOUND = 2;

	/**
	 * Message codes for ComponentExceptionByMessageCode; execute raises FILE_NOT_FOUND together
	 * with STATE_FILE_NOT_FOUND.
	 */
	protected static final String DIRECTORY_NOT_FOUND = "1";
	protected static final String FILE_NOT_FOUND = "2";

	/**
	 * Must stay in step with the order of the _fileType addEnumeration calls in the constructor.
	 */
	private static final int INDEX_ALL = 0;
	private static final int INDEX_FILE = 1;
	private static final int INDEX_DIRECTORY = 2;

	protected StringProperty _fileMask = new StringProperty("FileMask", false, true);
	protected StringProperty _directory = new StringProperty("Directory", false, true);
	private EnumProperty _fileType = new EnumProperty("FileType", true, true, FILETYPE_ALL);
	private DateProperty _before = new DateProperty("Before", false, true);
	private DateProperty _after = new DateProperty("After", false, true);
	private BooleanProperty _loop = new BooleanProperty("LoopProcess", false, false, false);
	/**
	 * Overwritten by each execute with the number of rows that passed the filters.
	 */
	private IntegerProperty _fileCount = new IntegerProperty("FileCount", false, true);
	private EnumProperty _sort = new EnumProperty("Sort", true, true, SORT_FILEPATH);

	private ExceptionProperty _dirNotFound = new ExceptionProperty("DirectoryNotFoundException", STATE_DIR_NOT_FOUND);
	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);

	/**
	 * Rows still waiting to be emitted in loop mode: filled by execute, consumed by getNextStream
	 * and dropped by term.
	 */
	private LinkedList _fileList = null;

	public FileListComponentBase()
	{
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(16);

		_fileType.addEnumeration(FILETYPE_ALL);
		_fileType.addEnumeration(FILETYPE_FILE);
		_fileType.addEnumeration(FILETYPE_DIRECTORY);

		_sort.addEnumeration(SORT_FILEPATH);
		_sort.addEnumeration(SORT_FILEDATE);
		_sort.addEnumeration(SORT_FILESIZE);
		_sort.addEnumeration(SORT_FILEPATH_D);
		_sort.addEnumeration(SORT_FILEDATE_D);
		_sort.addEnumeration(SORT_FILESIZE_D);
		
		registProperty(_fileNotFound);
		registProperty(_dirNotFound);
		registProperty(_fileMask);
		registProperty(_directory);
		registProperty(_before);
		registProperty(_after);
		registProperty(_fileType);
		registProperty(_loop);
		registProperty(_fileCount);
		registProperty(_sort);
	}
	
	/**
	 * Discards pending loop rows, so executeLoop can only run again after execute refills the
	 * list.
	 */
	public void term(ExecuteContext context)
	{
		_fileList = null;
	}

	public boolean loopPossibility()
	{
		return _loop.booleanValue();
	}

	/**
	 * Must return a non-null list whose elements are all FileInfo, because execute calls size() on
	 * it and casts each element.
	 */
	protected abstract ArrayList getFileList(ExecuteContext context) throws FlowException;

	/**
	 * Plain holder of one candidate's attributes; lastModified is in milliseconds, the same unit
	 * as the Date.getTime() bounds it is compared with.
	 */
	protected static class FileInfo
	{
		public String name;
		public String canonicalPath;
		public long length;
		public long lastModified;
		public boolean isDirectory;

		public FileInfo(String name, String canonicalPath, long length, long lastModified, boolean directory)
		{
			this.name = name;
			this.canonicalPath = canonicalPath;
			this.length = length;
			this.lastModified = lastModified;
			this.isDirectory = directory;
		}
	}
	
	public boolean execute(ExecuteContext context) throws FlowException
	{
		// 候補ファイルリスト
		ArrayList files = getFileList(context);
		context.debug(files.size() + " candidate files");

		ArrayList list = new ArrayList();

		// 期日フィルタ
		long before = 0;
		// A bound of 0 means that side of the date window is not checked in the loop below.
		if (!_before.isNull()) before = _before.dateValue().getTime();
		long after = 0;
		if (!_after.isNull()) after = _after.dateValue().getTime();
		
		// ファイルタイプフィルタ
		int type = _fileType.getIndex();
		
		// Value配列を作成とフィルタリング
		Iterator iter = files.iterator();
		while (iter.hasNext())
		{
			FileInfo thisFile = (FileInfo) iter.next();
			
			// 期日フィルタ
			if(before != 0 && thisFile.lastModified > before) continue;
			if(after != 0 && thisFile.lastModified < after) continue;
			
			// ファイルタイプフィルタ
			if(type == INDEX_FILE && thisFile.isDirectory) continue;
			if(type == INDEX_DIRECTORY && !thisFile.isDirectory) continue;
			
			// Row layout is name, canonical path, date, length, and "directory" or "file"; the
			// comparators read columns 1, 2 and 3, so the order must be kept.
			Value[] vs = new Value[5];
			vs[0] = new Value(thisFile.name);
			vs[1] = new Value(thisFile.canonicalPath);
			vs[2] = new Value(new Date(thisFile.lastModified));
			vs[3] = new Value(thisFile.length);
			vs[4] = new Value(thisFile.isDirectory ? "directory" : "file");
			list.add(vs);
		}
		// An empty result, including an empty candidate list, raises file-not-found with the
		// directory as parameter before sorting or updating FileCount.
		if(list.size() == 0)
		{
			throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _directory.strValue(), STATE_FILE_NOT_FOUND);
		}
		Collections.sort(list, getComparator());
		context.debug("Selected "+list.size()+" files from candidates");
		_fileCount.setValue(list.size());

		// Loop mode applies only to two or more rows, because a single row takes the normal path;
		// returning false here leaves the remaining rows for executeLoop.
		if(_loop.booleanValue() && list.size() > 1)
		{
			_fileList = new LinkedList(list);
			StreamDataObject os = getNextStream();
			setOutputStream(os);
			return false;
		}
		// All rows go into one record stream; the cast requires the output connector's factory to
		// be a StreamFactoryRecord.
		StreamFactoryRecord factory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();
		StreamDataObject os = factory.create(list);
		setOutputStream(os);
		return true;
	}

	public int executeLoop(ExecuteContext context) throws FlowException
	{
		StreamDataObject os = getNextStream();
		setOutputStream(os);

		// Returns 1 while rows remain and 0 after the last one; with three rows, execute emits the
		// first and executeLoop then returns 1 and 0.
		return _fileList.size() == 0 ? 0 : 1;
	}

	private StreamDataObject getNextStream() throws FlowException
	{
		// Wraps the next row alone in a one-element list; removeFirst needs a non-empty _fileList,
		// which execute and the loop protocol above provide.
		Value[] values = (Value[]) _fileList.removeFirst();
		ArrayList list = new ArrayList();
		list.add(values);

		StreamFactoryRecord factory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();
		return factory.create(list);
	}

	private Comparator getComparator() throws FlowException
	{
		String s = _sort.strValue();
		if(s.equals(SORT_FILEPATH)) return new FilePathComparator(true);
		if(s.equals(SORT_FILEPATH_D)) return new FilePathComparator(false);
		if(s.equals(SORT_FILEDATE)) return new FileDateComparator(true);
		if(s.equals(SORT_FILEDATE_D)) return new FileDateComparator(false);
		if(s.equals(SORT_FILESIZE)) return new FileSizeComparator(true);
		if(s.equals(SORT_FILESIZE_D)) return new FileSizeComparator(false);
		throw new PropertyException(s);
	}
	
	private static abstract class ComparatorBase implements Comparator
	{
		private boolean _bAsc;

		protected ComparatorBase(boolean bAsc)
		{
			_bAsc = bAsc;
		}

		public int compare(Object o1, Object o2)
		{
			Value[] vs1 = (Value[])o1;
			Value[] vs2 = (Value[])o2;
			int ret = doCompare(vs1, vs2);
			// Descending order negates the ascending result, so 1 becomes -1.
			return _bAsc ? ret : 0 - ret;
		}

		public abstract int doCompare(Value[] vs1, Value[] vs2);
	}

	private static class FilePathComparator extends ComparatorBase
	{
		public FilePathComparator(boolean bAsc)
		{
			super(bAsc);
		}

		public int doCompare(Value[] vs1, Value[] vs2)
		{
			String s1 = vs1[1].strValue();
			String s2 = vs2[1].strValue();
			// Orders by canonical path with String.compareTo, which is case sensitive and compares
			// character codes.
			return s1.compareTo(s2);
		}
	}

	private static class FileDateComparator extends ComparatorBase
	{
		public FileDateComparator(boolean bAsc)
		{
			super(bAsc);
		}

		public int doCompare(Value[] vs1, Value[] vs2)
		{
			Date d1 = vs1[2].dateValue();
			Date d2 = vs2[2].dateValue();
			return d1.compareTo(d2);
		}
	}

	private static class FileSizeComparator extends ComparatorBase
	{
		public FileSizeComparator(boolean bAsc)
		{
			super(bAsc);
		}

		public int doCompare(Value[] vs1, Value[] vs2)
		{
			int i1 = vs1[3].intValue();
			int i2 = vs2[3].intValue();
			// Three-way comparison of the size column yielding -1, 0 or 1.
			return i1 == i2 ? 0 : (i1 < i2 ? -1 : 1);
		}
	}
}

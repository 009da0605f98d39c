/*
 * Base for components that turn a list of files into an output stream of records. A subclass
 * supplies candidate FileInfo entries through getFileList. execute filters them by timestamp and
 * file type, turns each into a five-value row (name, canonical path, modification date, size, and
 * the word file or directory), sorts the rows by the Sort property and sets FileCount. With
 * LoopProcess on and more than one row, the rows are kept in _fileList and handed out one per
 * stream, first by execute and then by each executeLoop call; term drops whatever is left.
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
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 
 * ファイルを列挙、出力するコンポーネントの基底クラスです。<br>
 * 
 */
public abstract class FileListComponentBase extends SimpleComponent
{
    //--------------------------------------------------------------------------
    // 定数
    //--------------------------------------------------------------------------
    /** 検索ファイルタイプ(FileType)の値 */
    private static final String FILETYPE_ALL = "All";
    private static final String FILETYPE_FILE = "File";
    private static final String FILETYPE_DIRECTORY = "Directory";

    //--------------------------------------------------------------------------
    // Sort用定数
    //--------------------------------------------------------------------------
    private static final String SORT_FILEPATH = "FilePath";
    private static final String SORT_FILEDATE = "FileDate";
    private static final String SORT_FILESIZE = "FileSize";

    /**
     * getComparator matches Sort values by exact string, so a new value must be added both to the
     * enumeration in the constructor and to that method.
     */
    private static final String SORT_FILEPATH_D = "FilePath(Desc)";
    private static final String SORT_FILEDATE_D = "FileDate(Desc)";
    private static final String SORT_FILESIZE_D = "FileSize(Desc)";

    //--------------------------------------------------------------------------
    // エラーコード
    //--------------------------------------------------------------------------
    protected static final int STATE_DIR_NOT_FOUND = 1;
    protected static final int STATE_FILE_NOT_FOUND = 2;

    /**
     * These message codes are passed with the STATE_ values to ComponentExceptionByMessageCode,
     * and the same STATE_ values are given to the two ExceptionProperty fields below.
     */
    protected static final String DIRECTORY_NOT_FOUND = "1";
    protected static final String FILE_NOT_FOUND = "2";
    
    //--------------------------------------------------------------------------
    // フィールド
    //--------------------------------------------------------------------------
    /**
     * 検索対象ファイルマスク(FileMask)プロパティ
     * ディレクトリからファイルを検索する際にファイルを識別するためのマスク文字列を指定します。<br>
     * ワイルドカードとして*,?が使用可能です。<br>
     * 未指定の場合はディレクトリ内の全てのファイル・ディレクトリを検索対象とします。<br>
     * e.g.<br>
     * ●「*.txt」・「T*」・「*20??\/02.TXT」<br>
     * <br>
     */
    protected StringProperty _fileMask =
        new StringProperty("FileMask",false,true);
    
    /**
     * 検索ディレクトリ名(Directory)プロパティ<br>
     * 検索するディレクトリを指定します。<br>
     * <br>
     */
    protected StringProperty _directory =
        new StringProperty("Directory",false,true);

    /**
     * 検索ファイルタイプ(FileType)プロパティ<br>
     * ディレクトリ内で検索するファイルのタイプを指定します。<br>
     * <br>
     */
    private EnumProperty _fileType =
        new EnumProperty("FileType", true, true, FILETYPE_ALL);

    /**
     * ファイルタイムスタンプPrior(Before)プロパティ<br>
     * 指定した年月日以前のタイムスタンプのファイルを取得したい時に使用します。<br>
     * 未指定の場合は制限しません。<br>
     * <br>
     */
    private DateProperty _before =
        new DateProperty("Before", false, true);

    /**
     * ファイルタイムスタンプAfter(After)プロパティ<br>
     * 指定した年月日以降のタイムスタンプのファイルを取得したい時に使用します。<br>
     * 未指定の場合は制限しません。<br>
     * <br>
     */
    private DateProperty _after =
        new DateProperty("After",false,true);

    /**
     * ループ実行(LoopProcess)プロパティ<br>
     * 取得したファイル名が２件以上の場合<br>
     * ファイル１件ずつ出力ストリームを作成し、ループ処理します。<br>
     * <br>
     */
    private BooleanProperty _loop =
        new BooleanProperty("LoopProcess", false, false, false);

    /**
     * ファイル数(FileCount)プロパティ<br>
     * フィルタ処理後のファイル数を返します。<br>
     * <br>
     */
    private IntegerProperty _fileCount =
        new IntegerProperty("FileCount", false, true);
    
    /**
     * ソート順(Sort)プロパティ<br>
     * 出力ストリームのソート順を指定します。<br>
     * <br>
     */
    private EnumProperty _sort =
        new EnumProperty("Sort", true, true, SORT_FILEPATH);

    /**
     * ディレクトリ見つからない(DirectoryNotFoundException)プロパティ<br>
     * 検索ディレクトリが見つからない場合の例外です。<br>
     * <br>
     */
    private ExceptionProperty _dirNotFound =
        new ExceptionProperty("DirectoryNotFoundException",STATE_DIR_NOT_FOUND);

    /**
     * ファイル見つからない(FileNotFoundException)プロパティ<br>
     * フィルタ処理後の件数が0件の場合の例外です。<br>
     * <br>
     */
    private ExceptionProperty _fileNotFound =
        new ExceptionProperty("FileNotFoundException",STATE_FILE_NOT_FOUND);

    /** ループ設定がされた場合、最初に読み込んだリストが格納されます */
    private LinkedList _fileList = null;
    
    //--------------------------------------------------------------------------
    // メソッド
    //--------------------------------------------------------------------------
    /**
     * コンストラクタ
     */
    public FileListComponentBase()
    {
        super();
        
        getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(
                InputConnector.LINK_UNBOUNDED);

        getOutputConnector().setAcceptType(16);
        
        // ---------------------------------------------
        // 列挙
        // ---------------------------------------------
        _fileType.addEnumeration(FILETYPE_ALL);
        // The order must stay All, File, Directory, because execute compares getIndex() with
        // INDEX_ALL, INDEX_FILE and INDEX_DIRECTORY.
        _fileType.addEnumeration(FILETYPE_FILE);
        _fileType.addEnumeration(FILETYPE_DIRECTORY);

        _sort.addEnumeration(SORT_FILEPATH);
        _sort.addEnumeration(SORT_FILEDATE);
        _sort.addEnumeration(SORT_FILESIZE);
        _sort.addEnumeration(SORT_FILEPATH_D);
        _sort.addEnumeration(SORT_FILEDATE_D);
        _sort.addEnumeration(SORT_FILESIZE_D);

        // ---------------------------------------------
        // プロパティ
        // ---------------------------------------------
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

    /**<br>
     * ＜オーバーライド＞<br>
     */
    public void term(ExecuteContext context)
    {
        // Discards any rows not yet handed out, so the next execute builds its list from scratch.
        _fileList = null;
    }
    
    /**
     * Reports only whether LoopProcess is set, whatever the number of files found; a single
     * matching file still takes the non-loop path in execute.
     */
    public boolean loopPossibility()
    {
        return _loop.booleanValue();
    }
    
    /**
     * ＜サブクラスで実装＞<br>
     * ファイルリストを取得します。<br>
     */
    protected abstract ArrayList getFileList(ExecuteContext context)
        throws FlowException;

    /**
     * ファイル属性格納用クラスです。カラムとして使用します。<br>
     */ 
    protected static class FileInfo
    {
        /**
         * As FileListComponent fills it from java.io.File, lastModified is in epoch milliseconds
         * and length is in bytes.
         */
        public FileInfo(String name,
                        String canonicalPath,
                        long length,
                        long lastModified,
                        boolean directory)
        {
            this.name = name;
            this.canonicalPath = canonicalPath;
            this.length = length;
            this.lastModified = lastModified;
            this.isDirectory = directory;
        }
        
        public String name;
        public String canonicalPath;
        public long length;
        public long lastModified;
        public boolean isDirectory;
    }
    
    /**
     * ＜オーバーライド＞<br>
     */
    public boolean execute(ExecuteContext context)
        throws FlowException
    {
        // ---------------------------------------------
        // リストを作成
        // ---------------------------------------------
        ArrayList files = getFileList(context);
        context.debug(files.size() + " candidate files");

        // 出力レコードリスト
        ArrayList list = new ArrayList();
        
        // ---------------------------------------------
        // 日付＞検索ファイル形式(ディレクトリ・ファイル)でフィルタ
        // ---------------------------------------------
        long before = 0;
        // An unset Before or After leaves its bound at 0, and the filter reads 0 as no limit, so a
        // date exactly at the epoch also acts as no limit.
        if (!_before.isNull())
            before = _before.dateValue().getTime(); 

        long after = 0;
        if (!_after.isNull())
            after = _after.dateValue().getTime();

        int type = _fileType.getIndex();

        Iterator iter = files.iterator();
        while(iter.hasNext())
        {
            FileInfo thisFile = (FileInfo)iter.next();

            // Both bounds are inclusive: an entry is skipped only when it is strictly newer than
            // Before or strictly older than After; with before = 1000, lastModified 1000 is kept
            // and 1001 is skipped.
            if(((before != 0) && (thisFile.lastModified > before)) ||
                   ((after != 0) && (thisFile.lastModified < after)))
                continue;

            // FileType All (index 0) passes every entry, File drops directories and Directory
            // drops files.
            if((type == INDEX_FILE && thisFile.isDirectory) ||
               (type == INDEX_DIRECTORY && !thisFile.isDirectory))
                continue;

            // The comparators read this fixed column order: index 1 for the path, 2 for the date
            // and 3 for the size.
            Value[] vs = new Value[5];
            vs[0] = new Value(thisFile.name);
            vs[1] = new Value(thisFile.canonicalPath);
            vs[2] = new Value(new Date(thisFile.lastModified));
            vs[3] = new Value(thisFile.length);
            vs[4] = new Value(thisFile.isDirectory? "directory" : "file");

            list.add(vs);
        }

        // No rows after filtering always raises FILE_NOT_FOUND, whether the directory had no
        // entries or all of them were filtered out, and FileCount is left unset.
        if(list.size() == 0)
        {
            throw new ComponentExceptionByMessageCode
                (this, FILE_NOT_FOUND, _directory.strValue(), STATE_FILE_NOT_FOUND);
        }

        // ---------------------------------------------
        // ソート
        // ---------------------------------------------
        Collections.sort(list,getComparator());
        context.debug("Selected " + list.size() + " files from candidates");
        // FileCount is the number of rows after filtering, not the number of candidates.
        _fileCount.setValue(list.size()); 

        // ---------------------------------------------
        // ループ対象か否か
        // ---------------------------------------------
        if (_loop.booleanValue() && list.size() > 1)
        {
            // The sorted rows are copied into _fileList; getNextStream removes and emits the first
            // at once, and returning false leaves the rest for executeLoop.
            _fileList = new LinkedList<Value[]>(list);
            StreamDataObject os = getNextStream();
            setOutputStream(os);
            return false;
        }
        
        // ---------------------------------------------
        // ストリームを作成
        // ---------------------------------------------
        StreamDataObject os = new StreamDataRecordByList(
                list,getOutputConnector().getStreamFactory().getFieldDefinition());
        // Without looping, or with a single row, all rows go out in one stream and execute returns
        // true.
        setOutputStream(os);

        return true;
    }

    /**
     * ＜オーバーライド＞<br>
     */
    public int executeLoop(ExecuteContext context) throws FlowException
    {
        StreamDataObject os = getNextStream();
        setOutputStream(os);
        // Returns 0 once the row just emitted was the last. With 3 rows, execute emits the first,
        // the first executeLoop emits the second and returns 1, and the next emits the third and
        // returns 0.
        return (_fileList.size() == 0) ? 0 : 1;
    }

    /**
     * 次ストリームを生成し出力します。<br>
     */
    private StreamDataObject getNextStream()
    {
        // Each call removes one row from _fileList, so this must only run after execute has filled
        // the list; on an empty list removeFirst throws NoSuchElementException.
        Value[] values = (Value[])_fileList.removeFirst();
        ArrayList list = new ArrayList();
        list.add(values);
        return new StreamDataRecordByList(
            list, getOutputConnector().getStreamFactory().getFieldDefinition());
    }

    //--------------------------------------------------------------------------
    // ソート用
    //--------------------------------------------------------------------------
    /**
     * 比較クラスの取得
     */
    private Comparator getComparator() throws FlowException
    {
        // An unrecognised Sort value raises PropertyException instead of falling back to a default
        // order.
        String s = _sort.strValue();

        if(s.equals(SORT_FILEPATH)) 
        {
            return new FilePathComparator(true);
        }
        else if(s.equals(SORT_FILEPATH_D))
        {
            return new FilePathComparator(false);
        }
        else if(s.equals(SORT_FILEDATE))
        {
            return new FileDateComparator(true);
        }
        else if(s.equals(SORT_FILEDATE_D))
        {
            return new FileDateComparator(false);
        }
        else if(s.equals(SORT_FILESIZE))
        {
            return new FileSizeComparator(true);
        }
        else if(s.equals(SORT_FILESIZE_D))
        {
            return new FileSizeComparator(false);
        }
        else
        {
            throw new PropertyException(s);
        }
    }
    
    private abstract static class ComparatorBase implements Comparator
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

            int ret = doCompare(vs1,vs2);
            // Descending order is the ascending result with its sign flipped, so each subclass
            // only defines the ascending comparison.
            return _bAsc ? ret : (0 - ret);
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
            // Paths compare by String.compareTo, which is case-sensitive and works by UTF-16 code
            // unit, so B.txt sorts before a.txt.
            String s1 = vs1[1].strValue();
            String s2 = vs2[1].strValue();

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
            // Dates compare by epoch milliseconds; entries with equal times compare equal, and
            // Collections.sort, being stable, keeps their earlier order.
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
            long i1 = vs1[3].longValue();
            long i2 = vs2[3].longValue();

            // An explicit comparison is used instead of subtraction, because casting the
            // difference of two long sizes to int could overflow and give the wrong sign.
            return (i1 == i2)? 0 : ((i1 < i2)? -1 : 1);
        }
    }

    //--------------------------------------------------------------------------
    // ファイルタイプのインデックス
    //--------------------------------------------------------------------------
    private static final int INDEX_ALL  = 0;
    private static final int INDEX_FILE = 1;
    private static final int INDEX_DIRECTORY = 2;
}

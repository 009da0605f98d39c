/*
 * Reads one or more files matched from the FilePath property and emits their records as a series
 * of output streams, either CSV rows or fixed-length strings depending on the output connector's
 * stream factory. execute resolves the path, queues the matching files, opens the first through
 * getNextReader and emits the first chunk while reading one chunk ahead into _next; executeLoop
 * hands that lookahead on and reads the next. Each chunk holds up to GetByLoop records and can
 * span file boundaries, because running out of one file opens the next and keeps filling the same
 * list. Reader state lives in instance fields, so init must run before execute, and endFlow or
 * term releases any open file.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FactoryHelper;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryFixedString;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.util.io.SimpleBufferedInputStream;
import com.pelvonia.asteria.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * CSVファイルから読み込みを行うコンポーネントです。
 * ※ 固定長データも取り扱いだけ対応しておきます。
 */
public class CSVGetComponent extends SimpleComponent {

    /**
     * コンポーネント名
     */
    public static final String COMPONENT_NAME = "CSV(Get)";

    public String getComponentName() {
        return COMPONENT_NAME;
    }

    // コンポーネントメッセージ
    private static final String INVALID_FILE_PATH = "1";
    private static final String FIND_FILE_COUNT = "2";
    private static final String FILE_NOT_FOUND = "3";
    private static final String INVALID_START_ROW = "4";

    // ストリームプロパティ
    private static final String PROPERTY_FILESIZE = "FileSize";
    private static final String PROPERTY_FILEDATE = "FileDate";

    // ExceptionProperty
    private static final int STATE_FILE_NOT_FOUND = 1;
    private static final String PROPERTY_SKIP_EMPTY_LINE = "SkipEmptyLine";

    // プロパティ
    private StringProperty _filePath = null;
    private StringProperty _fileEncoding = null;
    private PathResolverProperty _homeMode = null;
    private IntegerProperty _startRow = null;
    private IntegerProperty _getByLoop = null;
    private BooleanProperty _allowAbsolute = null;
    private BooleanProperty _allowUpDir = null;
    private ExceptionProperty _fileNotFound = null;
    private BooleanProperty _skipEmptyLine = null;

    // 実行専用フィールド
    private boolean _isCSV = true;
    private boolean _isLength = false;
    private String _encoding = null;
    /**
     * Reused buffer of one record length; nextBytesByLength reads into it, so the full-length
     * records it returns share this array.
     */
    private byte[] _recordBuf = null;
    private ReaderWrapper _reader = null;
    /**
     * Lookahead chunk, read one step before it is emitted so execute and executeLoop can tell
     * whether more output follows.
     */
    private StreamDataObject _next = null;
    /**
     * Files not yet opened; getNextReader removes them from the front.
     */
    private LinkedList _loopList = null;
    /**
     * Path, size and date of the file opened most recently by getNextReader.
     */
    private Value _valuePath = null;
    private Value _valueSize = null;
    private Value _valueDate = null;

    /**
     * コンポーネントインスタンスを生成します。
     */
    public CSVGetComponent() {
        _filePath = new StringProperty("FilePath", true, true);
        _fileEncoding = new StringProperty("FileEncoding", true, true, "(AutoDetect)");
        _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
        // StartRow counts from 1, and the same number of leading records is skipped in every file,
        // not only the first.
        _startRow = new IntegerProperty("StartRow", true, false, 1L);
        // Number of records gathered into each output stream.
        _getByLoop = new IntegerProperty("GetByLoop", true, true, 1L);
        _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
        _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
        _fileNotFound = new ExceptionProperty("FileNotFoundException",
                STATE_FILE_NOT_FOUND);
        _skipEmptyLine = new BooleanProperty(PROPERTY_SKIP_EMPTY_LINE, false, false, false);

        getInputConnector().setAcceptType(511);
        getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);

        // 固定長文字列 | CSV
        getOutputConnector().setAcceptType(96);

        registProperty(_filePath);
        registProperty(_fileEncoding);
        registProperty(_homeMode);
        registProperty(_startRow);
        registProperty(_getByLoop);
        registProperty(_allowAbsolute);
        registProperty(_allowUpDir);
        registProperty(_fileNotFound);
        registProperty(_skipEmptyLine);
    }

    /**
     * Inputコネクタやループコピーなどの条件で複数回実行の可能性があるコンポーネントの場合には
     * <code>true</code>を返却して下さい。
     * @return 当インスタンスは常に<code>true</code>を返却します。
     */
    public boolean loopPossibility() {
        return true;
    }

    /**
     * init処理
     * @param context スレッド実行コンテキスト
     * @throws FlowException 
     */
    @Override
    public void init(ExecuteContext context) throws FlowException {
        // The path flags are pushed into the resolver here so that getFile in execute honors them.
        _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
        _homeMode.setAllowUpDir(_allowUpDir.booleanValue());

        StreamFactory factory = getOutputConnector().getStreamFactory();
        // 32: CSV
        if(factory.getType() == 32) {
            _isCSV = true;
        } else {
            // Any non-CSV factory is treated as a fixed-string factory; its delimiter mode, record
            // length and encoding are captured once for the whole run.
            StreamFactoryFixedString ffx = (StreamFactoryFixedString)factory;
            _isCSV = false;
            // 2: レコード長区切り
            _isLength = (ffx.getRecordDelimiter() == 2);
            if(_isLength) {
                // For example a record length of 80 gives an 80-byte buffer, which each record
                // read fills.
                _recordBuf = new byte[ffx.getRecordLength()];
            }
            _encoding = ffx.getEncoding();
        }
    }

    /**
     * Closes any open reader, ignoring close failures, and always clears the per-file state so a
     * later execute starts fresh.
     */
    public void endFlow(ExecuteContext context) {
        try {
            if(_reader != null) {
                _reader.close();
            }
        } catch(IOException ignore) {
            // ignore
        } finally {
            _reader = null;
            _next = null;
            _valuePath = null;
            _valueSize = null;
            _valueDate = null;
        }
    }

    public void term(ExecuteContext context) {
        endFlow(context);
    }

    /**
     * Adds the configured FilePath to exceptions so their messages show which path was involved.
     */
    public void setExceptionParam(FlowException e) {
        e.addParam(_filePath.getName(), _filePath.getValue());
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        if(_isCSV) {
            // For CSV the encoding is parsed from FileEncoding on every execute and falls back to
            // auto-detect when parsing yields null; fixed-string runs keep the encoding taken from
            // the factory in init.
            _encoding = FactoryHelper.parseEncoding(_fileEncoding.strValue());
            if(_encoding == null) _encoding = "(AutoDetect)";
        }
        // A reader left open by an earlier pass is closed before the file list is rebuilt.
        if(_reader != null) {
            try {
                _reader.close();
            } catch (IOException e) {
            }
            _reader = null;
        }
        // ファイル名判定
        File path = _homeMode.getFile(context, _filePath.strValue());
        // A resolved path with no parent directory is rejected as an invalid path.
        File basedir = path.getParentFile();
        if (basedir == null) {
            throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath
                    .strValue()));
        }
        // ファイルリストを取得して対象ファイルが存在するか確認
        List result = FileSystemGetComponent.getFileList(path);
        // No matching file raises the not-found error carrying STATE_FILE_NOT_FOUND.
        if (result.size() == 0) {
            throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, path,
                    STATE_FILE_NOT_FOUND);
        }
        if (result.size() > 1) {
            // ２つ以上、ファイル見つかった場合はデバッグ情報を出力してソート
            context.debugInfo(getMessage(FIND_FILE_COUNT, Integer.toString(result.size())));
            // With several matches, a copy is sorted by File's natural ordering, i.e. by abstract
            // path name, so files are read in a predictable order.
            result = new ArrayList(result);
            Collections.sort(result);
        }
        _loopList = new LinkedList(result);
        // A null reader here means every matched file ended before reaching StartRow.
        _reader = getNextReader();
        if(_reader == null) {
            throw new ComponentException(getMessage(INVALID_START_ROW, _startRow.getValue()));
        }
        // The first chunk can still be null, e.g. when every remaining line is skipped as empty or
        // GetByLoop is 0, and that is reported as an invalid start row.
        StreamDataObject os = processNext();
        if(os == null) {
            throw new ComponentException(getMessage(INVALID_START_ROW, _startRow.getValue()));
        }
        setOutputStream(os);
        // Returns true when no second chunk exists, so the whole output fits in this single
        // stream.
        _next = processNext();
        return (_next == null);
    }

    /**
     * Emits the chunk read ahead by the previous call and reads the next; it returns 1 while
     * another chunk is waiting and 0 once the files are exhausted, the final chunk going out on
     * the call that returns 0.
     */
    public int executeLoop(ExecuteContext context) throws FlowException {
        setOutputStream(_next);
        _next = processNext();
        return (_next == null) ? 0 : 1;
    }

    /**
     * Returns null once every file is used up. File properties are attached after the chunk is
     * built, so a chunk spanning files reports the last file opened during the read, e.g. rows
     * 9-10 of a.csv plus rows 1-3 of b.csv report b.csv.
     */
    private StreamDataObject processNext() throws FlowException {
        if(_reader == null) return null;
        StreamDataObject os = null;
        ArrayList list = new ArrayList();
        if(_isCSV) {
            os = processCSV(list);
        } else if(_isLength) {
            os = processFixedByLength(list);
        } else {
            os = processFixedByLine(list);
        }
        if(os != null) {
            // FileName is the last segment of the canonical path stored by getNextReader.
            os.putStreamProperty("FileName", new Value(new File(_valuePath.strValue()).getName()));
            os.putStreamProperty("FilePath", _valuePath);
            os.putStreamProperty(PROPERTY_FILEDATE, _valueDate);
            os.putStreamProperty(PROPERTY_FILESIZE, _valueSize);
        }
        return os;
    }

    private StreamDataObject processCSV(List list) throws FlowException {
        try {
            int cnt = _getByLoop.intValue();
            // Loops until GetByLoop rows are collected; skipped empty lines do not count toward
            // that total.
            for(;list.size() < cnt;) {
                String[] s = _reader.nextLine();
                if(s != null) {
                    // 空行のスキップ処理
                    if(s.length == 1 && StringUtil.isEmpty(s[0]) && _skipEmptyLine.booleanValue()) {
                        continue;
                    }
                    list.add(s);
                } else {
                    // At end of file the reader is closed and the next queued file opened; the
                    // recursive call keeps filling the same list, so one chunk may hold rows from
                    // several files.
                    _reader.close();
                    _reader = getNextReader();
                    if(_reader != null) {
                        return processCSV(list);
                    } else {
                        break;
                    }
                }
            }
            if(list.size() == 0) return null;
            return new StreamDataCSV(list);
        } catch(IOException e) {
            // Read and close failures are both wrapped as a StreamException.
            throw new StreamException(2064, e);
        }
    }

    private StreamDataObject processFixedByLine(List list) throws FlowException {
        try {
            int cnt = _getByLoop.intValue();
            // The joining separator is taken from the reader, since the UTF-16 wrappers use
            // two-byte line feeds.
            byte[] newline = _reader.getNewLineForBytesLine();
            for(;list.size() < cnt;) {
                byte[] data = _reader.nextBytesByLine();
                if(data != null) {
                    list.add(data);
                } else {
                    _reader.close();
                    _reader = getNextReader();
                    if(_reader != null) {
                        newline = _reader.getNewLineForBytesLine();
                        return processFixedByLine(list);
                    } else {
                        break;
                    }
                }
            }
            if(list.size() == 0) return null;
            // A single line is emitted without a separator, while several lines are each followed
            // by one, e.g. lines a, b, c with GetByLoop 3 become a LF b LF c LF.
            if(list.size() == 1) {
                return new StreamDataFixedString((byte[])list.get(0));
            } else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                for(int i = 0; i < list.size(); i++) {
                    byte[] data = (byte[])list.get(i);
                    os.write(data);
                    os.write(newline);
                }
                return new StreamDataFixedString(os.toByteArray());
            }
        } catch(IOException e) {
            throw new StreamException(2064, e);
        }
    }
    /**
     * Collects up to GetByLoop fixed-length records and concatenates them with no separator; with
     * a record length of 4 and a 10-byte file, GetByLoop 3 yields 4+4+2 bytes, the short last
     * record arriving as its own trimmed array.
     */
    private StreamDataObject processFixedByLength(List list) throws FlowException {
        try {
            int cnt = _getByLoop.intValue();
            for(;list.size() < cnt;) {
                byte[] data = _reader.nextBytesByLength();
                if(data != null) {
                    // Full-length records come back as the shared _recordBuf, so they are always
                    // copied; otherwise the next read would overwrite records already gathered
                    // or handed on.
                    list.add(Arrays.copyOf(data, data.length));
                } else {
                    _reader.close();
                    _reader = getNextReader();
                    if(_reader != null) {
                        return processFixedByLength(list);
                    } else {
                        break;
                    }
                }
            }
            if(list.size() == 0) return null;
            if(list.size() == 1) {
                return new StreamDataFixedString((byte[])list.get(0));
            } else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                for(int i = 0; i < list.size(); i++) {
                    byte[] data = (byte[])list.get(i);
                    os.write(data);
                }
                return new StreamDataFixedString(os.toByteArray());
            }
        } catch(IOException e) {
            throw new StreamException(2064, e);
        }
    }

    /**
     * Opens the next queued file, skips StartRow-1 records in it and stores its path, size and
     * date for processNext. Files too short to reach StartRow are closed and passed over by
     * recursion, so null means the queue is empty.
     */
    private ReaderWrapper getNextReader() throws FlowException {
        if (_loopList.size() == 0) {
            return null;
        }
        try {
            File f = (File)_loopList.removeFirst();
            ReaderWrapper ret = null;
            // Only line-split fixed-string runs with a UTF-16 encoding get a special wrapper; CSV,
            // record-length mode and other encodings use the base reader.
            if(_isCSV || _isLength || (_encoding.toLowerCase().indexOf("utf-16") == -1)) {
                ret = new ReaderWrapper(f);
            } else {
                String enc = _encoding.toLowerCase();
                if(enc.equals("utf-16le")) {
                    ret = new UTF16LEReaderWrapper(f);
                } else if(enc.equals("utf-16be")) {
                    ret = new UTF16BEReaderWrapper(f);
                } else {
                    // For a generic UTF-16 encoding the byte order is detected per file from an FF
                    // FE mark, and the factory's Encoding property is updated to match the wrapper
                    // chosen; anything else, including files without that mark, is read as
                    // big-endian.
                    if(isUTF16LE(f)) {
                        try {
                            StreamFactoryFixedString fac = (StreamFactoryFixedString)this.getOutputConnector().getStreamFactory();
                            fac.addProperty("Encoding", "UTF-16LE");
                        } catch(com.pelvonia.asteria.flowengine2.compile.CompileException ce) {
                            throw new StreamException(ce);
                        }
                        ret = new UTF16LEReaderWrapper(f);
                    } else {
                        try {
                            StreamFactoryFixedString fac = (StreamFactoryFixedString)this.getOutputConnector().getStreamFactory();
                            fac.addProperty("Encoding", "UTF-16");
                        } catch(com.pelvonia.asteria.flowengine2.compile.CompileException ce) {
                            throw new StreamException(ce);
                        }
                        ret = new UTF16BEReaderWrapper(f);
                    }
                }
            }
            if(!ret.setStartRow(_startRow.intValue())) {
                ret.close();
                return getNextReader();
            }
            // The canonical path is stored, so FilePath on the stream is absolute and normalized.
            _valuePath = new Value(f.getCanonicalPath());
            _valueSize = new Value(f.length());
            _valueDate = new Value(new java.util.Date(f.lastModified()));
            return ret;
        } catch(IOException e) {
            throw new StreamException(2064, e);
        }
    }

    /**
     * Wraps either a CSV parser or a buffered byte stream for one file, depending on the mode
     * fixed in init; it reads the outer component's _encoding, _recordBuf and output factory, so
     * it must be created after init.
     */
    private class ReaderWrapper {
        private CSVParser _parser = null;
        protected SimpleBufferedInputStream _stream = null;

        public ReaderWrapper(File file) throws ComponentException {
            boolean bReader = !_isLength;
            try {
                if(_isCSV) {
                    // The parser is configured from the CSV stream factory's settings before any
                    // row is read.
                    _parser = CSVParserFactory.getInstance(file, _encoding);
                    StreamFactoryCSV sf = (StreamFactoryCSV)getOutputConnector().getStreamFactory();
                    sf.setupParser(_parser);
                } else {
                    SimpleBufferedInputStream is = new SimpleBufferedInputStream(new FileInputStream(file));
                    // UTF-8のBOMを読み飛ばす
                    if(_encoding.equalsIgnoreCase("utf-8") && file.length() > 3) {
                        is.mark(3);
                        byte[] buf = new byte[3];
                        is.read(buf, 0, 3);
                        if((buf[0] & 0xFF) != 0xEF || (buf[1] & 0xFF) != 0xBB || (buf[2] & 0xFF) != 0xBF) {
                            is.reset();
                        }
                    }
                    _stream = is;
                }
            } catch (IOException e) {
                throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath
                        .strValue()));
            }
        }
        /**
         * Advances past n-1 records with the same read method the chunk builders use, so StartRow
         * counts records in the current mode; returns false if the file ends first, and values of
         * 1 or below skip nothing.
         */
        public boolean setStartRow(int n) throws IOException {
            if(n == 1) return true;
            for(int i = 1; i < n; i++) {
                Object o = null;
                if(_isCSV) o = nextLine();
                else if(_isLength) o = nextBytesByLength();
                else o = nextBytesByLine();
                if(o == null) return false;
            }
            return true;
        }
        public String[] nextLine() throws IOException {
            return _parser.readNext();
        }
        /**
         * Returns null at end of stream, a fresh array for a short final read, and otherwise the
         * shared _recordBuf itself.
         */
        public byte[] nextBytesByLength() throws IOException {
            int len = _stream.read(_recordBuf);
            if(len == -1) return null;
            if(len < _recordBuf.length) {
                byte[] ret = new byte[len];
                System.arraycopy(_recordBuf, 0, ret, 0, len);
                return ret;
            }
            return _recordBuf;
        }
        /**
         * Splits on CR, LF or CR LF, peeking one byte after CR through mark and reset so a
         * following LF is consumed with it. An empty line between terminators comes back as an
         * empty array, while end of stream with nothing read gives null, so a trailing terminator
         * yields no extra line.
         */
        public byte[] nextBytesByLine() throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int n = _stream.read();
            while(n != -1) {
                if(n == 0x0d) {     // CR
                    _stream.mark(1);
                    if(_stream.read() != 0x0a) {    // LF
                        _stream.reset();
                    }
                    return os.toByteArray();
                } else if(n == 0x0a) {  // LF
                    return os.toByteArray();
                } else {
                    os.write((byte)n);
                }
                n = _stream.read();
            }
            if(os.size() == 0) return null;
            return os.toByteArray();
        }
        public void close() throws IOException {
            if(_parser != null) {
                _parser.close();
            }
            if(_stream != null) {
                _stream.close();
            }
        }
        /**
         * Separator placed after each line when processFixedByLine joins several; the base reader
         * uses a single LF.
         */
        private byte[] newline = { 0x0a };
        public byte[] getNewLineForBytesLine() {
            return newline;
        }
    }
    /**
     * Line reader for UTF-16LE data: skips a leading FF FE mark, ends lines on the little-endian
     * CR LF or LF pairs, and joins lines with the two-byte LF.
     */
    private class UTF16LEReaderWrapper extends ReaderWrapper {
        public UTF16LEReaderWrapper(File f) throws ComponentException {
            super(f);
            try {
                _stream.mark(2);
                byte[] buf = new byte[2];
                _stream.read(buf, 0, 2);
                if((buf[0] & 0xFF) != 0xFF || (buf[1] & 0xFF) != 0xFE) {
                    _stream.reset();
                }
            } catch(IOException e) {
                throw new ComponentException(getMessage(INVALID_FILE_PATH, _filePath.strValue()));
            }
        }
        @Override
        public byte[] nextBytesByLine() throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] dat = new byte[3];
            int n = _stream.read();
            while(n != -1) {
                // A 0D byte is checked against the next three bytes: 00 0A 00 completes a CR LF
                // and ends the line, e.g. 41 00 0D 00 0A 00 returns 41 00; any other full
                // three-byte read is kept as data along with the 0D.
                if(n == 0x0d) {     // CR
                    int len = _stream.read(dat, 0, dat.length);
                    // Short reads near end of stream end the line, except a single nonzero byte,
                    // which is kept as data; an empty result comes back as null.
                    if(len == 1) {
                        if(dat[0] != 0) {
                            os.write((byte)n);
                            os.write(dat[0]);
                        } else {
                            return os.size() == 0 ? null : os.toByteArray();
                        }
                    } else if(len == 2) {
                        return os.size() == 0 ? null : os.toByteArray();
                    } else if(len == 3) {
                        if(dat[0] == 0 && dat[1] == 0x0a && dat[2] == 0) {  // LF
                            return os.size() == 0 ? null : os.toByteArray();
                        } else {
                            os.write((byte)n);
                            os.write(dat);
                        }
                    } else {
                        return os.size() == 0 ? null : os.toByteArray();
                    }
                } else if(n == 0x0a) {  // LF
                    int len = _stream.read(dat, 0, 1);
                    if(len == -1) return os.toByteArray();
                    else if(dat[0] == 0) return os.toByteArray();
                    os.write((byte)n);
                    os.write(dat[0]);
                } else {
                    os.write((byte)n);
                }
                n = _stream.read();
            }
            if(os.size() == 0) return null;
            return os.toByteArray();
        }
        private byte[] lenewline = { 0x0a, 0 };
        @Override
        public byte[] getNewLineForBytesLine() {
            return lenewline;
        }
    }
    /**
     * Line reader for UTF-16BE data that tracks the previous byte in dat[2], starting at FF so
     * nothing counts as a preceding zero at the start. A 0D or 0A byte is treated as a line break
     * only when the byte before it was 00, i.e. it is the low byte of a big-endian pair.
     */
    private class UTF16BEReaderWrapper extends ReaderWrapper {
        public UTF16BEReaderWrapper(File f) throws ComponentException {
            super(f);
        }
        @Override
        public byte[] nextBytesByLine() throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] dat = new byte[3];   dat[2] = (byte)0xff;
            int n = _stream.read();
            while(n != -1) {
                if(n == 0x0d) {     // CR
                    // After 00 0D the next two bytes are read; 00 0A ends a CR LF line and the 00
                    // already written before 0D is dropped, e.g. 00 41 00 0D 00 0A returns 00 41;
                    // otherwise the CR and both bytes are kept and scanning goes on.
                    if(dat[2] == 0) {
                        int len = _stream.read(dat, 0, 2);
                        if(len == 1) {
                            byte[] ob = os.toByteArray();
                            return (ob.length > 0 ? Arrays.copyOf(ob, ob.length - 1) : ob);
                        } else if(len == 2) {
                            if(dat[0] == benewline[0] && dat[1] == benewline[1]) {  // LF
                                byte[] ob = os.toByteArray();
                                return (ob.length > 0 ? Arrays.copyOf(ob, ob.length - 1) : ob);
                            } else {
                                os.write((byte)n);
                                os.write(dat, 0, 2);
                                n = _stream.read();
                                continue;
                            }
                        } else {
                            return os.size() == 0 ? null : os.toByteArray();
                        }
                    }
                } else if(n == 0x0a) {  // LF
                    // After 00 0A the 00 already written is trimmed from the result.
                    if(dat[2] == 0) {
                        byte[] ob = os.toByteArray();
                        return (ob.length > 0 ? Arrays.copyOf(ob, ob.length - 1) : ob);
                    }
                }
                // dat[2] remembers this byte so the next CR or LF check can see whether it was 00.
                os.write((byte)n);      dat[2] = (byte)n;
                n = _stream.read();
            }
            if(os.size() == 0) return null;
            return os.toByteArray();
        }
        private byte[] benewline = { 0, 0x0a };
        @Override
        public byte[] getNewLineForBytesLine() {
            return benewline;
        }
    }

    /**
     * Opens the file separately and checks whether its first two bytes are FF FE; a read failure
     * is reported as little-endian.
     */
    private boolean isUTF16LE(File f) {
        SimpleBufferedInputStream is = null;
        try {
            is = new SimpleBufferedInputStream(new FileInputStream(f));
            byte[] buf = new byte[2];
            is.read(buf, 0, 2);
            return ((buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFE);
        } catch(IOException ignore) {
            return true;
        } finally {
            if(is != null) {
                try { is.close(); } catch(IOException ignore) {}
            }
        }
    }

}

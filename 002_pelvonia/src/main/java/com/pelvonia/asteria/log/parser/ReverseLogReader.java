package com.pelvonia.asteria.log.parser;

import com.pelvonia.asteria.log.filter.LogFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * LogReader와 동일하게 역순으로 조회 하는 로그 리더<br>
 *
 */
public class ReverseLogReader extends LogReader {
	/**
	 * Reads records from the end of the file backward. All state lives in these fields; the
	 * superclass stream is never set.
	 */
	private static final int BUF_SIZE = 16 * 1024;
	private static final int BUF_READ_SIZE = 16 * 1024;

	private RandomAccessFile _is;
	private String _encoding = null;
	private byte[] _buf = new byte[BUF_SIZE];
	private byte[] _templateBuffer = null;//readNextLine()메서드에서 읽을 버퍼
	private int _bufLength = 0;
	private long _fileLength = 0;
	private long _fileSeek  = 0;
	private long _beforeFileSeek = 0;
	private ArrayList<String> _list = new ArrayList<String>();
	private LinkedList<String> _lineList = new LinkedList<String>();

	private LogItemBuilder _builder = null;

	private long _lineNumber = 0;
	private long _byteCount = 0;
	private String _dateStr = null;

	private SkipInfo _skipInfo = null;
	private long _nextSkip = 0;

	private LogItem _lastReadItem = null;

	public ReverseLogReader(File f) throws IOException {
		this(f, null);
	}
	
	public ReverseLogReader(File f, String encoding) throws IOException {
		this(new RandomAccessFile(f, "r"), encoding);
	}

	public ReverseLogReader(RandomAccessFile is) throws IOException {
		this(is, null);
	}
	
	public ReverseLogReader(RandomAccessFile is, String encoding) throws IOException {
		_is = is;
		_encoding = encoding;
		init();
		// The length is fixed here, so data appended later is not seen.
		_fileLength = _is.length();
	}

	@Override
	public void setSkipInfo(SkipInfo info) {
		_skipInfo = info;
		if (info == null) {
			_nextSkip = 0;
		} else if (_lineNumber == 0) {
			_nextSkip = info.getLines();
		} else {
			// 기 읽은 데이터들의 후속 데이터로부터 위치를 결정한다
			_nextSkip = _lineNumber / info.getLines();
			_nextSkip = (_nextSkip * info.getLines()) + info.getLines();
		}
	}

	@Override
	public void close() throws IOException {
		_is.close();
	}

	@Override
	public long getCurrentLineNumber() {
		return _lineNumber;
	}
	@Override
	public String getCurrentDateStr() {
		return _dateStr;
	}

	@Override
	public LogItem getLogItem(String dateStr) throws IOException {
		// Reading moves toward older records, so a target later than the current date cannot be
		// reached.
		if (_dateStr != null && _dateStr.compareTo(dateStr) < 0) {
			// 시간을 되돌릴 수 없음
			throw new IOException("Current date: " + _dateStr);
		}

		LogItem item = read();
		while (item != null && item.getDateStr().compareTo(dateStr) > 0) {
			item = read();
		}
		return item;
	}

	// 버퍼보다 작은 파일을 이미 한 번 읽었는지 여부
	boolean _bool = false;
	private String getPrevLine() throws IOException{
		if(_lineList.size() != 0){
			return _lineList.removeLast();
		}
		// LogFile이 버퍼의 사이즈를 넘어가는 여부에 따라 파일을 읽음
		if(_fileLength > BUF_READ_SIZE){
			_fileSeek = getFileSeek();
			if(_fileSeek < 0){
				return null;
			}
			_is.seek(_fileSeek);
			_beforeFileSeek = _fileSeek;
			_is.readFully(_buf,0,BUF_READ_SIZE);
			_bufLength = BUF_READ_SIZE;
		}else{
			if(_bool){
				return null;
			}
			_bufLength = _is.read(_buf);
			_bool = true;
		}

		if (_bufLength == -1) {// 파일의 EOF
			return null;
		}
		return getPrevLine(0);
	}
	
	private long getFileSeek() throws IOException{
			// Example: length 40000 and _byteCount 10000 give 40000-10000-16384 = 13616. A
			// negative result is clamped to 0.
			if(_fileLength - _byteCount - BUF_READ_SIZE < 0){
				return 0;
			}else{
				return _fileLength - _byteCount - BUF_READ_SIZE;
			}
		}
	/**
	 * getPrevLine에서 사용 하는 메서드, 버퍼 안의 완결된 라인들을 _lineList에 담고
	 * 버퍼 앞부분에 걸친 라인은 readNextLine()으로 이어서 읽는다
	 * @param spos
	 * @throws IOException
	 */
	private String getPrevLine(int spos) throws IOException {
		int idx = spos;
		//Buffer의 맨앞 새라인의 여부를 판단
		boolean isLineStart = _beforeFileSeek == 0 ? true : false;
		//개행문자를 찾았을때 읽었을때 idx를 유지 해주기 위한 변수
		int read = 0;
		//LineStart에서 Seek 0에서 닿았을때 파일의 시작임을 알게 된다
		if(isLineStart && _byteCount >=_fileLength){
			return null;
		}
		int bufLength = 0;
		while (idx < _bufLength) {
			byte n = _buf[idx];
			idx++;
			if(!isLineStart){// Line의 끝(마지막 개행문자)부터 판단
				// A '\n' in the last byte has no bytes after it in this block, so it does not
				// start a line.
				if (n == (byte)'\n' && idx != _bufLength) {// 버퍼의 끝"\n"의 처리를 스킵	
					isLineStart = true;
					read = idx;
				}
			}else{// Line의 시작(끝부터 찾은)
				if(n == (byte)'\n'){
					String ret;
					if (_encoding == null) {
						ret = new String(_buf, read, idx - read);
					} else {
						ret = new String(_buf, read, idx - read, _encoding);
					}
					// _byteCount counts bytes consumed from the end, newline included.
					_byteCount+= (idx - read);
					//다음 라인의 읽기 위해 변경
					read = idx;
					_lineList.add(ret);
					if(_byteCount >= _fileLength){
						bufLength++;
						break;
					}
				}
			}
			bufLength++;// 마지막 데이터의 미쳐 파싱하지 않은 버퍼의 크기(0부터 읽음->length와 ++ 차이가 생긴다)
		}
		// No usable '\n' was found, so the whole block is part of one line whose start lies in
		// earlier data.
		if(!isLineStart){// 현재 버퍼에서 처리가 되지 않고 다음 버퍼에 처리가 이루어 져야 되는 구간
			_byteCount += _bufLength;
			// readNextLine()에서 현재 읽은 버퍼의 내용이 필요하므로 복사 없이 필드로 참조
			_templateBuffer= _buf;
			readNextLine();
		}
		_bufLength = bufLength;
		if(_lineList.size() != 0){
			return _lineList.removeLast();
		}
		
		return null;
	}
	/**
	 * 버퍼의 맨 앞에 걸친 라인의 나머지를 앞쪽 데이터에서 읽어 _lineList에 추가한다
	 * (개행이 나올때까지 재귀호출)
	 * @throws IOException
	 */
	private void readNextLine() throws IOException{
		long fileSeek = getFileSeek();
		if(fileSeek < 0){
			return;
		}
		_is.seek(fileSeek);
		byte[] buffer = new byte[BUF_SIZE];
		_is.readFully(buffer,0,BUF_SIZE);
		int index = BUF_SIZE;
		
		//파일의 끝부분에서는 한개의 데이터 처리
		if(BUF_SIZE > _fileLength - _byteCount){
			// Near the start of the file, only the unconsumed bytes are searched for a newline.
			index = (int)(_fileLength - _byteCount); 
		}

		// 개행 Index 구하기(역순으로 개행을 찾아냄)
		int idx = indexOfNewLine(buffer, index);
		
		// A block with no newline is consumed whole and the search continues in the block before
		// it.
		if (idx == -1 && index >= BUF_SIZE) {// 라인 바뀜 없이 Buffer 전체를 차지 하는 경우
			// 다음 읽기를 위해 Seek을 옮기고 개행이 나올때까지 읽기를 계속 한다
			_byteCount += BUF_SIZE;
			byte[] joined = new byte[BUF_SIZE + _templateBuffer.length];
			System.arraycopy(buffer, 0, joined, 0, BUF_SIZE);
			System.arraycopy(_templateBuffer, 0, joined, BUF_SIZE, _templateBuffer.length);
			_templateBuffer= joined;
			readNextLine();
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			idx++;
			int read = index - idx;
			if (read > 0) { 
				out.write(buffer, idx, read);
				_byteCount += read;
			}
			if(_templateBuffer != null){
				out.write(_templateBuffer, 0, _templateBuffer.length);
			}
			String ret;
			if (_encoding == null) {
				ret = out.toString();
			} else {
				ret = out.toString(_encoding);
			}
			_lineList.add(ret);
		}
	}
	/**
	 * 버퍼의 끝부분부터 개행의 Index를 검색(Backward) 
	 */
	private int indexOfNewLine(byte[] data,int length){
		for (int ii = length - 1; ii >= 0; ii--) {
			// 10 is '\n'.
			if (data[ii] == 10) {
				return ii;
			}
		}
		return -1;
	}

	@Override
	public LogItem read() throws IOException {
		String s = getPrevLine();
		// Going backward, continuation lines arrive before their timestamp line. They are
		// collected in _list and joined in reverse so the timestamp line comes first.
		while (s != null && ! isLogLine(s)) {
			_list.add(s);
			s = getPrevLine();
		}
		if (s == null) {
			return null;
		}
		_list.add(s);// s는 로그ItemLine 문서 첫번째 라인 or 파일의 첫번째
		StringBuilder msg = new StringBuilder();
		// _list안에 담겨있는 데이터들은 log item라인과 문서 관련 데이터를 역순으로 담고 있음
		for(int i = _list.size() -1; i >= 0; i--){
			msg.append(_list.get(i));
		}

		// 로그 레코드를 생성(파싱)함
		LogItem ret = _builder.createLogItem(msg.toString(), _lineNumber + 1);
		// _list is not cleared here, so its lines are joined into the next attempt.
		if (ret == null) {
			// 로그 레코드로 파싱할 수 없으면 다음 레코드를 파싱함, line 번호 미처리 유의
			return read();
		}
		_list.clear();// 저장되 있는데이터 삭제
		// Line 정보를 갱신함
		_lineNumber++;
		_dateStr = ret.getDateStr();
		_lastReadItem = ret;

		// 점프 정보를 추가함
		if (_nextSkip == _lineNumber) {
			_skipInfo.add(_lineNumber, _byteCount, _dateStr);
			_nextSkip += _skipInfo.getLines();
		}
		return _lastReadItem;
	}

	public static boolean isLogLine(String s) {
		if (s.length() < 30) {
			// '[2010-02-05T09:04:13.453]'
			return false;
		}

		for (int i = 0; i < 24; i++) {
			char c = s.charAt(i);
			switch (i) {
				case 0:
					if (c != '[') {
						return false;
					}
					break;
				case 5:
				case 8:
					if (c != '-') {
						return false;
					}
					break;
				case 11:
					if (c != 'T') {
						return false;
					}
					break;
				case 14:
				case 17:
					if (c != ':') {
						return false;
					}
					break;
				case 20:
					if (c != '.') {
						return false;
					}
					break;
				default:
					if (c < '0' || c > '9') {
						return false;
					}
			}
		}
		return s.charAt(0) == '[' && s.charAt(5) == '-';
	}

	@Override
	public LogItem read(LogFilter filter) throws IOException {
		LogItem ret = read();
		while (ret != null && ! filter.match(ret)) {
			ret = read();
		}
		return ret;
	}

	@Override
	protected void init() {
		init(new DefaultLogItemBuilder());
	}
	@Override
	protected void init(LogItemBuilder builder) {
		setLogItemBuilder(builder);
	}

	@Override
	public void setLogItemBuilder(LogItemBuilder builder) {
		_builder = builder;
	}
	/**
	 * 분석한 라인수를 반환
	 */
	public long getReadLineCnt(){
		return _lineNumber;
	}
}

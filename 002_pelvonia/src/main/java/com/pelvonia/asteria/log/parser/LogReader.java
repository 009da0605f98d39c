/*
 * Reads a log byte stream forward into LogItem records. getNextLine cuts the buffered bytes into
 * chunks that end just before a newline followed by '['. read keeps the chunks that pass
 * isLogLine, appends any other chunk to the previous item's message, and hands the record text to
 * the builder with the next line number. The line number, byte offset and date of the last record
 * are shared state. When a SkipInfo is set, read stores a checkpoint every getLines() records, and
 * the getLogItem methods jump to it through doSkip; requests behind the current position throw.
 */
package com.pelvonia.asteria.log.parser;

import com.pelvonia.asteria.log.filter.LogFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LogReader {
	/**
	 * Starting buffer size; getNextLine doubles the buffer when one record outgrows it, until it
	 * exceeds 100 times this size.
	 */
	private static final int BUF_SIZE = 16 * 1024;

	private InputStream _is;
	private String _encoding = null;
	private byte[] _buf = new byte[BUF_SIZE];
	/**
	 * _bufIndex is the start of unconsumed bytes and _bufLength the end of valid data; _bufIndex
	 * of -1 marks that the stream has ended.
	 */
	private int _bufIndex = 0;
	private int _bufLength = 0;

	private LogItemBuilder _builder = null;

	private long _lineNumber = 0;
	/**
	 * Stream offset of the next unconsumed byte; stored in checkpoints and compared in doSkip.
	 */
	private long _byteCount = 0;
	private String _dateStr = null;

	private SkipInfo _skipInfo = null;
	/**
	 * Line number at which read stores the next checkpoint; 0 never matches because line numbers
	 * start at 1.
	 */
	private long _nextSkip = 0;

	private LogItem _lastReadItem = null;

	protected LogReader() throws IOException {
		// inherit only
	}

	public LogReader(File f) throws IOException {
		this(f, null);
	}
	public LogReader(File f, String encoding) throws IOException {
		this(new FileInputStream(f), encoding);
	}

	public LogReader(InputStream is) throws IOException {
		this(is, null);
	}
	public LogReader(InputStream is, String encoding) throws IOException {
		_is = is;
		_encoding = encoding;
		init();
	}

	public SkipInfo getSkipInfo() {
		return _skipInfo;
	}
	public void setSkipInfo(SkipInfo info) {
		_skipInfo = info;
		if (info == null) {
			_nextSkip = 0;
		} else if (_lineNumber == 0) {
			_nextSkip = info.getLines();
		} else {
			// 기 읽은 데이터들의 후속 데이터로부터 위치를 결정한다
			_nextSkip = _lineNumber / info.getLines();
			// Rounds up to the next multiple of getLines() past the current line: with 100 lines
			// per checkpoint and _lineNumber 250, 250/100 = 2, so the next checkpoint is at
			// 2*100+100 = 300.
			_nextSkip = (_nextSkip * info.getLines()) + info.getLines();
		}
	}

	public void close() throws IOException {
		_is.close();
	}

	public long getCurrentLineNumber() {
		return _lineNumber;
	}
	public String getCurrentDateStr() {
		return _dateStr;
	}

	public LogItem getLogItem(long lineNumber) throws IOException {
		// Asking again for the last returned line is the only backward request that does not
		// throw.
		if (_lastReadItem != null && _lastReadItem.getLineNumber() == lineNumber) {
			return _lastReadItem;
		}
		if (_lineNumber >= lineNumber) {
			// 시간을 되돌릴 수 없음
			throw new IOException("Current line number: " + _lineNumber);
		}

		if (_skipInfo != null) {
			// Jumps to the checkpoint SkipInfo gives for this line, if any, then reads until an
			// item's line number reaches the target; null at end of stream.
			doSkip(_skipInfo.getSkipInfo(lineNumber));
		}

		LogItem item = read();
		while (item != null && item.getLineNumber() < lineNumber) {
			item = read();
		}
		return item;
		
	}
	public LogItem getLogItem(String dateStr) throws IOException {
		// Dates are compared as strings with compareTo; a target earlier than the last read
		// record's date throws.
		if (_dateStr != null && _dateStr.compareTo(dateStr) > 0) {
			// 시간을 되돌릴 수 없음
			throw new IOException("Current date: " + _dateStr);
		}

		if (_skipInfo != null) {
			doSkip(_skipInfo.getSkipInfo(dateStr));
		}

		LogItem item = read();
		while (item != null && item.getDateStr().compareTo(dateStr) < 0) {
			item = read();
		}
		return item;
	}

	private void doSkip(SkipInfo.Item si) throws IOException {
		if (si == null) {
			return;
		}

		// Only jumps forward; a checkpoint at or before the current byte offset is ignored.
		if (_byteCount < si.getByteCount()) {
			long n = si.getByteCount() - _byteCount;
			int buffered = _bufLength - _bufIndex;
			// A target inside the buffered bytes just advances _bufIndex; otherwise the buffer is
			// dropped and the stream skips the rest, e.g. 1000 bytes ahead with 300 buffered skips
			// 700.
			if (n < buffered) {
				_bufIndex += (int) n;
			} else {
				_is.skip(n - buffered);
				_bufIndex = 0;
				_bufLength = 0;
			}
			_byteCount = si.getByteCount();
			// Line number and date come from the checkpoint so the next read numbers items from
			// there.
			_lineNumber = si.getLineNumber();
			_dateStr = si.getDateStr();
		}
	}

	private String getNextLine() throws IOException {
		// All buffered bytes are consumed, so the buffer is refilled unless an earlier refill
		// already hit end of stream.
		if (_bufIndex == _bufLength) {
			// 텍스트의 끝에 도달하였음
			if (_bufIndex == -1) {
				// 이전 호출 시 이미 텍스트 끝에 도달하였음
				return null;
			}

			_bufLength = _is.read(_buf);
			if (_bufLength == -1) {
				// 텍스트의 끝에 도달하였음
				_bufIndex = -1;
				return null;
			}
			_bufIndex = 0;
		}

		return getNextLine(_bufIndex);
	}

	/**
	 * Scans from spos for a '\n' directly followed by '[' and returns the bytes from _bufIndex up
	 * to and including that newline; the '[' begins the next chunk.
	 */
	private String getNextLine(int spos) throws IOException {
		boolean bLF = false;

		for (int idx = spos; idx < _bufLength; idx++) {
			byte n = _buf[idx];
			if (n == (byte)'\n') {
				bLF = true;
			} else {
				if (bLF && n == (byte)'[') {
					// 행의 중간에 대매칭 문자가 존재할 수 있음을 고려
					// [2010-02-05T09:04:13.453] [INFO ]
					String ret;
					int len = idx - _bufIndex;
					if (_encoding == null) {
						ret = new String(_buf, _bufIndex, len);
					} else {
						ret = new String(_buf, _bufIndex, len, _encoding);
					}
					_bufIndex += len;
					_byteCount += len;
					return ret;
				} else {
					bLF = false;
				}
			}
		}
		// No boundary was found; when the buffer is not full, the rest of it is returned as one
		// chunk without reading more.
		if (_bufLength != _buf.length) {
			int len = _bufLength - _bufIndex;
			String ret;
			if (_encoding == null) {
				ret = new String(_buf, _bufIndex, len);
			} else {
				ret = new String(_buf, _bufIndex, len, _encoding);
			}
			_bufIndex = 0;
			_bufLength = 0;
			_byteCount += len;
			return ret;
		}
		// The unconsumed chunk starts at offset 0 and fills the whole buffer, so one record is
		// longer than the buffer.
		if (_bufIndex == 0) {
			// 한줄이 버퍼보다 큰 경우임, 버퍼가 초기 크기의 100배를 넘은 경우 이전까지 문자열을 반환한다
			if (_buf.length > 100 * 16 * 1024) {
				int len = _bufLength - _bufIndex;
				String ret;
				if (_encoding == null) {
					ret = new String(_buf, _bufIndex, len);
				} else {
					ret = new String(_buf, _bufIndex, len, _encoding);
				}
				_bufIndex = 0;
				_bufLength = 0;
				_byteCount += len;
				return ret;
			}

			// 데이터 배열 크기 증가하고 이어서 읽음
			byte[] temp = new byte[_buf.length * 2];
			System.arraycopy(_buf, 0, temp, 0, _bufLength);
			_buf = temp;

			// Scanning resumes one byte back so that a '\n' at the old end can still pair with a
			// '[' read after it.
			spos = _bufLength - 1;
			int n = _is.read(_buf, _bufLength, _bufLength);
			if (n != -1) {
				_bufLength += n;
			}
			return getNextLine(spos);
		}

		int len = _bufLength - _bufIndex;
		// Shifts the unconsumed tail to the front and fills the freed space, e.g. a 16384-byte
		// buffer with _bufIndex 16000 moves 384 bytes and reads up to 16000 more.
		System.arraycopy(_buf, _bufIndex, _buf, 0, len);

		// 재정렬한 이후, 데이터를 읽음
		int n = _is.read(_buf, len, _buf.length - len);

		spos = len - 1;
		_bufIndex = 0;
		_bufLength = len + (n == -1 ? 0 : n);
		return getNextLine(spos);
	}

	public LogItem read() throws IOException {
		String s = getNextLine();
		// Chunks without a leading timestamp are continuation text, joined to the previous
		// record's message with '\n'; before any record they are dropped.
		while (s != null && ! isLogLine(s)) {
			if (_lastReadItem != null) _lastReadItem.setMessage(_lastReadItem.getMessage() + "\n" + s);
			s = getNextLine();
		}
		if (s == null) {
			return null;
		}

		// 로그 레코드를 생성(파싱)함
		LogItem ret = _builder.createLogItem(s, _lineNumber + 1);
		// When the builder rejects the text, the next chunk is tried without advancing
		// _lineNumber.
		if (ret == null) {
			// 로그 레코드로 파싱할 수 없으면 다음 레코드를 파싱함, line 번호 미처리 유의
			return read();
		}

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
		// Requires 30 or more characters, '[' at 0, '-' at 5 and 8, 'T' at 11, ':' at 14 and 17,
		// '.' at 20, and digits at every other index up to 23.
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

	public LogItem read(LogFilter filter) throws IOException {
		LogItem ret = read();
		// Skips records the filter rejects; null once the stream ends.
		while (ret != null && ! filter.match(ret)) {
			ret = read();
		}
		return ret;

	}

	/**
	 * Installs the default builder; setLogItemBuilder can replace it later.
	 */
	protected void init() {
		init(new DefaultLogItemBuilder());
	}
	protected void init(LogItemBuilder builder) {
		setLogItemBuilder(builder);
	}

	public void setLogItemBuilder(LogItemBuilder builder) {
		_builder = builder;
	}
}

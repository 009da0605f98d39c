package com.pelvonia.asteria.log.parser;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * LogFile Seek() 할 때 사용하기 위한Skip 정보 클래스
 * 일정 줄단위의 Offset값의 저장& Get 하는 기능을 제공
 */
public class SkipInfo {

	/**
	 * 라인번호와 바이트위치값을 저장한다.
	 */
	public static class Item {
		private long _lineNumber;
		private long _byteCount;
		private String _dateStr;

		/**
		 * 항목을 생성한다.
		 * @param ln 라인번호
		 * @param cc 바이트카운트
		 * @param d 일자 문자열
		 */
		public Item(long ln, long cc, String d) {
			_lineNumber = ln;
			_byteCount = cc;
			_dateStr = d;
		}

		/**
		 * 라인번호를 반환한다.
		 */
		public long getLineNumber() {
			return _lineNumber;
		}

		public long getByteCount() {
			return _byteCount;
		}

		public String getDateStr() {
			return _dateStr;
		}
	}

	private int _lines; // skip line
	private TreeMap<Long, Item> _map = new TreeMap<Long, Item>(); // line:item

	/**
	 * skip 정보를 생성한다.
	 * @param lines skip 단위 줄수
	 */
	public SkipInfo(int lines) {
		_lines = lines;
	}

	public synchronized int getLines() {
		return _lines;
	}

	/**
	 * 라인번호와 바이트정보를 추가한다. 
	 * @param line 라인번호
	 * @param byteCount 바이트카운트 정보
	 */
	public synchronized void add(long line, long byteCount, String dateStr) {
		// Only the first entry for a line number is kept. Later adds for the same line are
		// ignored.
		Long l = Long.valueOf(line);
		Item item = _map.get(l);
		if (item == null) {
			_map.put(l, new Item(line, byteCount, dateStr));
		}
	}

	/**
	 * 라인번호에 해당하는 skip 정보를 반환한다.
	 *
	 * @param lineNumber 라인번호
	 * @return skip 정보
	 */
	public synchronized Item getSkipInfo(long lineNumber) {
		// Rounds down to a multiple of _lines, e.g. _lines 1000 and line 2500 look up key 2000.
		// Lines below _lines give null, and _lines must not be zero.
		long n = lineNumber / _lines;

		if (n == 0) return null;
		else return _map.get(Long.valueOf(n * _lines));
	}

	/**
	 * 일자에 해당하는 skip 정보를 반환한다.
	 * @param dateStr 
	 * @return skip 정보
	 */
	public synchronized Item getSkipInfo(String dateStr) {
		// Walks entries in ascending line order and returns the last one of the leading run whose
		// date sorts before dateStr. It stops at the first null or not-earlier date.
		Iterator<Item> it = _map.values().iterator();
		Item ret = null;
		while (it.hasNext()) {
			Item item = it.next();
			if (item.getDateStr() == null) {
				break;
			}

			if (dateStr.compareTo(item.getDateStr()) <= 0) {
				break;
			}

			ret = item;
		}

		return ret;
	}

	/**
	 * 마지막 항목을 반환한다.
	 */
	public synchronized Item getLastItem() {
		// lastKey throws on an empty map, hence the size check. The result is the entry with the
		// highest line number.
		if (_map.size() == 0) return null;
		else return _map.get(_map.lastKey());
	}

	@Override
	public synchronized String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("SkipInfo(").append(_lines).append(')');
		Iterator<Item> it = _map.values().iterator();
		while (it.hasNext()) {
			Item item = it.next();
			buf.append("\n\tLine=").append(item.getLineNumber()).append(", Byte=").append(item.getByteCount());
		}

		return buf.toString();
	}
}

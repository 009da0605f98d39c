package com.pelvonia.asteria.log.parser;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 검색 결과 목록
 */
public class SearchResult implements Serializable {

	private long _startLineNumber = 1;
	private long _endLineNumber = -1;
	private boolean _isReverse = false;
	private long _readCnt = -1;
	private int _pageSize;
	private boolean _bNew;
	private LogItem[] _list1 = null;
	private LogItem[] _list2 = null;
	private int _idx1 = 0;
	private int _idx2 = 0;
	private PageInfo _pageInfo = null;

	static final long serialVersionUID = -3890926746306189900L;

	/**
	 * 검색 결과 목록을 생성한다.
	 *
	 * @param pageSize 페이지 크기(단위:줄수)
	 * @param pageCapacity 페이지 개수
	 * @param bNew true:최신순, false:오래된순
	 * @param bCount 전체 카운트를 계산할지 여부
	 */
	public SearchResult(int pageSize, int pageCapacity, boolean bNew, boolean bCount) {
		this(pageSize, pageCapacity, bNew, bCount, false);
	}

	/**
	 * 검색 결과 목록을 생성한다.
	 *
	 * @param pageSize 페이지 크기(단위:줄수)
	 * @param pageCapacity 페이지 개수
	 * @param bNew true: 최신순으로 가져옴(tail), false: 오래된순으로 가져옴(head)
	 * @param bCount 전체 카운트를 계산할지 여부
	 * @param isReverse 역순 로그 파일을 읽어 들이는지 여부
	 */
	public SearchResult(int pageSize, int pageCapacity, boolean bNew, boolean bCount, boolean isReverse) {
		_pageSize = pageSize;
		_bNew = bNew;
		_list1 = new LogItem[pageSize];

		if (bCount) _pageInfo = new PageInfo(pageSize, pageCapacity);

		_isReverse = isReverse;
	}

	/**
	 * 시작 라인 번호를 반환한다.
	 */
	public long getStartLineNumber() {
		return _startLineNumber;
	}		

	/**
	 * 시작 라인 번호를 지정한다.
	 */
	void setStartLineNumber(long n) {
		_startLineNumber = n;
	}

	/**
	 * 종료 라인 번호를 반환한다.
	 * @return 종료 라인 번호
	 */
	public long getEndLineNumber() {
		return _endLineNumber;
	}

	/**
	 * 종료 라인 번호를 지정한다.
	 */
	void setEndLineNumber(long n) {
		_endLineNumber = n;
	}

	/**
	 * 페이지 크기를 반환한다.
	 * @return 페이지 크기
	 */
	public int getPageSize() {
		return _pageSize;
	}

	/**
	 * 로그 메시지 한 개를 추가한다.
	 * @param item 로그 메시지 객체
	 */
	void add(LogItem item) {
		// The first pageSize items always fill _list1. Later items are kept only in tail mode, as
		// a rolling window, or in head mode only to count pages when _pageInfo exists.
		if (_idx1 < _pageSize) { // head
			// A page is counted on its first item.
			if (_idx1 == 0 && _pageInfo != null) _pageInfo.addPage(item);
			_list1[_idx1++] = item;
		}
		else {
			if (_bNew) { // tail
				if (_list2 == null) {
					_list2 = new LogItem[_pageSize];
					if (_pageInfo != null) _pageInfo.addPage(item);
				}
				else if (_idx2 == _pageSize) {
					LogItem[] temp = _list1;
					_list1 = _list2;
					_list2 = temp;
					_idx2 = 0;
					if (_pageInfo != null) _pageInfo.addPage(item);
				}

				_list2[_idx2++] = item;
			}
			else { // head
				if (_pageInfo != null) {
					if (_list2 == null) {
						_list2 = new LogItem[_pageSize];
						_pageInfo.addPage(item);
					}
					else if (_idx2 == _pageSize) {
						// Head mode keeps only the first page. This buffer is overwritten just so
						// that page boundaries can be counted.
						_idx2 = 0;
						_pageInfo.addPage(item);
					}

					_list2[_idx2++] = item;
				}
			}
		}
	}

	/**
	 * 검색이 종료됬을 때 호출한다.
	 */
	void end() {
		if (_list2 != null) {
			if (_bNew) {
				if (_idx2 == _pageSize) {
					_list1 = _list2;
				}
				else {
					// Rebuild the newest pageSize items in order: the rest of _list1 from _idx2,
					// then _list2 up to _idx2. E.g. pageSize 3, items 1..8: _list1 [4,5,6], _list2
					// [7,8,3], _idx2 2 gives [6,7,8].
					LogItem[] temp = new LogItem[_pageSize];
					System.arraycopy(_list1, _idx2, temp, 0, _pageSize - _idx2);
					System.arraycopy(_list2, 0, temp, _pageSize - _idx2, _idx2);
					_list1 = temp;
					_list2 = null;
				}
			}

			_list2 = null;
		}
		else if (_idx1 < _pageSize) {
			// Fewer items than a page, so trim the array to leave no null slots in the page.
			LogItem[] temp = new LogItem[_idx1];
			System.arraycopy(_list1, 0, temp, 0, _idx1);
			_list1 = temp;
		}
	}

	/**
	 * 전체 페이지 개수 정보를 반환한다.
	 * @return PageInfo 페이지 개수 정보 or null
	 */
	public PageInfo getPageInfo() {
		return _pageInfo;
	}

	/**
	 * 조회된 페이지를 반환한다.
	 * @return LogPage 페이지
	 */
	public LogPage getLogPage() {
		// _readCnt stays -1 unless setReadCnt was called.
		if (_isReverse) return new ReverseLogPage(Arrays.asList(_list1), _readCnt);
		else return new LogPage(Arrays.asList(_list1));
	}

	/**
	 * 조회된 로그가 페이지 길이만큼 가득찬 여부를 반환한다.
	 * @return true: 가득찬 경우
	 */
	public boolean isFill() {
		return _idx1 == _pageSize;
	}

	/**
	 * 객체를 파일로 출력할 때의 메소드
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * 역순 페이지 생성에 사용할 읽은 개수를 지정한다.
	 * @param readCnt 읽은 개수
	 */
	public void setReadCnt(long readCnt) {
		_readCnt = readCnt;
	}
}

package com.pelvonia.asteria.warp.mc.client;

import java.util.List;

/**
 * <pre>
 * 시스템 DB, 상태 DB, 실행로그 DB 조회 결과를 담고 있는 DB Result
 * </pre>
 */
public class DBResult {

	//첫번째 TR 은 Column 타이틀 정보를 담는다.
	private List<ColumnInfo> cols = null;

	//MC DB 정보
	private SearchInfo<String[]> info = null;

	/**
	 * 생성자
	 * @param cols
	 * @param info
	 */
	public DBResult(List<ColumnInfo> cols, SearchInfo<String[]> info) {
		// Both values are stored as given. getRecord needs info to be non-null.
		this.cols = cols;
		this.info = info;
	}

	/**
	 * HeaderColumn 을 반환한다.
	 * @return
	 */
	public List<ColumnInfo> getHeaderColumn() {
		return cols;
	}

	/**
	 * 테이블 전체 정보를 반환한다.
	 * @return
	 */
	public SearchInfo<String[]> getInfo() {
		return info;
	}

	/**
	 * 불러온 레코드 정보만 반환한다.
	 * @return
	 */
	public List<String[]> getRecord() {
		return info.getRecord();
	}

	@Override
	public String toString() {
		return "[" + cols + "][" + info + "]";
	}
	
}

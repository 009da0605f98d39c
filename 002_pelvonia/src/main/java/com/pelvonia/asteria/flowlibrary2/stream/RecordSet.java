package com.pelvonia.asteria.flowlibrary2.stream;

/**
 * Gives the record at the current cursor and the total record count.
 */
public interface RecordSet {

	/**
	 * 현재 커서 래코드 반환
	 * @return {@link Record}객체
	 * @throws StreamException
	 */
	public Record getRecord() throws StreamException;
	
	/**
	 * 레코드 카운트 리턴
	 * @return 레코드카운트
	 * @throws StreamException
	 */
	public int getRecordCount() throws StreamException;
	
}

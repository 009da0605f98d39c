package com.pelvonia.asteria.tm.provider;

import com.pelvonia.asteria.tm.event.RefreshListener;

/**
 * connection list interface
 */
public interface ConnectionListProvider {

	/**
	 * 접속정보(connection list)를 반환한다.
	 * 
	 * @param dbname - db name
	 * @return 접속이름 리스트
	 */
	public String[] getConnectionNames(String dbname);
	
	/**
	 * refresh 리스너를 등록한다.
	 */
	public void addRefreshListener(RefreshListener l);
	
	/**
	 * refresh 리스너를 제거한다.
	 */
	public void removeRefreshListener(RefreshListener l);

}

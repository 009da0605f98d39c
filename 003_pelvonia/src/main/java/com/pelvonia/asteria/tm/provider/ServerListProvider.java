package com.pelvonia.asteria.tm.provider;

import com.pelvonia.asteria.gui.login.ServerInfo;

/**
 * 등록된 Asteria server들의 접속정보를 제공하는 인터페이스이다.
 */
public interface ServerListProvider {
	
	/**
	 * 등록된 server 개수를 반환한다.
	 */
	public int getServerCount();
	
	/**
	 * 등록된 server의 접속정보를 반환한다.
	 */
	public ServerInfo getServerInfo(int index);

}

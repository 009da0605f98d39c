package com.pelvonia.asteria.tm.provider;

import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.gui.login.ServerInfo;

/**
 * Asteria server의 접속정보와 로그인정보를 제공한다.
 */
public interface ServerInfoProvider {
	
	/**
	 * server info 정보를 반환한다.
	 */
	public ServerInfo getServerInfo();
	/**
	 * server ip address name을 반환한다.
	 */
	public String getServerName();
	
	/**
	 * server port HTTP를 반환한다.
	 */
	public int getServerPortHttp();
	
	/**
	 * server port HTTPS를 반환한다.
	 */
	public int getServerPortHttps();
	
	/**
	 * server가 HTTP를 지원하는지 여부를 반환한다.
	 */
	public boolean isHttpSupported();
	
	/**
	 * server가 HTTPS를 지원하는지 여부를 반환한다.
	 */
	public boolean isHttpsSupported();

	/**
	 * context path를 반환한다.
	 */
	public String getContextPath();
	
	/**
	 * user name을 반환한다.
	 */
	public String getUserName();
	
	/**
	 * 현재 이 서버에 로그인되어있는지 정보를 반환한다.
	 */
	public boolean isLoggedIn();
	
	/**
	 * 서버에 대한 flow deploy client를 반환한다.
	 */
	public FlowDeployClient getClient();

}

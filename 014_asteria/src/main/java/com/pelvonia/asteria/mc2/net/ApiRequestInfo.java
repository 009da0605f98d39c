package com.pelvonia.asteria.mc2.net;

/**
 * API のリクエストに対して保管する情報を所持するクラスです。
 * 
 * 
 */
public class ApiRequestInfo {
	
	private String _schema;
	private String _serverName;
	private int _serverPort;
	private String _contextPath;
	
	/**
	 * AbstractApiCall joins contextPath directly to each API path, e.g. "/mc" + "/api/info/show".
	 */
	public ApiRequestInfo(String schema, String serverName, int serverPort, String contextPath) {
		_schema = schema;
		_serverName = serverName;
		_serverPort = serverPort;
		_contextPath = contextPath;
	}
	
	public String getSchema() {
		return _schema;
	}
	public String getServerName() {
		return _serverName;
	}
	public int getServerPort() {
		return _serverPort;
	}
	public String getContextPath() {
		return _contextPath;
	}
	
}

package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ProxyXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

/**
 * The RestController class for handling proxy-related API requests.
 * <p>
 * The ProxyController class provides REST API endpoints for reading and updating the proxy configuration.
 * </p>
 * @see        ControllerBase
 */
@McApiRoleClass(roles={McAccessRole.ADMINISTRATOR})
public class ProxyController extends ControllerBase {

	/**
	 * Retrieves the proxy configuration.
	 * <p>
	 * This method reads the HTTP, HTTPS, FTP and SFTP proxy settings. Passwords are not returned.
	 * <pre>
	 * {@code
	 *   {
	 *     "http": {"serverName": serverName, "port": portNumber, "realm": realm, "userName": userName},
	 *     "https": {"serverName": serverName, "port": portNumber, "realm": realm, "userName": userName},
	 *     "ftp": {"serverName": serverName, "port": portNumber, "userName": userName, "proxyType": proxyType},
	 *     "sftp": {"serverName": serverName, "port": portNumber, "userName": userName, "proxyType": proxyType},
	 *   }
	 * }
	 * </pre>
	 * @throws RestException if a configuration error occurs while retrieving the proxy configuration.
	 */
	@Api(url = "/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void get() throws RestException {
		// The start is logged even if reading the configuration then fails.
		this.logInfo(2301, false);
		try {
			ProxyXconf proxyXconf = ConfigurationUtils.getProxyXconf();

			DataMap dataMap = new DataMap();
			// The http and https sections carry a realm; ftp and sftp carry a proxyType instead.
			// No password is ever put into the response.
			dataMap.putDataMap("http", getProxyConfigurationMap(proxyXconf.getHttpProxy()));
			dataMap.putDataMap("https", getProxyConfigurationMap(proxyXconf.getHttpsProxy()));
			dataMap.putDataMap("ftp", getFtpProxyConfigurationMap(proxyXconf.getFtpProxy()));
			dataMap.putDataMap("sftp", getFtpProxyConfigurationMap(proxyXconf.getSftpProxy()));
			this.getContext().setResponseContents(new SuccessResponse(dataMap));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (DataParseException e) {
			// A DataParseException while building the maps is reported as 5003; configuration
			// errors pass through without a code of their own.
			throw new RestException(5003, e);
		}
		this.logInfo(2302, false);
	}

	/**
	 * Updates the proxy configuration.
	 * <p>
	 * This method updates the HTTP, HTTPS, FTP and SFTP proxy settings from the request body and writes
	 * the configuration. A password is only changed when it is present in the request.
	 * <p>Request Example{@code
	 *                    {"http":{"serverName":"proxy1.example","realm":"realm1","password":"...","port":8081,"userName":"user1"},
	 *                    "https":{"serverName":"proxy2.example","realm":"realm2","password":"...","port":8082,"userName":"user2"},
	 *                    "ftp":{"serverName":"proxy4.example","password":"...","port":8084,"userName":"user4","proxyType":"TCP"},
	 *                    "sftp":{"serverName":"proxy5.example","password":"...","port":8085,"userName":"user5","proxyType":"HTTP"}}
	 * }
	 * <p>Response Example{@code
	 * 	                  {"result":"SUCCESS","data":{}}
	 * }
	 * @throws RestException if a configuration or proxy type error occurs during the update process.
	 * @see ControllerBase#getRequestContentsAsDataMap()
	 */
	@Api(url = "/set", httpMethod = HttpMethod.POST)
	public void set() throws RestException {
		this.logInfo(2303, false);
		try{
			// The body is read before the configuration, so an unreadable body fails before any
			// configuration is loaded.
			DataMap requestDataMap = this.getRequestContentsAsDataMap();
			ProxyXconf proxyXconf = ConfigurationUtils.getProxyXconf();

			// All four sections are required. A missing or incomplete section aborts with 2102
			// before write() is reached, so this request writes nothing.
			setProxyConfiguration(requestDataMap, "http", proxyXconf.getHttpProxy());
			setProxyConfiguration(requestDataMap, "https", proxyXconf.getHttpsProxy());
			setFtpProxyConfiguration(requestDataMap, "ftp", proxyXconf.getFtpProxy());
			setFtpProxyConfiguration(requestDataMap, "sftp", proxyXconf.getSftpProxy());

			// Written once, only after all four sections were applied.
			proxyXconf.write();
			DataMap dataMap = new DataMap();
			this.getContext().setResponseContents(new SuccessResponse(dataMap));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (IllegalStateException e) {
			// Any IllegalStateException raised while applying or writing the sections is reported
			// as 2103.
			throw new RestException(2103, e);
		}
		this.logInfo(2304, false);
	}

	// Builds the http/https shape; the password is left out on purpose.
	private DataMap getProxyConfigurationMap(ProxyXconfContents proxy) throws ConfigurationException, DataParseException {
		DataMap dataMap = new DataMap();
		dataMap.putString("serverName", proxy.getServerName());
		dataMap.putNumber("port", proxy.getPort());
		dataMap.putString("realm", proxy.getRealm());
		dataMap.putString("userName", proxy.getUserName());
		return dataMap;
	}

	private void setProxyConfiguration(DataMap requestData, String key, ProxyXconfContents proxy) throws RestException {
		try {
			// Fields are applied one by one. If a required one is missing, the fields before it
			// have already been set on this proxy object.
			DataMap proxyData = requestData.getDataMap(key, true);
			proxy.setServerName(proxyData.getString("serverName", true));
			proxy.setPort(proxyData.getNumber("port", true));
			proxy.setRealm(proxyData.getString("realm", true));
			proxy.setUserName(proxyData.getString("userName", true));
			// The password is optional. If it is absent, the stored password stays; if it is
			// present, it replaces the stored one.
			String password = proxyData.getString("password");
			if( password != null ) {
				proxy.setPassword(password);
			}
		} catch (DataException e) {
			throw new RestException(2102, e);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
	}

	// Builds the ftp/sftp shape: proxyType replaces realm, and the password is left out.
	private DataMap getFtpProxyConfigurationMap(ProxyXconfContents proxy) throws ConfigurationException, DataParseException {
		DataMap dataMap = new DataMap();
		dataMap.putString("serverName", proxy.getServerName());
		dataMap.putNumber("port", proxy.getPort());
		dataMap.putString("userName", proxy.getUserName());
		dataMap.putString("proxyType", proxy.getProxyType());
		return dataMap;
	}

	private void setFtpProxyConfiguration(DataMap requestData, String key, ProxyXconfContents proxy) throws RestException {
		try {
			DataMap proxyData = requestData.getDataMap(key, true);
			proxy.setServerName(proxyData.getString("serverName", true));
			proxy.setPort(proxyData.getNumber("port", true));
			proxy.setUserName(proxyData.getString("userName", true));
			String password = proxyData.getString("password");
			if( password != null ) {
				proxy.setPassword(password);
			}
			// proxyType is required and is set last, after the password.
			proxy.setProxyType(proxyData.getString("proxyType", true));
		} catch (DataException e) {
			throw new RestException(2102, e);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
	}
}

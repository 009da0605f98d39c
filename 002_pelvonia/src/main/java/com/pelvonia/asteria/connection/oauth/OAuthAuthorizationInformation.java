/*
 * Splits an OAuth authorization URL into its base address and the query parameters a client needs.
 * It also builds proxy settings from the connection entry when a proxy server and a valid port are
 * configured.
 */
package com.pelvonia.asteria.connection.oauth;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class OAuthAuthorizationInformation {
	private String _url;
	private String _scope;
	private String _accessType;
	private String _prompt;
	private String _clientId;
	private String _responseType;
	private String _redirectUri;
	
	private ProxyInfo _proxyInfo;
	
	public OAuthAuthorizationInformation(String authorizationUrl, ConnectionEntry entry) {
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(new URI(authorizationUrl), StandardCharsets.UTF_8);
			// Collectors.toMap throws IllegalStateException if a parameter name appears twice, and
			// nothing here catches that.
			Map<String, String> map = params.stream().collect(
					Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));

			_url = authorizationUrl.substring(0, authorizationUrl.indexOf("?"));
			_scope = map.get("scope");
			_accessType = map.get("access_type");
			_prompt = map.get("prompt");
			_clientId = map.get("client_id");
			_responseType = map.get("response_type");
			_redirectUri = map.get("redirect_uri");
			
			String proxyServer = entry.getValue("ProxyServer");
			if (!StringUtil.isEmpty(proxyServer)) {
				String proxyPortString = entry.getValue("ProxyPort");
				if (!StringUtil.isEmpty(proxyPortString)) {
					try {
						int proxyPort = Integer.parseInt(proxyPortString);
						// Only ports from 0 to 65535 are accepted. An out-of-range or non-numeric
						// port leaves _proxyInfo null, as does an empty server or port.
						if (0 <= proxyPort && proxyPort <= 65535) {
							String ProxyUser = entry.getValue("ProxyUser");
							String ProxyPassword = entry.getValue("ProxyPassword");

							_proxyInfo = new ProxyInfo(proxyServer, proxyPort, null, ProxyUser, ProxyPassword);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public String getUrl() { return _url; }
	public String getScope() { return _scope; }
	public String getAccessType() { return _accessType; }
	public String getPrompt() { return _prompt; }
	public String getClientId() { return _clientId; }
	public String getResponeType() { return _responseType; }
	public String getRedirectUri() { return _redirectUri; }
	public ProxyInfo getProxyInfo() { return _proxyInfo; }
}

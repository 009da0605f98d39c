/*
 * Pairs an HTTP and an HTTPS proxy endpoint read from ProxyXconf, with a useSame flag that makes
 * the HTTPS getter return the HTTP endpoint.
 */
package com.pelvonia.asteria.initialsetting.controller.model;

import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ProxyXconf;

public class ProxyModel {

	private ProxyHostModel http;
	private ProxyHostModel https;
	private boolean useSame = false;

	public ProxyModel(ProxyHostModel http, ProxyHostModel https) {
		// The two-argument form keeps the two endpoints separate.
		this(http, https, false);
	}

	public ProxyModel(ProxyHostModel http, ProxyHostModel https, boolean isSame) {
		this.http = http;
		this.https = https;
		this.useSame = isSame;
	}

	public static ProxyModel valueOf(ProxyXconf xconf) throws ConfigurationException, DataParseException {
		ProxyHostModel httpProxy = ProxyHostModel.valueOf( xconf.getHttpProxy() );
		ProxyHostModel httpsProxy = ProxyHostModel.valueOf( xconf.getHttpsProxy() );
		return new ProxyModel( httpProxy, httpsProxy );
	}

	public ProxyHostModel getHttpProxy() {
		return http;
	}

	public ProxyHostModel getHttpsProxy() {
		// With useSame set, the HTTPS field is ignored here, though isEmpty still checks it.
		return useSame ? http : https;
	}

	// httpもhttpsも情報は空である場合にtrueを返す。
	public boolean isEmpty() {
		// A null endpoint counts as empty; one non-empty endpoint of the two makes the whole proxy
		// non-empty.
		boolean isEmpty = true;
		if( http != null && !http.isEmpty() ){
			isEmpty = false;
		}
		if( https != null && !https.isEmpty() ) {
			isEmpty = false;
		}
		return isEmpty;
	}
}

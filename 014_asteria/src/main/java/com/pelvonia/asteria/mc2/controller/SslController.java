/*
 * Renders the SSL settings pages for server and client certificates and the CA lists used for
 * client and server authentication. Certificate pages share cert.vm and query an "exist" endpoint;
 * authentication pages share auth.vm and query a CA list endpoint. Each page stores "type" and
 * "jsType" so the shared templates know which side they show.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class SslController extends ControllerBase{
	public SslController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.ssl);
	}

	public void serverCert() throws McException {
		store("secondMenu", SslSettingsMenu.serverCert);
		ApiGet get = new ApiGet("/certificate/server/exist");
		callApi(get, "/settings/ssl/cert.vm");
		// For certificate pages type and jsType name the same side as the endpoint queried.
		store("jsType", "server");
		store("type", "server");
	}

	public void clientAuth() throws McException {
		store("secondMenu", SslSettingsMenu.clientAuth);
		ApiGet get = new ApiGet("/certificate/server/ca/list");
		callApi(get, "/settings/ssl/auth.vm");
		// Client authentication reads the server's CA list, so type stays "server" while jsType is
		// "client".
		store("jsType", "client");
		store("type", "server");
	}

	public void clientCert() throws McException {
		store("secondMenu", SslSettingsMenu.clientCert);
		ApiGet get = new ApiGet("/certificate/client/exist");
		callApi(get, "/settings/ssl/cert.vm");
		store("jsType", "client");
		store("type", "client");
	}

	public void serverAuth() throws McException {
		store("secondMenu", SslSettingsMenu.serverAuth);
		ApiGet get = new ApiGet("/certificate/client/ca/list");
		callApi(get, "/settings/ssl/auth.vm");
		// Server authentication reads the client's CA list, so type is "client" while jsType is
		// "server".
		store("jsType", "server");
		store("type", "client");
	}
}

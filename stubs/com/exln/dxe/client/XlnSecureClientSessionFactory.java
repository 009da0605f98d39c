/*
 * Stand-in for the eXcelon DXE client API (com.exln.dxe), which no public registry serves. Only the
 * members that ExcelonConnection calls are present. There is no DXE client here, so asking for a
 * session reports that the server cannot be reached.
 */
package com.exln.dxe.client;

import com.exln.dxe.Session;
import com.exln.dxe.XlnLogin;

import java.io.IOException;

public class XlnSecureClientSessionFactory {

	public static Session getSession(String server, int port, XlnLogin login) throws IOException {
		return XlnClientSessionFactory.getSession(server, port);
	}
}

/*
 * Parses a URL string and converts a host that is not entirely printable ASCII to its ASCII form
 * with IDN.toASCII. Syntax errors surface as MalformedURLException.
 */
package com.pelvonia.asteria.util;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Idn {

	private static final String MATCH_ASCII = "^[\\u0020-\\u007E]+$";

	public static URL getURL(String url) throws MalformedURLException {
		try {
			URL preUrl = new URI(url).toURL();

			String host = preUrl.getHost();
			if(host.matches(MATCH_ASCII)) return preUrl;

			// The rebuilt URL keeps scheme, port, path and query, and passes null for user info
			// and fragment.
			URL idnUrl = new URI(preUrl.getProtocol(), null, IDN.toASCII(host), preUrl.getPort(), preUrl.getPath(), preUrl.getQuery(), null).toURL();
			return idnUrl;

		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new MalformedURLException(e.toString());
		}
	}
}

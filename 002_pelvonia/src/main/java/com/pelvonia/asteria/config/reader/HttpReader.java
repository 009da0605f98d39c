/*
 * Reads configuration from a URL with an HTTP GET. The connection is opened lazily in
 * initInputStream, on the first getInputStream call.
 */
package com.pelvonia.asteria.config.reader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpReader extends ConfigurationReader
{
	private URL _url 		= null;

	public HttpReader(String url) throws MalformedURLException
	{
		_url = new URL(url);
	}

	public HttpReader(URL url)
	{
		_url = url;
	}
	
	protected void initInputStream() throws ConfigurationReadException
	{
		try
		{
			// Any IOException while connecting or fetching becomes id 2003, with the URL as its
			// argument.
			HttpURLConnection conn = (HttpURLConnection)_url.openConnection();
			conn.setRequestMethod("GET");
			setInputStream(conn.getInputStream());
		}
		catch (IOException e)
		{
			throw new ConfigurationReadException(2003,
							_url.toString(), e);
		}
	}
}

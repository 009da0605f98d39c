/*
 * Holds a url and path pair that is compared by value.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

public class ConnectionReference
{
	private String _url = "";
	private String _path = "";
	
	public ConnectionReference(String url, String path)
	{
		_url = url;
		_path = path;
	}

	public String getUrl()
	{
		return _url;
	}

	public String getPath()
	{
		return _path;
	}
	
	/**
	 * Matches only when both strings are equal; cr must not be null.
	 */
	public boolean equals(ConnectionReference cr)
	{
		return (cr.getUrl().equals(_url) && cr.getPath().equals(_path));
	}
}

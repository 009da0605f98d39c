package com.pelvonia.asteria.flowbuilder2.stream.field;

/**
 * A namespace declaration of an XML field definition: a prefix bound to a URI. Two namespaces are
 * equal when both prefix and URI are equal, so definitions with the same declarations compare
 * equal.
 */
public class Namespace implements Cloneable
{
	private String _prefix;
	private String _uri;

	public Namespace(String prefix, String uri)
	{
		_prefix = prefix;
		_uri = uri;
	}

	public String getPrefix() { return _prefix; }
	public void setPrefix(String prefix) { _prefix = prefix; }

	public String getURI() { return _uri; }
	public void setURI(String uri) { _uri = uri; }

	public Object clone()
	{
		return new Namespace(_prefix, _uri);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Namespace)) {
			return false;
		}
		Namespace ns = (Namespace)o;
		return equals(_prefix, ns._prefix) && equals(_uri, ns._uri);
	}

	private static boolean equals(String s1, String s2)
	{
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public int hashCode()
	{
		return (_prefix == null ? 0 : _prefix.hashCode()) * 31 + (_uri == null ? 0 : _uri.hashCode());
	}

	/** "prefix=uri", as in an xmlns declaration. */
	public String toString()
	{
		return _prefix + "=" + _uri;
	}
}

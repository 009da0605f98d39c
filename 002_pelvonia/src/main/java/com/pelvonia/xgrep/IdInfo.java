/*
 * Describes where an element's identifying value comes from: an attribute (TYPE_ATTRIBUTE) or a
 * child element's text (TYPE_ELEMENT), named by namespace and local name. XGrep maps element names
 * to these.
 */
package com.pelvonia.xgrep;

import java.io.Serializable;

public class IdInfo implements Serializable {
	public static int TYPE_ELEMENT = 1;
	public static int TYPE_ATTRIBUTE = 2;

	private String _nsuri;
	private String _localname;
	private String _qname;
	private int _type = TYPE_ATTRIBUTE;

	public IdInfo(String nsuri, String localname, int type) {
		this(nsuri, localname, localname, type);
	}

	public IdInfo(String nsuri, String localname, String qname, int type) {
		_nsuri = nsuri;
		_localname = localname;
		// A null qname falls back to the local name.
		if (qname != null)
			_qname = qname;
		else
			_qname = localname;
		_type = type;
	}

	public int getType() {
		return _type;
	}

	public String getNamespaceURI() {
		return _nsuri;
	}

	public String getLocalName() {
		return _localname;
	}

	public String getQName() {
		return _qname;
	}

	/**
	 * Equality uses type, namespace and local name only; the qualified name is ignored, so infos
	 * differing only in prefix are equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof IdInfo) {
			IdInfo info = (IdInfo) o;
			return _type == info._type && (_nsuri != null ? _nsuri.equals(info._nsuri) : info._nsuri == null) && _localname.equals(info._localname);
		}
		return false;
	}

	public int hashCode() {
		int ret = _localname.hashCode();
		if (_nsuri != null)
			ret += _nsuri.hashCode();
		return ret;
	}

	static final long serialVersionUID = -6822048091713231415L;
}

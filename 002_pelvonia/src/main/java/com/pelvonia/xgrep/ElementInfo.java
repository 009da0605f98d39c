/*
 * Holds one element's namespace URI, local name and optional qualified name, plus an id descriptor
 * and id value that only same-package code can set, and a free caller-owned parameter. toString
 * prints the qualified name, or the canonical name built from URI and local name, then a bracketed
 * id predicate.
 */
package com.pelvonia.xgrep;

import java.io.Serializable;

public class ElementInfo implements Serializable {
	static final long serialVersionUID = 2805224338657751565L;

	private String _nsuri;
	private String _localname;
	private String _qname;
	private Object _param = null;

	private IdInfo _idInfo = null;
	private String _idValue = null;

	public ElementInfo(String nsuri, String localname) {
		// A null qualified name makes toString use the canonical name instead.
		this(nsuri, localname, null);
	}

	public ElementInfo(String nsuri, String localname, String qname) {
		_nsuri = nsuri;
		_localname = localname;
		_qname = qname;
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

	public IdInfo getIdInfo() {
		return _idInfo;
	}

	void setIdInfo(IdInfo info) {
		_idInfo = info;
	}

	public String getIdValue() {
		return _idValue;
	}

	void setIdValue(String value) {
		_idValue = value;
	}

	public Object getParam() {
		return _param;
	}

	public void setParam(Object o) {
		_param = o;
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		if (_qname != null) {
			buf.append(_qname);
		}
		else {
			buf.append(XGrep.getCanonicalName(_nsuri, _localname));
		}
		// The brackets appear only when both id fields are set. For example, qname "item" with
		// attribute id "code" and value "7" gives item[@code="7"]. Any other id type gives empty
		// brackets.
		if (_idInfo != null && _idValue != null) {
			buf.append('[');
			if (_idInfo.getType() == IdInfo.TYPE_ATTRIBUTE) {
				buf.append('@').append(_idInfo.getQName()).append("=\"").append(_idValue).append("\"");
			} else if (_idInfo.getType() == IdInfo.TYPE_ELEMENT) {
				buf.append(_idInfo.getQName()).append("=\"").append(_idValue).append("\"");
			}
			buf.append(']');
		}
		return buf.toString();
	}
}

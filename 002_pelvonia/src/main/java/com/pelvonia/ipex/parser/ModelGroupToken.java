/*
 * A group of element content tokens kept in insertion order. They are joined either as
 * alternatives (OR) or as a sequence (SEQ), and SEQ is the default until setConnectionType changes
 * it.
 */
package com.pelvonia.ipex.parser;

import java.util.ArrayList;

public class ModelGroupToken extends ElementContentToken {
	public static final short OR = 1;
	public static final short SEQ = 2;

	private ArrayList<ElementContentToken> _vecContent;
	private short _connectionType;

	public ModelGroupToken() {
		_vecContent = new ArrayList<ElementContentToken>();
		_connectionType = SEQ;
	}

	@Override
	public short getType() {
		// Every group token reports the fixed type code 1, whatever its connection type.
		return 1;
	}

	public void addToken(ElementContentToken token) {
		_vecContent.add(token);
	}

	public void setConnectionType(short type) {
		_connectionType = type;
	}

	public short getConnectionType() {
		return _connectionType;
	}

	public ArrayList<ElementContentToken> getContent() {
		return _vecContent;
	}
}

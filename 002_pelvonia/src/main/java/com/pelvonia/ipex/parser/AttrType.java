/*
 * Holds an attribute's declared type as one of the short codes below. When the type is an
 * enumeration, it also keeps the list of allowed values, which addEnum fills in order.
 */
package com.pelvonia.ipex.parser;

import java.util.ArrayList;

public class AttrType {
	public static final short CDATA = 1;
	public static final short ID = 2;
	public static final short IDREF = 3;
	public static final short IDREFS = 4;
	public static final short ENTITY = 5;
	public static final short ENTITIES = 6;
	public static final short NMTOKEN = 7;
	public static final short NMTOKENS = 8;
	public static final short NOTATION = 9;
	public static final short ENUM = 10;

	private short _type;
	private ArrayList<String> _vecEnum;

	public AttrType(short type) {
		_type = type;
		_vecEnum = new ArrayList<String>();
	}

	public void addEnum(String value) {
		_vecEnum.add(value);
	}

	public boolean isEnumEmpty() {
		return _vecEnum.isEmpty();
	}

	public short getType() {
		return _type;
	}

	/**
	 * Returns the stored list itself, so any change the caller makes to it also changes this
	 * object.
	 */
	public ArrayList<String> getEnum() {
		return _vecEnum;
	}
}

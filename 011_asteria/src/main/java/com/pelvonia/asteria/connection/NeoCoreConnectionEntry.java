package com.pelvonia.asteria.connection;

/**
 * Connection entry of the NeoCore XML database type. The designer only tells it apart by type
 * (for its icon); it carries no settings of its own beyond those of ConnectionEntry.
 */
public class NeoCoreConnectionEntry extends ConnectionEntry {

	/**
	 * タイプ名
	 */
	public static final String TYPE = "NeoCoreConnection";

	public NeoCoreConnectionEntry() {
		super();
	}

	/**
	 * @param name 接続名
	 */
	public NeoCoreConnectionEntry(String name) {
		super(TYPE, name);
	}
}

/*
 * Holds a record id and its revision number, set in the constructor and never changed afterwards.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

public class KintoneId {
	private long _id;
	private long _revision;

	public KintoneId(long id, long revision) {
		_id = id;
		_revision = revision;
	}
	public long getId() { return _id; }
	public long getRevision() { return _revision; }
}

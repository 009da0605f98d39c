/*
 * Immutable record id and revision pair, both set once in the constructor and read through
 * getters.
 */
package com.pelvonia.asteria.connection.kintone;

/**
 * Response of REST API
 */
public class Response {
	/** レコードID */
	private long _id;

	/** レコードリビジョン */
	private long _revision;

	public Response(long _id, long _revision) {
		this._id = _id;
		this._revision = _revision;
	}

	public long getId() {
		return this._id;
	}

	public long getRevision() {
		return this._revision;
	}
}

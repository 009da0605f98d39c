/*
 * Holds an id and revision pair, set once by the constructor, since there are no setters.
 */
package com.cybozu.kintone.database;

public class Response {

    private long _id;
    private long _revision;

    public Response(long id, long revision) {
        _id = id;
        _revision = revision;
    }

    public long getId() {
        return _id;
    }

    public long getRevision() {
        return _revision;
    }

}

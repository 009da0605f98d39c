package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

/**
 * Holds the name and creation date of a bucket.
 */
public class Bucket {

    private String _name = null;
    private String _createDate = null;

    /**
     * Both values are kept exactly as given; the creation date stays an unparsed string.
     */
    public Bucket(String name, String createDate) {
        this._name = name;
        this._createDate = createDate;
    }

    public String getName() {
        return _name;
    }

    public String getCreateDate() {
        return _createDate;
    }

}

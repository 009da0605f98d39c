/*
 * Holds the settings for JSON streams: on top of the inherited text settings, whether output is
 * indented and which indent style to use. Each new instance starts with UTF-8 encoding, indenting
 * off and the two-space style.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

/**
 * JSONデータ用ストリームプロパティクラス
 */
public class StreamPropertiesJSON extends StreamPropertiesText {
    /** serialVersionUID */
    private static final long serialVersionUID = 4346952693017851223L;

    /**
     * エンコード文字
     */
    private static final String ENCODING = "utf-8";

    /** インデントするかどうか */
    private boolean _indent = false;

    /** インデントの種類 */
    private StreamDataJSON.INDENT_TYPE _indentType = StreamDataJSON.INDENT_TYPE.SPACE2;

    /**
     * コンストラクタ
     */
    public StreamPropertiesJSON() {
        // Goes through the inherited setter, so getEncoding returns "utf-8" until a caller changes
        // it.
        super.setEncoding(ENCODING);
    }

    /**
     * インデントするかどうかを取得する。
     * @return インデントするかどうか
     */
    public boolean isIndent() {
        return _indent;
    }

    /**
     * インデントするかどうかを設定する。
     * @param indent インデントするかどうか
     */
    public void setIndent(boolean indent) {
        this._indent = indent;
    }

    /**
     * インデント種類を取得する。
     * @return インデント種類。
     */
    public StreamDataJSON.INDENT_TYPE getIndentType() {
        return _indentType;
    }

    /**
     * インデント種類を設定する。
     * @param type インデント種類。
     */
    public void setIndentType(StreamDataJSON.INDENT_TYPE type) {
        _indentType = type;
    }
}

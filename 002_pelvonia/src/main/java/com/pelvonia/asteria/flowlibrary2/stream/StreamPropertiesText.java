/*
 * Base settings for character-based streams: a character encoding name, which is null until set,
 * and a line-feed choice that starts as LineFeed.SYSTEM. The JSON settings build on it.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

public class StreamPropertiesText extends StreamProperties {

    /** serialVersionUID */
    private static final long serialVersionUID = -884197331189512405L;

    /** 文字エンコード */
    private String   _encoding  = null;
    
    /** 改行コード */
    private transient LineFeed _linefeed = LineFeed.SYSTEM;
    
    /**
     * 文字エンコードを取得する。
     * 
     * @return 文字エンコード
     */
    public String getEncoding() {
        return _encoding;
    }
    
    /**
     * 文字エンコードを設定する。
     * 
     * @param encoding 文字エンコード
     */
    public void setEncoding(String encoding) {
        _encoding = encoding;
    }
    
    /**
     * 改行コードを返す。
     * 
     * @return 改行コード
     */
    public LineFeed getLineFeed() {
        return _linefeed;
    }
    
    /**
     * 改行コードを設定する。
     * 
     * @param linefeed 改行コード
     */
    public void setLineFeed(LineFeed linefeed) {
        // The line-feed field is transient, so it is left out when the object is serialized.
        this._linefeed = linefeed;
    }
}

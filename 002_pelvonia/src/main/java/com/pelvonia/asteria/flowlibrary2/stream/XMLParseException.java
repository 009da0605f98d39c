/*
 * Exception for XML syntax errors that can gather several SAX parse errors. The constructor
 * records the first one as both the cause and a list entry, addException appends more, and
 * getMessage reports them all.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * XML文法エラーの例外
 */
public class XMLParseException extends StreamException {
    /** serialVersionUID */
    private static final long serialVersionUID = -678188360560938436L;
    /** SAX例外指定用リスト */
    private List<SAXParseException> _list = new ArrayList<SAXParseException>();
    
    /**
     * コンストラクタ
     * 
     * @param e SAX例外
     */
    public XMLParseException(SAXParseException e) {
        super(e);
        _list.add(e);
    }
    
    /**
     * メッセージを返す。
     */
    public String getMessage() {
        StringBuilder buf = new StringBuilder();
        for (int i=0; i<_list.size(); i++) {
            SAXParseException e = _list.get(i);
            buf.append('\n').append(e.getMessage());
            int line = e.getLineNumber();
            if (line != -1) {
                buf.append("[Line=").append(line).append(']');
            }
            int col = e.getColumnNumber();
            if (col != -1) {
                buf.append("[Column=").append(col).append(']');
            }
        }
        return ExecuteInfo.getInstance().getMessage(
            2074, buf.toString());    
    }
    
    /**
     * SAX例外をリストに追加する。
     * 
     * @param e SAX例外
     */
    public void addException(SAXParseException e) {
        _list.add(e);
    }
}

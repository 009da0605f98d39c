/*
 * Document that filters inserted text down to digits, one leading minus and one decimal point, and
 * trims it to a maximum length. insertString passes each insertion through checkStr, which drops
 * disallowed characters instead of rejecting the whole insertion. checkMinus and checkDot test the
 * existing text, and the flags and limit are read at insert time, so changing them affects only
 * later input.
 */
package com.pelvonia.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * 数値入力チェック用ドキュメント。
 */
public class NumberDocument extends PlainDocument {
    // Fields -----------------------------------------------------------------
    private boolean _bAllowDouble = true;
    private boolean _bAllowNegative = true;
    /**
     * Zero or a negative value means no length limit.
     */
    private int _maxLength = -1;

    // Methods ----------------------------------------------------------------
    public boolean isAllowDouble() { return _bAllowDouble; }
    public void setAllowDouble(boolean bAllowDouble) {
        _bAllowDouble = bAllowDouble;
    }

    public boolean isAllowNegative() { return _bAllowNegative; }
    public void setAllowNegative(boolean bAllowNegative) {
        _bAllowNegative = bAllowNegative;
    }

    public int getMaxLength() { return  _maxLength; }
    public void setMaxLength(int len) { _maxLength = len; }

    // from PlainDocument --
    public void insertString(int offs, String str, AttributeSet attrs)
            throws BadLocationException {
        super.insertString(offs, checkStr(offs, str), attrs);
    }

    // Privates ---------------------------------------------------------------
    private String checkStr(int offs, String str) throws BadLocationException {
        // A null or empty insertion is passed on unchanged.
        if (str == null || str.length() == 0) return str;

        int len = str.length();
        int textLen = 0;
        if (_maxLength > 0) {
            textLen = getLength();
            // A leading minus is left out of the length count, so it takes none of the allowed
            // length.
            if (textLen > 0 && getText(0, textLen).charAt(0) == '-') {
                textLen--;  // 先頭のマイナス記号は長さに含めない
            }
        }
        StringBuffer buf = new StringBuffer(len);
        boolean bDot = false;
        // Only kept characters count toward the limit; e.g. a limit of 5 with existing "-123"
        // gives textLen 3, so inserting "4567" keeps "45".
        for(int i = 0; i < len && (_maxLength <= 0
                || textLen+buf.length() < _maxLength); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                buf.append(c);
            } else if (c == '-' && checkMinus(offs, i)) {
                buf.append(c);
            } else if (c == '.' && !bDot && checkDot()) {
                bDot = true;
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private boolean checkMinus(int offs, int pos)
                                            throws BadLocationException {
        if (_bAllowNegative && offs == 0 && pos == 0) {
            // An empty document can always take a leading minus.
            if (getLength() == 0) return true;
            // A minus is refused when the text already starts with one.
            return !getText(0, 1).equals("-");
        }
        return false;
    }

    private boolean checkDot() throws BadLocationException {
        if (!_bAllowDouble) return false;
        if (getLength() == 0) return true;
        // The dot is refused if one already appears anywhere in the current text.
        return getText(0, getLength()).indexOf('.') == -1;
    }
}

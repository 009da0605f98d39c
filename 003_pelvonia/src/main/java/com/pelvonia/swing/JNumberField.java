/*
 * Text field backed by a NumberDocument, with getters and setters for decimal point, negative sign
 * and maximum length that delegate to that document. Every constructor leads to the protected one,
 * which installs a fresh NumberDocument and caches it in _doc. The value getters parse the current
 * text on each call, return zero for empty text and let the parser's NumberFormatException
 * through.
 */
package com.pelvonia.swing;

import com.pelvonia.swing.text.NumberDocument;

import java.math.BigDecimal;

import javax.swing.JTextField;

/**
 * 数値入力機能付きJTextFieldです。<br/>
 * 数値以外の入力を抑制でき（マイナスは構築後、setAllowNegative()で指定）、
 * longValue()、doubleValue()の値が取得時に利用できます。<br/>
 */
public class JNumberField extends JTextField {
    /**
     * Refers to the same object as getDocument() after construction; the delegating accessors act
     * on this cached reference.
     */
    private NumberDocument _doc = null;

    /*****************************************************************************
     * Constructor
     *****************************************************************************/
    /**
     * 初期値なしのコンストラクターです。
     */
    public JNumberField() {
        // The cast selects the String constructor, and null text leaves the field empty.
        this((String)null, 0);
    }

    /**
     * long値用のコンストラクターです。
     */
    public JNumberField(long defaultValue) {
        this(new Long(defaultValue), 0);
    }

    /**
     * double値用のコンストラクターです。
     */
    public JNumberField(double defaultValue) {
        this(new Double(defaultValue), 0);
    }

    /**
     * Number値用のコンストラクターです。
     */
    public JNumberField(Number defaultValue) {
        // defaultValue must be non-null, because toString runs before the field exists.
        this(defaultValue.toString(), 0);
    }

    /**
     * Number値用のコンストラクターです。
     */
    public JNumberField(Number defaultValue, int columns) {
        this(defaultValue.toString(), columns);
    }

    /**
     * 内部コンストラクターです。
     */
    protected JNumberField(String text, int columns) {
        // Because the document is passed to the super constructor, the initial text is inserted
        // through the NumberDocument.
        super(new NumberDocument(), text, columns);
        _doc = (NumberDocument)getDocument();
    }

    /*****************************************************************************
     * Methods
     *****************************************************************************/
    /**
     * Nullかどうかを判断します。
     */
    public boolean isNull() {
        String s = getText();
        // Only zero-length text counts as null, so a lone space does not.
        return s == null || s.length() == 0;
    }

    /**
     * 小数点を入力可能かどうかを判断します。
     */
    public boolean isAllowDouble() {
        return _doc.isAllowDouble();
    }

    /**
     * 小数点を入力可能かどうか設定します。
     */
    public void setAllowDouble(boolean allow) {
        _doc.setAllowDouble(allow);
    }

    /**
     * マイナス値を入力可能かどうかを判断します。
     */
    public boolean isAllowNegative() {
        return _doc.isAllowNegative();
    }

    /**
     * マイナス値を入力可能かどうか設定します。
     */
    public void setAllowNegative(boolean allow) {
        _doc.setAllowNegative(allow);
    }

    /**
     * 入力可能な数値の最大桁数を取得します。
     */
    public int getMaxLength() {
        return _doc.getMaxLength();
    }

    /**
     * 入力可能な数値の最大桁数を設定します。
     */
    public void setMaxLength(int len) {
        _doc.setMaxLength(len);
    }

    /**
     * 現在のText値をlong値で返します。<br/>
     * この際フォーマットエラーのチェックをします。
     */
    public long longValue() throws NumberFormatException {
        String s = getText();
        if (s == null || s.length() == 0) {
            return 0;
        } else {
            // Long.parseLong rejects a decimal point, so "1.5" throws here even when decimals are
            // allowed; doubleValue or decimalValue read such text.
            return Long.parseLong(s);
        }
    }

    /**
     * 現在のText値をdouble値で返します。<br/>
     * この際フォーマットエラーのチェックをします。
     */
    public double doubleValue() throws NumberFormatException {
        String s = getText();
        if (s == null || s.length() == 0) {
            return 0;
        } else {
            return Double.parseDouble(s);
        }
    }

    /**
     * 現在のText値をBigDecimal値で返します。<br/>
     * この際フォーマットエラーのチェックをします。
     */
    public java.math.BigDecimal decimalValue() throws NumberFormatException {
        String s = getText();
        if (s == null || s.length() == 0) {
            // new BigDecimal(0.0) has value 0 and scale 0.
            return new java.math.BigDecimal(0.0);
        } else {
            // The scale follows the text: "1.50" gives 1.50 with scale 2, which doubleValue cannot
            // keep.
            return new java.math.BigDecimal(s);
        }
    }
}

/*
 * Text field that filters inserted text through a private PlainDocument subclass. The filter can
 * force lower or upper case, drop non-ASCII characters and cap the total length. It reads the
 * outer field's _case, _bAscii and _maxLength on every insert, so changes made through the setters
 * affect later input only and never rewrite text already present.
 */
package com.pelvonia.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * <p>入力制限機能付きJTextFieldです。<br/>
 * 大文字・小文字変換、ASCII文字のみの入力、最大入力文字数を指定できます。</p>
 */
public class JTextFieldEx extends JTextField {
	//-- Constants
	public static final int CASE_NONE = 0;
	public static final int CASE_LOWER = 1;
	public static final int CASE_UPPER = 2;

	//-- Fields
	private PlainDocumentEx _doc = new PlainDocumentEx();
	/**
	 * Holds one of the CASE_ constants; any other value leaves case alone, because the switch has
	 * no default.
	 */
	private int _case = CASE_NONE;
	private boolean _bAscii = false;
	/**
	 * Zero or a negative value means no length limit.
	 */
	private int _maxLength = 0;

	/****************************************************************************
	 * Constructors
	 ****************************************************************************/
	/**
	 * コンストラクターです。
	 */
	public JTextFieldEx() {
		this(null, 0);
	}

	/**
	 * コンストラクターです。
	 */
	public JTextFieldEx(String text) {
		this(text, 0);
	}

	/**
	 * コンストラクターです。
	 */
	public JTextFieldEx(int columns) {
		this(null, columns);
	}

	/**
	 * コンストラクターです。
	 */
	public JTextFieldEx(String text, int columns) {
		// Field initializers run only after this super call returns, so _doc cannot be passed
		// here; JTextField builds a default document, which is replaced next.
		super(null, text, columns);
		setDocument(_doc);
		// the document replaced above discards the initial text
		setText(text);
	}

	/****************************************************************************
	 * Property Methods
	 ****************************************************************************/
	/**
	 * 入力を小文字化するかどうかを取得します。
	 */
	public boolean isLowerCase() {
		return _case == CASE_LOWER;
	}

	/**
	 * 入力を大文字化するかどうかを取得します。
	 */
	public boolean isUpperCase() {
		return _case == CASE_UPPER;
	}

	/**
	 * 入力を大文字、小文字に変換するかどうかを設定します。
	 */
	public void setCase(int caseType) {
		_case = caseType;
	}

	/**
	 * ASCIIコード内のみ入力可能にするかどうかを取得します。
	 */
	public boolean isAsciiOnly() {
		return _bAscii;
	}

	/**
	 * ASCIIコード内のみ入力可能にするかどうかを設定します。
	 */
	public void setAsciiOnly(boolean asciiOnly) {
		_bAscii = asciiOnly;
	}

	/**
	 * 最大入力カウントを取得します。
	 */
	public int getMaxLength() {
		return _maxLength;
	}

	/**
	 * 最大入力カウントを設定します。
	 */
	public void setMaxLength(int maxLength) {
		_maxLength = maxLength;
	}

	/****************************************************************************
	 * PlainDocumentEx
	 ****************************************************************************/
	/**
	 * 自分専用のPlainDocument。
	 */
	private class PlainDocumentEx extends PlainDocument {
		/**
		 * 実際の文字列挿入。
		 */
		public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
			// Only inserts are filtered; replace in AbstractDocument removes first and then calls
			// this insertString for the new text.
			super.insertString(offset, checkStr(offset, text), attributes);
		}

		/**
		 * 文字のチェック。
		 */
		private String checkStr(int offset, String text) throws BadLocationException {
			// Null or empty text passes through unchanged.
			if (text == null || text.length() == 0) return text;

			int len = text.length();
			int textLen = getLength();
			StringBuffer buf = new StringBuffer(len);
			for (int i=0; i < len; i++) {
				if (_maxLength > 0 ) {
					// The limit is checked against the whole document length plus characters kept
					// so far; with _maxLength 5 and 3 characters present, pasting "abcd" keeps
					// "ab".
					if (textLen + buf.length() >= _maxLength) break;
				}

				char c = text.charAt(i);
				// Characters above 0x7F are skipped one by one, and the rest of the text is still
				// inserted.
				if (_bAscii && c > 0x7f) continue;

				switch (_case) {
					case CASE_LOWER:
						c = Character.toLowerCase(c);
						break;
					case CASE_UPPER:
						c = Character.toUpperCase(c);
						break;
				}

				buf.append(c);
			}

			// An empty result still reaches super.insertString, which then inserts nothing.
			return buf.toString();
		}
	}
}

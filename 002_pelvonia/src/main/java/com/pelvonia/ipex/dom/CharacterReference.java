package com.pelvonia.ipex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Text node holding exactly one character, with its own node type 10003 outside the standard DOM
 * types.
 */
public class CharacterReference extends TextImpl {
	/**
	 * Create this object by validating the CharacterReference value.
	 * Only one character can be stored in this node.
	 */
	protected CharacterReference(Document doc, char c, boolean bValidateValue) throws DOMException {
		// The length test in isValidValue always holds here, since the value is built from one
		// char.
		super(doc, String.valueOf(c), true, false);
		if (bValidateValue && !isValidValue(String.valueOf(c))) {
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}
	}

	@Override
	public String getNodeName() { return "#character-reference"; }
	/**
	 * Must stay equal to type(); code that switches only on standard Node constants will not
	 * recognize this node.
	 */
	@Override
	public short getNodeType() { return 10003; }

	@Override
	public Node cloneNode(boolean bDeep, Document doc) {
		if (doc == null)
			doc = getOwnerDocument();
		// Relies on the value being a single character.
		return ((DocumentImpl)doc).createCharacterReference(getNodeValue().charAt(0));
	}

	/**
	 * Splitting is not supported for a character reference.
	 * @exception DOMException
	 *   NOT_SUPPORTED_ERR: Always raised.
	 */
	@Override
	public Text splitText(int nOffset) throws DOMException {
		DOMException e = new DOMException(DOMException.NOT_SUPPORTED_ERR, "");
		throw e;
	}

	@Override
	protected boolean canSetData(String strData) { return isValidValue(strData); }

	/**
	 * Return true when the specified string can be a value of the CharacterReference node.
	 * Only one character is stored in this node.
	 */
	public static boolean isValidValue(String strValue) { return strValue.length() == 1 && TextImpl.isValidValue(strValue); }
	public static short type() { return 10003; }
}

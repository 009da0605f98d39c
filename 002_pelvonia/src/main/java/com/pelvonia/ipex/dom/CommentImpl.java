package com.pelvonia.ipex.dom;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CommentImpl extends CharacterDataImpl implements Comment {
	/**
	 * Create this object by validating the Comment value.
	 */
	protected CommentImpl(Document doc, String strComment, boolean bValidateValue) throws DOMException {
		// The base check is skipped because the comment rule below covers it and is stricter.
		super(doc, strComment, false);
		if (bValidateValue && !isValidValue(strComment)) {
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}		
	}

	@Override
	public String getNodeName() { return "#comment"; }
	@Override
	public short getNodeType() { return Node.COMMENT_NODE; }

	@Override
	public Node cloneNode(boolean bDeep, Document doc) {
		if (doc == null)
			doc = getOwnerDocument();
		// bDeep has no effect; a null doc means the clone belongs to this node's owner document.
		return doc.createComment(getNodeValue());
	}

	/**
	 * Example: "a-b" is valid, while "a--b" and "ab-" are not, since "--" or a trailing '-' would
	 * break the comment markup.
	 */
	@Override
	protected boolean canSetData(String strData) { return isValidValue(strData); }

	/**
	 * Return true only when the specified string can be a value of the Comment node:
	 * all characters are valid XML characters, the string does not contain "--"
	 * and does not end with '-'.
	 * The string must not be null.
	 */
	public static boolean isValidValue(String strValue) { return CharacterDataImpl.isValidValue(strValue) && strValue.indexOf("--") == -1 && (strValue.length() == 0 || strValue.charAt(strValue.length() - 1) != '-'); }
	public static short type() { return Node.COMMENT_NODE; }
}

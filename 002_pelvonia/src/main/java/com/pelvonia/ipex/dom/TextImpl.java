package com.pelvonia.ipex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 *  DOM text node.
 */
public class TextImpl extends CharacterDataImpl implements Text {
    /* constants */

    /** disable escaping */
    protected static final short OUTPUT_DISABLE_ESCAPE = 1;

    /** check if CDATA exists or not */
    protected static final short OUTPUT_CDATA = 2;

    /** Whitespace stripping is pending.
    	<br><br><B>[NOTE] Whether white spaces shall be considered as element
    	whitespaces cannot be determined before the &lt;!ELEMENT&gt;
    	definitions are known. So indicate that white spaces need checking
    	after DTD completion!</B> */
    protected static final short PEND_STRIP = 4096;


    /* member variables */

    /** disable escaping, cdata, whether strip should be performed after the
    	&lt;!ELEMENT&gt; definition */
    private int _nFlags;


    /* methods related to TextImpl type */

    /**
     *  Constructor while generating the object.
     *  @param	bValidateValue	check if string value is a valid value for Text
     */
    protected TextImpl(Document doc, String strText, boolean bDerived, boolean bValidateValue) {
        // The flags start cleared. A failed value check throws INVALID_CHARACTER_ERR (5), so no
        // node is returned.
        super(doc, strText, false);
        _nFlags = 0;
        if (bValidateValue && !isValidValue(strText)) {
            // 5:INVALID_CHARACTER_ERR
            DOMException e = new DOMException((short)5, "");
            throw e;
        }
    }

    /**
     * This form takes the text without a value check.
     */
    protected TextImpl(Document doc, StringBuffer strText, boolean bDerived) {
        super(doc, strText);
        _nFlags = 0;
    }


    /**
     *  Split the Text node in two at the given offset.
     *  This node keeps the text before the offset; a new Text node with the
     *  rest of the text is created and, if this node has a parent, inserted
     *  right after this node.
     */
    @Override
    public Text splitText(int offset) throws DOMException {
        String str = getNodeValue();
        // offset may equal the length, which leaves this node unchanged and returns an empty node.
        // E.g. splitting "abc" at 1 leaves "a" here and returns "bc".
        if (offset>str.length() || offset<0) {
            // 1:INDEX_SIZE_ERR
            DOMException e = new DOMException((short)1, "");
            throw e;
        }
        // str was read before this truncation, so it still holds the full text for the substring
        // below.
        deleteData(offset, str.length()-offset);
        TextImpl text = (TextImpl)getOwnerDocument().createTextNode(str.substring(offset));
        if (getParentNode() != null) {
            // Inserting before the next sibling puts the new node right after this one, and with
            // no next sibling it is appended. Without a parent the new node stays detached.
            getParentNode().insertBefore(text, getNextSibling());
        }
        return text;
    }

    /* methods overriding NodeImpl type */

    /**
     *  Return the node name. It returns #text following the DOM specification.
     */
    @Override
    public String getNodeName() {
        return "#text";
    }

    /**
     *  Return the node type. It returns Text.TEXT_NODE following
     *  the DOM specification.
     */
    @Override
    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    /**
     *  Copy the node.
     */
    @Override
    public Node cloneNode(boolean bDeep, Document doc) {
        // A null doc clones into this node's own document.
        if (doc == null) {
            doc = getOwnerDocument();
        }
        TextImpl text = (TextImpl)doc.createTextNode(getNodeValue());
        // Only the disable-escaping flag is copied here, not the CDATA or pending-strip flags.
        text.setDisableEscaping(isDisableEscaping());
        return text;
    }

    /**
     *  Set escaping.
     *  If it is a Text node of TEXT_NODE type, it can be set disable
     *  escaping to protect the specific format.
     *  <p>
     * 
     *  @param	bDisable	when true, disable escaping.
     */
    public void setDisableEscaping(boolean bDisable) {
        setFlag(bDisable, OUTPUT_DISABLE_ESCAPE);
    }

    /**
     *  Check if escaping is disabled for this Text.
     */
    public boolean isDisableEscaping() {
        return (_nFlags & OUTPUT_DISABLE_ESCAPE) != 0;
    }

    /**
     *  Set whether Text is output using CDATA.
     *  <p>
     * 
     *  @param  bCData  when true, output using CDATA.
     */
    public void setCData(boolean bCData) {
        setFlag(bCData, OUTPUT_CDATA);
    }

    public boolean isCData() {
        return (_nFlags & OUTPUT_CDATA) != 0;
    }

    /**
     *  Stripping can be checked only after the DTD ends. Set whether
     *  stripping is still pending on the &lt;!ELEMENT&gt; definitions.
     */
    public void setPendStrip(boolean bPendStrip) {
        setFlag(bPendStrip, PEND_STRIP);
    }

    public boolean isPendStrip() {
        return (_nFlags & PEND_STRIP) != 0;
    }

    /* methods overriding the CharacterDataImpl type */

    /**
     *  It is always true in TEXT_NODE type.
     */
    @Override
    protected boolean canSetAnyData() {
        return true;
    }

    /**
     *  Check whether the string value can become a valid value for TEXT_NODE.
     */
    @Override
    protected boolean canSetData(String strData) {
        return isValidValue(strData);
    }

    /* methods related to the NodeImpl type */
    /**
     *  Check whether it can become a correct value for the Text node.
     */
    public static boolean isValidValue(String strValue) {
        return CharacterDataImpl.isValidValue(strValue);
    }


    /**
     *  Return the id of the node. It is used for the visitor or the like to identify which Impl class the node belongs to.
     */
    public static short type() {
        return Node.TEXT_NODE;
    }


    /**
     * Sets or clears just the given bit and leaves the others. E.g. flags 3 with OUTPUT_CDATA (2)
     * cleared become 1.
     */
    private void setFlag(boolean b, int flag) {
        if (b) {
            _nFlags |= flag;
        } else {
            _nFlags &= ~flag;
        }
    }

    @Override
    public String getWholeText() {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public boolean isElementContentWhitespace() {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public Text replaceWholeText(String strText) throws DOMException {
        throw new java.lang.UnsupportedOperationException();
    }
}

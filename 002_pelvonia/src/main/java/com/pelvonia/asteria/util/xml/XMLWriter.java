/*
 * Serializes a DOM node, and optionally its whole subtree, as XML text to the stream inherited
 * from Writer. write works out from the node's parent whether text sits inside an attribute or
 * must become a CDATA section. writeNode then dispatches on node type, and the document, element,
 * fragment and attribute methods call back into writeNode for their children. Each step stops and
 * returns false as soon as a stream call fails, and that false is passed straight up. Indentation
 * depth lives in _nDepth, which the recursive calls share, and the setters change the options that
 * later writes use.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.Writer;
import com.pelvonia.ipex.stream.OutputStream;
import com.pelvonia.ipex.util.Pair;

import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLWriter extends Writer {

    /**
     * Starting indentation choice for write; writeElement may turn it off for a subtree that holds
     * text.
     */
    private boolean _bIndent;
    /**
     * Number of tabs indent() writes; raised when an element's children go on their own lines and
     * lowered after them.
     */
    private int _nDepth;
    private String _strVersion;
    private boolean _bXMLDeclaration;
    /**
     * Bit mask passed to outputStringWithEntity for text outside attributes; setPreDefText always
     * sets bits 1 and 4.
     */
    private int _nPreDefText;     /* 特殊文字をエンティティ参照に置き換える(&lt;＆にする) */
    /**
     * Same kind of mask used for text inside attributes; it also carries bit 8 or 16 for the quote
     * choice.
     */
    private int _nPreDefAttr;     /* 特殊文字をエンティティ参照に置き換える(&lt;＆にする) */
    private boolean _bAttrQuote;  /* 属性文字列で"を使うか'を使うか */
    private boolean _bCharRefDec; /* CharRefを10進数で出力する(&#60 &#38) */
    private boolean _bOutputDefault;
    /**
     * Namespace URI and local name pairs of elements whose text children are written as CDATA
     * sections instead of with entity replacement.
     */
    private TreeSet<Pair> _setCDATASection;
    private boolean _bOutputEncoding;
    private boolean _bEmptyTag; // 空要素をXML短縮タグで出力する

    /**
     * Defaults: version "1.0", an XML declaration with encoding, double-quoted attributes, text
     * mask 7, and attribute mask 13, which is 1|4|8, the same bits setPreDefAttr gives for double
     * quotes.
     */
    public XMLWriter(OutputStream stream, String strEncoding, boolean bIndent) {
        super(stream, strEncoding);
        _bIndent = bIndent;
        _nDepth = 0;
        _strVersion = "1.0";
        _bXMLDeclaration = true;
        _bAttrQuote = true;
        _bCharRefDec = false;
        _nPreDefText = 7;
        _nPreDefAttr = 13;
        _bOutputDefault = false;
        _bOutputEncoding = true;
        _bEmptyTag = true;

        _setCDATASection = new TreeSet<>();
    }

    public XMLWriter(OutputStream stream, String strEncoding) {
        this(stream, strEncoding, false);
    }

    /**
     * With no encoding given, the Writer base class receives null.
     */
    public XMLWriter(OutputStream stream) {
        this(stream, null, false);
    }

    /**
     * With a null stream, write returns false at once.
     */
    public XMLWriter() {
        this(null, null, false);
    }

    /**
     * Example: a Text whose parent element's (namespace, local name) pair is in the CDATA set is
     * written as a CDATA section; the same Text written as part of its parent's subtree gets that
     * flag from writeElement instead.
     */
    public boolean write(Node node, boolean bDeep) {

        if (stream() == null)
            return false;

        Node parent = node.getParentNode();
        // A text node directly under an Attr is escaped with the attribute mask.
        boolean bInAttr = parent != null && parent.getNodeType() == Node.ATTRIBUTE_NODE;
        // The isEmpty test comes first so that no Pair is built when no CDATA elements are set.
        boolean bTextAsCDATASection = !_setCDATASection.isEmpty() &&
                node.getNodeType() == Node.TEXT_NODE &&
                parent != null &&
                parent.getNodeType() == Node.ELEMENT_NODE &&
                _setCDATASection.contains(new Pair(parent.getNamespaceURI(), parent.getLocalName()));

        return writeNode(node, _bIndent, bInAttr, bDeep, bTextAsCDATASection);
    }

    public String getMethod() {
        return "xml";
    }

    public void setVersion(String strVersion) {
        _strVersion = strVersion;
    }

    public void setIndent(boolean bIndent) {
        _bIndent = bIndent;
    }

    public void setXMLDeclaration(boolean bXMLDeclaration) {
        _bXMLDeclaration = bXMLDeclaration;
    }

    /**
     * Bits 1 and 4 are always added, so callers cannot clear them; for example, setPreDefText(0)
     * stores 5.
     */
    public void setPreDefText(int nPreDefEntity) {
        _nPreDefText = nPreDefEntity | 1 | 4;
    }

    /**
     * The quote bit for the current quote choice is added as well; for example, setPreDefAttr(0)
     * with double quotes stores 1|4|8 = 13.
     */
    public void setPreDefAttr(int nPreDefEntity) {
        _nPreDefAttr = nPreDefEntity | 1 | 4;
        _nPreDefAttr |= _bAttrQuote ? 8 : 16;
    }

    /**
     * This only sets a bit and never clears one: with the default mask 13, setAttrQuote(false)
     * leaves 13|16 = 29. The flag also picks the delimiter in writeAttribute.
     */
    public void setAttrQuote(boolean bQuote) {
        _bAttrQuote = bQuote;
        if (_bAttrQuote)
            _nPreDefAttr |= 8;
        else
            _nPreDefAttr |= 0x10;
    }

    public void setCharRefDec(boolean bDec) {
        _bCharRefDec = bDec;
    }

    public void setOutputDefault(boolean bOutput) {
        _bOutputDefault = bOutput;
    }

    /**
     * Entries are copied into the writer's own set, so later adds or removes on the caller's set
     * do not change it; TreeSet lookups depend on how Pair orders.
     */
    public void setCDataSection(TreeSet<Pair> setCDATASection) {
        _setCDATASection.clear();
        _setCDATASection.addAll(setCDATASection);
    }

    public void setOutputExternal(boolean bOutputExternal) {
    }

    public void setOutputStandaloneNo(boolean bOutputStandaloneNo) {
    }

    public void setEmptyTag(boolean bEmptyTag) {
        _bEmptyTag = bEmptyTag;
    }

    /**
     * Returns false for a node type not listed. bInAttr and bTextAsCDATASection are used only when
     * the node is text.
     */
    protected boolean writeNode(Node node, boolean bIndent, boolean bInAttr, boolean bDeep, boolean bTextAsCDATASection) {

        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return writeDocument((Document)node, bDeep, bIndent);
        }
        else if (node.getNodeType() == Node.ELEMENT_NODE) {
            return writeElement((Element)node, bDeep, bIndent);
        }
        else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return writeAttribute((Attr)node, bDeep);
        }
        else if (node.getNodeType() == Node.TEXT_NODE) {
            return writeText((Text)node, bInAttr, bTextAsCDATASection);
        }
        else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
            return writeCDATASection((CDATASection)node);
        }
        else if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
            return writeProcessingInstruction((ProcessingInstruction)node);
        }
        else if (node.getNodeType() == Node.COMMENT_NODE) {
            return writeComment((Comment)node);
        }
        else if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            return writeDocumentFragment((DocumentFragment)node, bDeep, bIndent);
        }
        else if (node.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            return writeEntityReference((EntityReference)node);
        }
        else if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
            return writeDocumentType((DocumentType)node, bDeep, bIndent);
        }
        else if (node.getNodeType() == Node.ENTITY_NODE) {
            return writeEntity((Entity)node);
        }
        else if (node.getNodeType() == Node.NOTATION_NODE) {
            return writeNotation((Notation)node);
        }

        return false;
    }

    /**
     * Writes the declaration if enabled, then, only when bDeep is set, each child followed by a
     * line break; with bDeep false only the declaration is written.
     */
    protected boolean writeDocument(Document doc, boolean bDeep, boolean bIndent) {

        if (_bXMLDeclaration) {
            if (!stream().outputXMLDeclOpenToken() ||
                !stream().outputXMLDeclVersion(_strVersion))
                return false;

            if (_bOutputEncoding && !stream().outputXMLDeclEncoding(stream().getEncoding()))
                return false;

            if (!stream().outputXMLDeclCloseToken())
                return false;

            if (!stream().crlf())
                return false;
        }

        if (bDeep) {
            for (Node nodeChild = doc.getFirstChild(); nodeChild != null; nodeChild = nodeChild.getNextSibling()) {
                // Document children are never treated as attribute text or CDATA.
                if (!writeNode(nodeChild, bIndent, false, bDeep, false))
                    return false;
                if (!stream().crlf())
                        return false;
            }
        }

        return true;
    }

    /**
     * Writes the start tag with attributes, then either ends it in short form or writes children
     * and an end tag. With bDeep false, a non-empty element gets its start and end tags and
     * nothing between them.
     */
    protected boolean writeElement(Element elem, boolean bDeep, boolean bIndent) {

        int i = 0;
        if (!stream().outputStartTagMarkBegin() ||
            !stream().outputString(elem.getTagName()))
            return false;

        // Attributeの出力
        NamedNodeMap map = elem.getAttributes();
        for (i = 0; i < map.getLength(); i++) {
            Attr attr = (Attr)map.item(i);
            // Attributes that were not set explicitly are skipped unless _bOutputDefault is on.
            if (_bOutputDefault || attr.getSpecified()) {
                if (!stream().space() ||
                    !writeAttribute(attr, true))
                return false;
            }
        }

        // XML短縮タグ
        boolean bEmptyTagValue = _bEmptyTag && !elem.hasChildNodes();
        if (!stream().outputStartTagMarkEnd(bEmptyTagValue))
            return false;

        if (!bEmptyTagValue) {
            if (bDeep) {
                if (bIndent) {
                    if (elem.hasChildNodes()) {
                        Node nodeChild = elem.getFirstChild();
                        // Scans for any text, CDATA or entity reference child. If none is found,
                        // children go on indented lines of their own. If one is found, indentation
                        // is off for this whole subtree, so no whitespace is added to mixed
                        // content; <a><b/>x</a> gets nothing added inside a.
                        for (;nodeChild != null && !isText(nodeChild); nodeChild = nodeChild.getNextSibling()) {
                        }
                        if (nodeChild == null) {
                            if (!stream().crlf())
                                return false;
                            // Raised only on this branch; the matching decrement below runs only
                            // while bIndent is still true.
                            ++_nDepth;
                            bIndent = true;
                        }
                        else
                            bIndent = false;
                    }
                    else
                        bIndent = false;
                }

                // Worked out once per element and passed to every child, but only text children
                // use it.
                boolean bCDATASection = _setCDATASection.contains(new Pair(elem.getNamespaceURI(), elem.getLocalName()));

                for (Node nodeChild = elem.getFirstChild(); nodeChild != null; nodeChild = nodeChild.getNextSibling()) {
                    if (bIndent &&
                        !indent())
                        return false;
                    if (!writeNode(nodeChild, bIndent, false, bDeep, bCDATASection))
                        return false;
                    if (bIndent &&
                        !stream().crlf())
                        return false;
                }

                // Puts the end tag back at the parent's depth.
                if (bIndent) {
                    --_nDepth;
                    indent();
                }
            }

            if (!stream().outputEndTagMarkBegin() ||
                    !stream().outputString(elem.getTagName()) ||
                    !stream().outputEndTagMarkEnd())
                return false;
        }
        return true;
    }

    /**
     * Writes name, equals sign and the delimited value. Children are written with bInAttr true, so
     * text inside uses the attribute mask. An attribute that was not set explicitly writes nothing
     * and still returns true, unless _bOutputDefault is on.
     */
    protected boolean writeAttribute(Attr attr, boolean bDeep) {

        if (_bOutputDefault || attr.getSpecified()) {
            if (!stream().outputString(attr.getNodeName()) ||
                !stream().outputEqual())
                return false;
            if ((_bAttrQuote && !stream().quote()) ||
                (!_bAttrQuote && !stream().apos()))
                return false;

            for (Node nodeChild = attr.getFirstChild(); nodeChild != null; nodeChild = nodeChild.getNextSibling()) {
                if (!writeNode(nodeChild, false, true, false, false))
                    return false;
            }

            if ((_bAttrQuote && !stream().quote()) ||
                (!_bAttrQuote && !stream().apos()))
                return false;
        }
        return true;
    }

    protected boolean writeText(Text text, boolean bInAttr, boolean bAsCDATASection) {
        // The CDATA path gets only the character reference format; the entity path picks its mask
        // from where the text sits.
        if (bAsCDATASection) {
            return stream().outputStringAsCDataSection(text.getNodeValue(), _bCharRefDec);
        }
        else {
            return stream().outputStringWithEntity(text.getNodeValue(), _bCharRefDec, bInAttr ? _nPreDefAttr : _nPreDefText, true, bInAttr);
        }
    }

    /**
     * The node value goes out as it is between the CDATA markers, with no escaping.
     */
    protected boolean writeCDATASection(CDATASection pCDATASection) {
        return stream().outputCDATATagMarkBegin() &&
               stream().outputString(pCDATASection.getNodeValue()) &&
               stream().outputCDATATagMarkEnd();
    }

    protected boolean writeProcessingInstruction(ProcessingInstruction pi) {
        // &,< > の変換を行う必要があればそうするように変更する。
        if (stream().outputPITagMarkBegin() &&
            stream().outputString(pi.getNodeName())) {
            // A space and the data follow the target only when the data is not empty.
            if (pi.getNodeValue().length() != 0 &&
                (!stream().space() ||
                 !stream().outputString(pi.getNodeValue())))
                return false;

            if (!stream().outputPITagMarkEnd(false))
                return false;

            return true;
        }
        return false;
    }

    protected boolean writeComment(Comment comment) {
        // The comment text goes out as it is, with no escaping.
        return stream().outputCommentTagMarkBegin() &&
               stream().outputString(comment.getNodeValue()) &&
               stream().outputCommentTagMarkEnd();
    }

    /**
     * Uses the same text test as writeElement but leaves _nDepth alone; when indenting, a line
     * break follows each child.
     */
    protected boolean writeDocumentFragment(DocumentFragment documentFragment, boolean bDeep, boolean bIndent) {
        if (bDeep) {
            if (bIndent) {
                Node nodeChild = documentFragment.getFirstChild();
                for (;nodeChild != null && !isText(nodeChild); nodeChild = nodeChild.getNextSibling())
                    ;
                bIndent = nodeChild == null;
           }

            for (Node nodeChild = documentFragment.getFirstChild(); nodeChild != null; nodeChild = nodeChild.getNextSibling()) {
                if (!writeNode(nodeChild, bIndent, false, bDeep, false))
                    return false;
                if (bIndent &&
                    !stream().crlf())
                    return false;
            }
        }
        return true;
    }

    protected boolean writeEntityReference(EntityReference entityReference) {
        // Written by name, not expanded.
        return stream().outputEntityReferenceString(entityReference.getNodeName());
    }

       protected boolean writeDocumentType(DocumentType doctype, boolean bDeep, boolean bIndent) {

        if (!stream().outputDTDTagMarkBegin(doctype.getName()))
            return false;

        String publicId = doctype.getPublicId();
        String systemId = doctype.getSystemId();
        // A system id alone gives the system form, and both ids give the public form; a public id
        // with no system id writes neither.
        if (systemId != null) {
            if (!stream().space())
                return false;

            if (publicId == null) {
                if (!stream().outputSystemString(systemId))
                    return false;
            }
            else {
                if (!stream().outputPublicString(publicId, systemId))
                    return false;
            }
        }

        String subset = doctype.getInternalSubset();
        if (subset != null && subset.length() > 0) {
            if (!stream().space() ||
                !stream().outputDTDTagMarkBeginBracket())
                return false;

            char c = subset.charAt(0);
            // Adds a line break after the opening bracket only when the subset does not already
            // start with one.
            if (c != '\r' && c != '\n') {
                if (!stream().crlf())
                    return false;
            }

            // '\r' を除いて内部サブセットを出力する
            for (int n = 0, len = subset.length(); n < len; ++n) {
                c = subset.charAt(n);
                // Carriage returns are dropped, so CRLF line ends in the subset come out as LF.
                if (c != '\r' && !stream().putChar(c))
                    return false;
            }

            if (!stream().outputDTDTagMarkEndBracket())
                return false;
        }
        else {
            // With no internal subset the declaration is closed right away.
            if (!stream().outputEndTagMarkEnd())
                return false;
        }

        return true;

    }

    /**
     * Writes nothing and reports success, so entity declarations reach the output only through the
     * internal subset text.
     */
    protected boolean writeEntity(Entity entity) {
        // 特に何もしない
        return true;
    }

    protected boolean writeNotation(Notation notation) {
        // 特に何もしない
        return true;
    }

    /**
     * One tab per level; a depth of 2 writes two tabs.
     */
    private boolean indent() {
        for (int n = 0; n < _nDepth; ++n) {
            if (!stream().outputString("\t"))
                return false;
        }
        return true;
    }

    /**
     * CDATA and entity references count as text, so writeElement and writeDocumentFragment treat
     * them like character content when they decide on indentation.
     */
    private boolean isText(Node node) {
        short type = node.getNodeType();
        return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.ENTITY_REFERENCE_NODE;
    }

}

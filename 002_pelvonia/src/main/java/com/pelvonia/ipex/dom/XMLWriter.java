package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.OutputStream;
import com.pelvonia.ipex.util.Pair;

import java.util.ArrayList;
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
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * XML을 출력하는 writer입니다.
 */
public class XMLWriter extends Writer {
	private boolean _bIndent;
	private int _nDepth;
	private String _strVersion;
	private boolean _bXMLDeclaration;
	private int _nPreDefText, _nPreDefAttr;
	private boolean _bAttrQuote;
	private boolean _bCharRefDec;
	private boolean _bOutputDefault;
	/**
	 * Elements whose text children are written as CDATA, held as pairs of namespace URI and local
	 * name.
	 */
	private TreeSet<Pair> _setCDATASection;
	private boolean _bOutputExternal;
	private boolean _bOutputStandaloneNo;
	private boolean _bOutputEncoding;
	private boolean _bEmptyTag;

	/**
	 * XMLWriter의 생성자입니다.
	 * 
	 * @param stream 출력스트림
	 * @param strEncoding 인코딩 방식
	 * @param bIndent 들여쓰기 기능
	 */
	public XMLWriter(OutputStream stream, String strEncoding, boolean bIndent) {
		super(stream, strEncoding);

		_bIndent = bIndent;
		_nDepth = 0;

		_strVersion = "1.0";
		_bXMLDeclaration = true;

		_bAttrQuote = true;

		_bCharRefDec = false;

		// These defaults match the setters: 7 is what setPreDefText(2) gives, and 13 is what
		// setPreDefAttr(0) gives with quoting on (0|1|4|8).
		_nPreDefText = 7;
		_nPreDefAttr = 13;

		_bOutputDefault = false;

		_bOutputExternal = false;
		_bOutputStandaloneNo = false;
		_bOutputEncoding = true;

		_bEmptyTag = true;

		_setCDATASection = new TreeSet<Pair>();
	}

	/**
	 * XMLWriter의 생성자입니다. 기본적으로 들여쓰기는 동작하지 않습니다.
	 * 
	 * @param stream 출력스트림
	 * @param strEncoding 인코딩 방식
	 */
	public XMLWriter(OutputStream stream, String strEncoding) {
		this(stream, strEncoding, false);
	}

	/**
	 * XMLWriter의 생성자입니다. 인코딩 방식은 지정하지 않으며 기본적으로 들여쓰기는 동작하지 않습니다.
	 * 
	 * @param stream 출력스트림
	 */
	public XMLWriter(OutputStream stream) {
		this(stream, null, false);
	}

	/**
	 * XMLWriter의 생성자입니다. 출력스트림과 인코딩 방식은 지정하지 않으며 기본적으로 들여쓰기는 동작하지 않습니다.
	 */
	public XMLWriter() {
		this(null, null, false);
	}

	/**
	 * Node를 출력 스트림에 씁니다.
	 * 
	 * @param node 쓸 대상인 Node 객체
	 * @param bDeep 이 노드의 모든 하위 노드를 쓸 지의 여부
	 * @return 출력 성공 여부
	 * @see org.w3c.dom.Node
	 */
	public boolean write(Node node, boolean bDeep) {
		// Nothing is written and false is returned while there is no output stream, as after the
		// no-argument constructor.
		if (stream() == null)
			return false;

		// The node and its parent must be this package's implementations; otherwise the casts
		// throw ClassCastException.
		NodeImpl parent = (NodeImpl)node.getParentNode();
		// Text written directly under an attribute node is escaped with the attribute entity set.
		boolean bInAttr = parent != null && parent.getNodeType() == Node.ATTRIBUTE_NODE;
		// This is the same lookup as in writeElement, so a text node written on its own comes out
		// as CDATA exactly when it would inside its parent.
		boolean bTextAsCDATASection = !_setCDATASection.isEmpty() && node.getNodeType() == Node.TEXT_NODE && parent != null
                            && parent.getNodeType() == Node.ELEMENT_NODE && _setCDATASection.contains(new Pair(parent.getNamespaceURI(), parent.getLocalName()));
		return (writeNode((NodeImpl)node, _bIndent, bInAttr, bDeep, bTextAsCDATASection));
	}

	/**
	 * Method 속성을 가져옵니다.
	 * 
	 * @return Method 속성
	 * @see Writer#getMethod()
	 */
	public String getMethod() {
		return "xml";
	}

	/**
	 * version 속성을 설정합니다.
	 * 
	 * @param strVersion version 속성
	 */
	public void setVersion(String strVersion) {
		_strVersion = strVersion;
	}

	/**
	 * indent 속성을 설정합니다.
	 * 
	 * @param bIndent Indent 여부
	 */
	public void setIndent(boolean bIndent) {
		_bIndent = bIndent;
	}

	/**
	 * xml-declaration 속성을 설정합니다.
	 * 
	 * @param bXMLDeclaration XML 선언 출력 여부
	 */
	public void setXMLDeclaration(boolean bXMLDeclaration) {
		_bXMLDeclaration = bXMLDeclaration;
	}

	/**
	 * text 속성에 해당하는 미리 정의된 엔터티 값을 설정합니다.
	 * 
	 * @param nPreDefEntity 미리 정의된 엔터티
	 * @see PredefinedEntity
	 */
	public void setPreDefText(int nPreDefEntity) {
		// Bits 1 and 4 are always set and cannot be cleared through this setter. Example: an
		// argument of 2 gives 7, the constructor default.
		_nPreDefText = nPreDefEntity | 1 | 4;
	}

	/**
	 * attr 속성에 해당하는 미리 정의된 엔터티 값을 설정합니다.
	 * 
	 * @param nPreDefEntity 미리 정의된 엔터티
	 * @see PredefinedEntity
	 */
	public void setPreDefAttr(int nPreDefEntity) {
		// The quote bit comes from the current _bAttrQuote, so call setAttrQuote before this when
		// both change.
		_nPreDefAttr = nPreDefEntity | 1 | 4
			| (_bAttrQuote ? 8 : 16);
	}

	/**
	 * quote-attribute 속성을 설정합니다.
	 * 
	 * @param bQuote 따옴표로 속성값을 감쌀지의 여부, false면 작은따옴표로 감쌈
	 */
	public void setAttrQuote(boolean bQuote) {
		_bAttrQuote = bQuote;
		if (_bAttrQuote)
			_nPreDefAttr |= 8;
		else
			_nPreDefAttr |= 0x10;
	}

	/**
	 * cdataref 속성을 설정합니다.
	 * 
	 * @param bDec 10진수를 사용할지의 여부
	 */
	public void setCharRefDec(boolean bDec) {
		_bCharRefDec = bDec;
	}

	/**
	 * 값이 대응되지 않거나 누락된 속성값에 대한 디폴트 값을 출력할지의 여부를 설정합니다.
	 * 
	 * @param bOutput 출력 여부
	 * @see Writer#setOutputDefault(boolean)
	 */
	public void setOutputDefault(boolean bOutput) {
		_bOutputDefault = bOutput;
	}

	/**
	 * <code>CDATASection</code> 플래그 정보를 설정합니다.
	 * 
	 * @param setCDATASection <code>CDATASection</code> 플래그가 지정된 {@link Element}
	 * 노드의 {@link Pair}를 담은 <code>Set</code>
	 * @see Writer#setCDataSection(TreeSet)
	 */
	public void setCDataSection(TreeSet<Pair> setCDATASection) {
		_setCDATASection.clear();
		// Entries are copied, so later changes to the argument do not reach this writer. A null
		// argument makes addAll throw NullPointerException.
		_setCDATASection.addAll(setCDATASection);
	}

	/**
	 * DTD 선언 작성 시 외부 선언 작성 여부를 설정합니다.
	 * 
	 * @param bOutputExternal DTD 선언 작성 시 외부 선언 작성 여부
	 * @see Writer#setOutputExternal(boolean)
	 */
	public void setOutputExternal(boolean bOutputExternal) {
		_bOutputExternal = bOutputExternal;
	}

	/**
	 * Standalone 문서 선언 작성 시 standalone="no"를 출력할지의 여부를 설정합니다.
	 * 
	 * @param bOutputStandaloneNo Standalone 문서 선언 작성 시 standalone="no"를 출력할지의 여부
	 * @see Writer#setOutputStandaloneNo(boolean)
	 */
	public void setOutputStandaloneNo(boolean bOutputStandaloneNo) {
		_bOutputStandaloneNo = bOutputStandaloneNo;
	}

	/**
	 * XML 선언의 인코딩 선언 지정 여부를 설정합니다.
	 * 
	 * @param bOutputEncoding XML 선언의 인코딩 선언 지정 여부
	 * @see Writer#setOutputEncoding(boolean)
	 */
	public void setOutputEncoding(boolean bOutputEncoding) {
		_bOutputEncoding = bOutputEncoding;
	}

	/**
	 * 공백 엘리먼트를 &lt;elemName /&gt; 형태로 출력, 즉 닫는 태그 없이 출력할 지 결정합니다.
	 * 생성자에서는 기본적으로 공백 엘리먼트를 &lt;elemName /&gt; 형태로 출력합니다.
	 * 좀 더 구체적으로 설명하자면, 이 메소드를 통해 지정된 값이 참이면 DOM에 자식이 없는 엘리먼트를 &lt;elemName /&gt; 형태로 출력하도록 합니다.
	 * 
	 * @param bEmptyTag 닫는 태그 없이 출력할 지 여부
	 * @see Writer#setEmptyTag(boolean)
	 */
	public void setEmptyTag(boolean bEmptyTag) {
		_bEmptyTag = bEmptyTag;
	}

	/**
	 * 어떤 종류의 Node인지 검사하여 각 Node 별 쓰기 동작으로 이어줍니다.
	 * 
	 * @param node 쓰기 단위(최소)인 Node
	 * @param bIndent 들여쓰기 사용여부
	 * @param bInAttr Attribute의 Value 내부에서 호출되었는 지의 여부
	 * @param bDeep 완전순회 여부
	 * @param bTextAsCDATASection Text 노드를 CDATASection 노드처럼 출력할 지의 여부
	 * @return 출력 성공 여부
	 */
	protected boolean writeNode(Node node, boolean bIndent, boolean bInAttr, boolean bDeep, boolean bTextAsCDATASection) {
		// The casts assume this package's node implementations. A node type not listed here
		// returns false and writes nothing.
		if (node.getNodeType() == Node.DOCUMENT_NODE)
			return (writeDocument((DocumentImpl)node, bDeep, bIndent));
		if (node.getNodeType() == Node.ELEMENT_NODE)
			return (writeElement((ElementImpl)node, bDeep, bIndent));
		if (node.getNodeType() == Node.ATTRIBUTE_NODE)
			return (writeAttribute((AttrImpl)node, bDeep));
		// 네임스페이스 선언 노드는 출력하지 않는다.
		if (node.getNodeType() == 10007)
			return (true);
		if (node.getNodeType() == Node.TEXT_NODE)
			return (writeText((TextImpl)node, bInAttr, bTextAsCDATASection));
		if (node.getNodeType() == Node.CDATA_SECTION_NODE)
			return (writeCDATASection((CDATASectionImpl)node));
		if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
			return (writeProcessingInstruction((ProcessingInstructionImpl)node));
		if (node.getNodeType() == Node.COMMENT_NODE)
			return (writeComment((CommentImpl)node));
		if (node.getNodeType() == 10003)
			return (writeCharacterReference((CharacterReference)node));
		if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
			return (writeDocumentFragment((DocumentFragmentImpl)node, bDeep, bIndent));
		if (node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
			return (writeEntityReference((EntityReferenceImpl)node));
		if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE)
			return (writeDocumentType((DocumentTypeImpl)node, bDeep, bIndent));
		if (node.getNodeType() == Node.ENTITY_NODE)
			return (writeEntity((EntityImpl)node));
		if (node.getNodeType() == Node.NOTATION_NODE)
			return (writeNotation((NotationImpl)node));
		if (node.getNodeType() == 10001)
			return (writeElementDefinition((ElementDefinition)node));
		if (node.getNodeType() == 10002)
			return (writeAttributeDefinition((AttributeDefinition)node, bIndent));

		return (false);
	}

	/**
	 * 문서를 출력 스트림에 씁니다.
	 * 
	 * @param doc 문서 노드
	 * @param bDeep 문서 전체를 쓸지의 여부
	 * @param bIndent 들여쓰기 여부
	 * @return 성공 여부
	 */
	protected boolean writeDocument(Document doc, boolean bDeep, boolean bIndent) {
		// The declaration parts go out in the order version, encoding, standalone, followed by a
		// line break.
		if (_bXMLDeclaration) {
			if (!stream().outputXMLDeclOpenToken())
				return (false);
			if (!stream().outputXMLDeclVersion(_strVersion))
				return (false);
			if (_bOutputEncoding && !stream().outputXMLDeclEncoding(stream().getEncoding()))
				return (false);
			DocumentInfo docInfo = ((DocumentImpl)doc).getDocumentInfo();
			// A missing DocumentInfo counts as not standalone. With _bOutputStandaloneNo set, the
			// standalone part is then written with false instead of being left out.
			boolean bStandalone = (docInfo != null && docInfo.isStandalone());
			if ((bStandalone || _bOutputStandaloneNo) && !stream().outputXMLDeclStandalone(bStandalone))
				return (false);
			if (!stream().outputXMLDeclCloseToken())
				return (false);
			if (!stream().crlf())
				return (false);
		}
		if (bDeep) {
			for (NodeImpl nodeChild = (NodeImpl)doc.getFirstChild(); nodeChild != null;
						nodeChild = (NodeImpl)nodeChild.getNextSibling()) {
				// Top-level children get no depth change. Each one, including the last, is
				// followed by a line break whether or not indenting is on.
				if (!writeNode(nodeChild, bIndent, false, bDeep, false))
					return (false);
				if (!stream().crlf())
					return (false);
			}
		}

		return (true);
	}

	/**
	 * Element 노드를 출력 스트림에 씁니다.
	 * 
	 * @param elem Element 노드
	 * @param bDeep Element 전체를 쓸지의 여부
	 * @param bIndent 들여쓰기 여부
	 * @return 성공 여부
	 */
	protected boolean writeElement(Element elem, boolean bDeep, boolean bIndent) {
		int n = 0;

		if (stream().outputStartTagMarkBegin()) {
			if (stream().outputString(elem.getTagName())) {
				for (n = 0; n < ((ElementImpl)elem).getAttributeCount(); n++) {
					Attr attr = ((ElementImpl)elem).getAttributeNode(n);
					// Default attributes are skipped unless _bOutputDefault is set. Each attribute
					// that is written is preceded by one space.
					if ((_bOutputDefault || attr.getSpecified()) && (!stream().space() || !writeAttribute(attr, true)))
						return (false);
				}
				// An element with no children but _bEmptyTag false still gets a separate end tag.
				// When indenting, a line break and the current tabs come between the two tags.
				boolean bEmptyTag = (_bEmptyTag && !elem.hasChildNodes());
				if (!stream().outputStartTagMarkEnd(bEmptyTag))
					return (false);
				if (!bEmptyTag) {
					if (bDeep) {
						if (bIndent) {
							NodeImpl nodeChild = (NodeImpl)elem.getFirstChild();
							// Indentation is kept only when no child is text-like (see isText). A
							// single text, CDATA, character reference or entity reference child
							// turns it off for this element and everything under it, so no
							// whitespace is added inside mixed content.
							while ((nodeChild != null) && !isText(nodeChild))
								nodeChild = (NodeImpl)nodeChild.getNextSibling();

							if (nodeChild == null) {
								if (!stream().crlf())
									return (false);
								// _nDepth is raised only on this path and lowered below only while
								// bIndent is still true, so the two stay paired. Example: at depth
								// 0 with two element children, the output is the start tag, a line
								// break, each child on its own line after one tab, then the end
								// tag with no tab.
								_nDepth++;
								bIndent = true;
							} else
								bIndent = false;
						}

						// The CDATA flag is looked up by namespace URI and local name, and only
						// text children use it. writeNode hands it to writeText alone, so nested
						// elements do their own lookup.
						boolean bCDATASection = _setCDATASection.contains(new Pair(elem.getNamespaceURI(), elem.getLocalName()));

						for (NodeImpl nodeChild = (NodeImpl)elem.getFirstChild(); nodeChild != null;
								nodeChild = (NodeImpl)nodeChild.getNextSibling()) {
							if (bIndent && !indent())
								return (false);
							if (!writeNode(nodeChild, bIndent, false, bDeep, bCDATASection))
								return (false);
							if (bIndent && !stream().crlf())
								return (false);
						}
						if (bIndent) {
							_nDepth--;
							indent();
						}
					}
					// Also reached when bDeep is false: the children are then left out, but the
					// end tag is still written.
					if (stream().outputEndTagMarkBegin() && stream().outputString(elem.getTagName())
							&& stream().outputEndTagMarkEnd()) {
					} else
						return (false);
				}
			} else
				return (false);
		} else
			return (false);

		return (true);
	}

	/**
	 * Attribute 노드를 출력 스트림에 씁니다.
	 * 
	 * @param attr Attribute 노드
	 * @param bDeep Attribute 전체를 쓸지의 여부
	 * @return 성공 여부
	 */
	protected boolean writeAttribute(Attr attr, boolean bDeep) {
		if (_bOutputDefault || attr.getSpecified()) {
			if (stream().outputString(attr.getNodeName())) {
				if (stream().outputEqual()) {
					// _bAttrQuote true uses the double quote and false the apostrophe. The closing
					// mark below must use the same test so both ends match.
					if (!_bAttrQuote && !stream().apos() || _bAttrQuote && !stream().quote())
						return (false);

					for (NodeImpl nodeChild = (NodeImpl)attr.getFirstChild(); nodeChild != null;
								nodeChild = (NodeImpl)nodeChild.getNextSibling()) {
						// Attribute children are written without indentation or recursion, with
						// bInAttr set so that text uses the attribute entity set.
						if (!writeNode(nodeChild, false, true, false, false))
							return (false);
					}

					if (!_bAttrQuote && !stream().apos() || _bAttrQuote && !stream().quote())
						return (false);
				} else
					return (false);
			} else
				return (false);
		}

		return (true);
	}

	/**
	 * Namespace 노드를 출력 스트림에 씁니다.
	 * 
	 * @param namespace Namespace 노드
	 * @return 출력 성공 여부
	 */
	protected boolean writeNamespace(Namespace namespace) {
		if (_bOutputDefault || namespace.getSpecified()) {
			if (stream().outputNamespacePrefix(namespace.getNodeName())) {
				if (!stream().outputEqual())
					return (false);
				if (!_bAttrQuote && !stream().apos() || _bAttrQuote && !stream().quote())
					return (false);
				// The value is escaped with the attribute entity set and the current character
				// reference base.
				if (!stream().outputStringWithEntity(namespace.getNodeValue(), _bCharRefDec, _nPreDefAttr, true, true))
					return (false);
				if (!_bAttrQuote && !stream().apos() || _bAttrQuote && !stream().quote())
					return (false);
			} else
				return (false);
		}

		return (true);
	}

	/**
	 * Text 노드를 출력 스트림에 씁니다.
	 * 
	 * @param text Text 노드
	 * @param bInAttr Attribute 값 안에 있는지에 대한 여부
	 * @param bAsCDATASection Text 노드를 CDATASection 노드처럼 출력할 지의 여부
	 * @return 출력 성공 여부
	 */
	protected boolean writeText(Text text, boolean bInAttr, boolean bAsCDATASection) {
		// Disabled escaping takes precedence over the CDATA flag: the value is written as is.
		if (((TextImpl)text).isDisableEscaping())
			return (stream().outputString(text.getNodeValue()));
		else if (bAsCDATASection)
			return (stream().outputStringAsCDataSection(text.getNodeValue(), _bCharRefDec));
		else
			return (stream().outputStringWithEntity(text.getNodeValue(), _bCharRefDec,
					bInAttr ? _nPreDefAttr : _nPreDefText, true, bInAttr));
	}

	/**
	 * CDATA Section 노드를 출력 스트림에 씁니다.
	 * 
	 * @param pCDATASection CDATA Section 노드
	 * @return 출력 성공 여부
	 */
	protected boolean writeCDATASection(CDATASection pCDATASection) {
		return (stream().outputCDATATagMarkBegin() && stream().outputString(pCDATASection.getNodeValue())
						&& stream().outputCDATATagMarkEnd());
	}

	/**
	 * Processing Instruction 노드를 출력 스트림에 씁니다.
	 * 
	 * @param pi PI
	 * @return 출력 성공 여부
	 */
	protected boolean writeProcessingInstruction(ProcessingInstruction pi) {
		if (stream().outputPITagMarkBegin()) {
			if (stream().outputString(pi.getNodeName())) {
				// The separating space is written only when there is data, so a PI without data
				// has none. getNodeValue must not return null here.
				if (pi.getNodeValue().length() != 0)
					if (!stream().space() || !stream().outputString(pi.getNodeValue()))
						return (false);
				if (!stream().outputPITagMarkEnd(false))
					return (false);
			} else
				return (false);
		} else
			return (false);

		return (true);
	}

	/**
	 * Comment 노드를 출력 스트림에 씁니다.
	 * 
	 * @param comment Comment 노드
	 * @return 성공 여부
	 */
	protected boolean writeComment(Comment comment) {
		return (stream().outputCommentTagMarkBegin() && stream().outputString(comment.getNodeValue())
					&& stream().outputCommentTagMarkEnd());
	}

	/**
	 * Character Reference 노드를 출력 스트림에 씁니다.
	 * 
	 * @param characterReference Character Reference 노드
	 * @return 성공 여부
	 */
	protected boolean writeCharacterReference(CharacterReference characterReference) {
		// Only the first character of the node value is written, so the value must not be empty.
		return (stream().outputCharacterReferenceString(characterReference.getNodeValue().charAt(0), _bCharRefDec));
	}

	/**
	 * Document Fragment 노드를 출력 스트림에 씁니다.
	 * 
	 * @param documentFragment Document Fragment 노드
	 * @param bDeep 완전순회여부
	 * @param bIndent 들여쓰기 여부
	 * @return 성공 여부
	 */
	protected boolean writeDocumentFragment(DocumentFragment documentFragment, boolean bDeep, boolean bIndent) {
		if (bDeep) {
			if (bIndent) {
				NodeImpl nodeChild = (NodeImpl)documentFragment.getFirstChild();
				while ((nodeChild != null) && !isText(nodeChild))
					nodeChild = (NodeImpl)nodeChild.getNextSibling();

				// A fragment adds no tags and no depth. It only turns indentation off when any
				// child is text-like, and line breaks follow children only while indenting.
				bIndent = (nodeChild == null);
			}

			for (NodeImpl nodeChild = (NodeImpl)documentFragment.getFirstChild(); nodeChild != null;
						nodeChild = (NodeImpl)nodeChild.getNextSibling()) {
				if (!writeNode(nodeChild, bIndent, false, bDeep, false))
					return (false);
				if (bIndent && !stream().crlf())
					return (false);
			}
		}

		return (true);
	}

	/**
	 * Entity Reference 노드를 출력 스트림에 씁니다.
	 * 
	 * @param entityReference Entity Reference 노드
	 * @return 성공 여부
	 */
	protected boolean writeEntityReference(EntityReference entityReference) {
		return (stream().outputEntityReferenceString(entityReference.getNodeName()));
	}

	/**
	 * Document Type 노드를 출력 스트림에 씁니다.
	 * 
	 * @param doctype Document Type 노드
	 * @param bDeep 완전 순회 여부
	 * @param bIndent 들여쓰기 여부
	 * @return 성공 여부
	 */
	protected boolean writeDocumentType(DocumentType doctype, boolean bDeep, boolean bIndent) {
		// This test must agree with the filters in writeDoctypeContent. With _bOutputExternal any
		// declaration counts; otherwise only internal ones do.
		boolean bHasDecl = (_bOutputExternal ? ((DocumentTypeImpl)doctype).hasDecl() : ((DocumentTypeImpl)doctype).hasInternalDecl());
		if (!stream().outputDTDTagMarkBegin(doctype.getName()))
			return (false);
		// Identifier type 1 writes neither the space nor an identifier. Type 3 writes a system ID,
		// and type 2 writes a public ID plus a system ID.
		if ((((DocumentTypeImpl)doctype).getIdentifierType() != 1) && !stream().space())
			return (false);
		if (((DocumentTypeImpl)doctype).getIdentifierType() != 1) {
			if (((DocumentTypeImpl)doctype).getIdentifierType() == 3) {
				if (!stream().outputSystemString(doctype.getSystemId()))
					return (false);
			} else if (((DocumentTypeImpl)doctype).getIdentifierType() == 2) {
				if (!stream().outputPublicString(doctype.getPublicId(), doctype.getSystemId()))
					return (false);
			}
		}
		// Without declarations to write, the else branch closes the declaration right after the
		// name or identifier.
		if (bHasDecl) {
			if (!stream().space() || !stream().outputDTDTagMarkBeginBracket())
				return (false);
			if (!stream().crlf())
				return (false);
			if (!writeDoctypeContent(doctype, bIndent))
				return (false);
			if (!stream().outputDTDTagMarkEndBracket())
				return (false);
		} else if (!stream().outputEndTagMarkEnd())
			return (false);

		return (true);
	}

	/**
	 * Entity 선언부를 출력 스트림에 씁니다.
	 * 
	 * @param entity Entity의 선언부
	 * @return 성공 여부
	 */
	protected boolean writeEntity(Entity entity) {
		if (!stream().outputEntityTagMarkBegin(((EntityImpl)entity).getName()))
			return (false);
		// Type 1 writes the entity's own value, type 2 a system ID and type 3 a public ID plus a
		// system ID. Types 2 and 3 add an NDATA part only when a notation name is set.
		if (((EntityImpl)entity).getIdentifierType() == 1) {
			if (!stream().outputEntityValue(((EntityImpl)entity).getContent(), _bCharRefDec))
					return (false);
		} else if (((EntityImpl)entity).getIdentifierType() == 2) {
			if (!stream().outputSystemString(entity.getSystemId()))
				return (false);
			if (entity.getNotationName() != null && !stream().outputNdataString(entity.getNotationName()))
				return (false);
		} else if (((EntityImpl)entity).getIdentifierType() == 3) {
			if (!stream().outputPublicString(entity.getPublicId(), entity.getSystemId()))
				return (false);
			if (entity.getNotationName() != null && !stream().outputNdataString(entity.getNotationName()))
				return (false);
		}
		if (!stream().outputEntityTagMarkEnd())
			return (false);

		return (true);
	}

	/**
	 * Notation의 선언부를 출력 스트림에 씁니다.
	 * 
	 * @param notation Notation의 선언부
	 * @return 성공 여부
	 */
	protected boolean writeNotation(Notation notation) {
		if (!stream().outputNotationTagMarkBegin(notation.getNodeName()))
			return (false);
			// Notation numbering differs from document types: here 1 is system and 2 is public. A
			// public identifier flagged as having no system ID is written alone.
			if (((NotationImpl)notation).getIdentifierType() == 1) {
			if (!stream().outputSystemString(notation.getSystemId()))
				return (false);
		} else if (((NotationImpl)notation).getIdentifierType() == 2) {
			if (((NotationImpl)notation).getPublicNoSystem()) {
				if (!stream().outputPublicString(notation.getPublicId()))
					return (false);
			} else if (!stream().outputPublicString(notation.getPublicId(), notation.getSystemId()))
				return (false);
		}
		if (!stream().outputNotationTagMarkEnd())
			return (false);

		return (true);
	}

	/**
	 * Element 정의부를 출력 스트림에 씁니다.
	 * 
	 * @param elemDef Element 정의부
	 * @return 성공 여부
	 */
	protected boolean writeElementDefinition(ElementDefinition elemDef) {
		if (!stream().outputElementDefTagMarkBegin(elemDef.getNodeName()))
			return (false);

		if (elemDef.getContentType() == 1) {
			if (!stream().outputContentTypeEmpty())
				return (false);
		} else if (elemDef.getContentType() == 2) {
			if (!stream().outputContentTypeAny())
				return (false);
		} else if (elemDef.getContentType() == 3) {
			ModelGroupToken mgt = elemDef.getModelGroupToken();

			// Mixed content with no names is the PCDATA group alone. It is followed by the
			// repetition operator only for occurrence type 4; other occurrence types add nothing.
			if (mgt.getTokenCount() == 0) {
				if (!stream().outputOpenParenthesis()
						|| !stream().outputContentTypePCDATA()
						|| !stream().outputCloseParenthesis())
					return (false);

				if (mgt.getOccurrenceType() == 1) {
				} else if (mgt.getOccurrenceType() == 4) {
					if (!stream().outputREPoperator())
						return (false);
				} else if (mgt.getOccurrenceType() == 2) {
				} else if (mgt.getOccurrenceType() == 3) {
				}
			} else {
				if (!stream().outputOpenParenthesis())
					return (false);
				if (!stream().outputContentTypePCDATA())
					return (false);

				// Every name is preceded by the OR operator, because PCDATA always comes first.
				// The tokens must be ElementToken instances.
				for (int n = 0; n < mgt.getTokenCount(); n++) {
					ElementDefinitionToken token = mgt.getToken(n);

					if (!stream().outputORoperator())
						return (false);
					if (!stream().outputString(((ElementToken)token).getName()))
						return (false);
				}

				if (!stream().outputCloseParenthesis())
					return (false);

				if (mgt.getOccurrenceType() == 1) {
				} else if (mgt.getOccurrenceType() == 4) {
					if (!stream().outputREPoperator())
						return (false);
				} else if (mgt.getOccurrenceType() == 2) {
				} else if (mgt.getOccurrenceType() == 3) {
				}
			}
		} else if (elemDef.getContentType() == 4) {
			ModelGroupToken mgt = elemDef.getModelGroupToken();

			if (!writeElementDefinitionToken(mgt))
				return (false);
		}

		if (!stream().outputElementDefTagMarkEnd())
			return (false);

		return (true);
	}

	/**
	 * Attribute 정의부를 출력 스트림에 씁니다.
	 * 
	 * @param attrDef Attribute 정의부
	 * @param bIndent 들여쓰기 여부
	 * @return 성공 여부
	 */
	protected boolean writeAttributeDefinition(AttributeDefinition attrDef, boolean bIndent) {
		if (!stream().outputAttributeDefTagMarkBegin(attrDef.getNodeName()))
			return (false);

		// One space follows the element name whenever there is at least one attribute token.
		if ((attrDef.getTokenCount() > 0) && !stream().space())
			return (false);

		for (int n = 0; n < attrDef.getTokenCount(); n++) {
			// With indentation and more than one token, each token starts on a new line with one
			// tab. Without indentation, tokens after the first are separated by a space. A single
			// token with indentation stays on the name's line.
			if (bIndent && (attrDef.getTokenCount() > 1)) {
				if (!stream().crlf() || !stream().outputString("\t"))
					return (false);
			} else if (!bIndent && (n != 0))
				if (!stream().space())
					return (false);

			AttributeDefinitionToken token = attrDef.getToken(n);

			if (!stream().outputAttributeName(token.getName()))
				return (false);

			ArrayList<String> vecEnum = token.getEnumValues();

			if (token.getType() == 1) {
				if (!stream().outputAttrTypeCDATA())
					return (false);
			} else if (token.getType() == 2) {
				if (!stream().outputAttrTypeID())
					return (false);
			} else if (token.getType() == 3) {
				if (!stream().outputAttrTypeIDREF())
					return (false);
			} else if (token.getType() == 4) {
				if (!stream().outputAttrTypeIDREFS())
					return (false);
			} else if (token.getType() == 5) {
				if (!stream().outputAttrTypeENTITY())
					return (false);
			} else if (token.getType() == 6) {
				if (!stream().outputAttrTypeENTITIES())
					return (false);
			} else if (token.getType() == 7) {
				if (!stream().outputAttrTypeNMTOKEN())
					return (false);
			} else if (token.getType() == 8) {
				if (!stream().outputAttrTypeNMTOKENS())
					return (false);
			} else if (token.getType() == 9) {
				if (!stream().outputAttrTypeNOTATION())
					return (false);
			} else if (token.getType() == 10) {
			}

			// The enumerated values go in one group separated by the OR operator, followed by a
			// space before the default part. getEnumValues must not return null.
			if (!vecEnum.isEmpty()) {
				if (!stream().outputOpenParenthesis())
					return (false);
				for (int it = 0; it < vecEnum.size(); it++) {
					if (it > 0)
						if (!stream().outputORoperator())
							return (false);
					if (!stream().outputString(vecEnum.get(it)))
						return (false);
				}
				if (!stream().outputCloseParenthesis())
					return (false);
				if (!stream().space())
					return (false);
			}

			// A missing default is written as an empty string for default types 1 and 2.
			String strDefault = token.getDefaultValue();
			if (strDefault == null)
				strDefault = "";

			if (token.getDefaultType() == 1) {
				if (!stream().outputAttrDefault(strDefault, _bAttrQuote, _bCharRefDec, _nPreDefAttr))
					return (false);
			} else if (token.getDefaultType() == 2) {
				if (!stream().outputAttrDefaultFixed(strDefault, _bAttrQuote, _bCharRefDec, _nPreDefAttr))
					return (false);
			} else if (token.getDefaultType() == 3) {
				if (!stream().outputAttrDefaultRequired())
					return (false);
			} else if (token.getDefaultType() == 4) {
				if (!stream().outputAttrDefaultImplied())
					return (false);
			}
		}

		if (!stream().outputAttributeDefTagMarkEnd())
			return (false);

		return (true);
	}

	/**
	 * DTD 선언부를 출력 스트림에 씁니다.
	 * 
	 * @param doctype DTD 선언부
	 * @param bIndent 들여쓰기 여부
	 * @return 성공 여부
	 */
	protected boolean writeDoctypeContent(DocumentType doctype, boolean bIndent) {
		int n = 0;
		// Declarations go out grouped by kind: notations, entities, element definitions, then
		// attribute definitions, each on its own line.
		for (n = 0; n < ((DocumentTypeImpl)doctype).getNotationCount(); n++) {
			NotationImpl notation = (NotationImpl)((DocumentTypeImpl)doctype).getNotationNode(n);

			if (_bOutputExternal || notation.isInternalDecl()) {
				if (!writeNotation(notation))
					return (false);
				if (!stream().crlf())
					return (false);
			}
		}
		for (n = 0; n < ((DocumentTypeImpl)doctype).getEntityCount(); n++) {
			EntityImpl entity = (EntityImpl)((DocumentTypeImpl)doctype).getEntityNode(n);

			if (_bOutputExternal || entity.isInternalDecl()) {
				if (!writeEntity(entity))
					return (false);
				if (!stream().crlf())
					return (false);
			}
		}
		for (n = 0; n < ((DocumentTypeImpl)doctype).getElementDefinitionCount(); n++) {
			ElementDefinition elemDef = ((DocumentTypeImpl)doctype).getElementDefinitionNode(n);

			if (_bOutputExternal || elemDef.isInternalDecl()) {
				if (!writeElementDefinition(elemDef))
					return (false);
				if (!stream().crlf())
					return (false);
			}
		}
		for (n = 0; n < ((DocumentTypeImpl)doctype).getAttributeDefinitionCount(); n++) {
			AttributeDefinition attrDef = ((DocumentTypeImpl)doctype).getAttributeDefinitionNode(n);

			if (_bOutputExternal || attrDef.isInternalDecl()) {
				if (!writeAttributeDefinition(attrDef, bIndent))
					return (false);
				if (!stream().crlf())
					return (false);
			}
		}

		return (true);
	}

	/**
	 * Element 정의부를 출력 스트림에 씁니다.
	 * 
	 * @param token Element 정의부
	 * @return 출력 성공 여부
	 */
	private boolean writeElementDefinitionToken(ElementDefinitionToken token) {
		if (token.getTokenType() == 1) {
			if (!stream().outputString(((ElementToken)token).getName()))
				return (false);
		} else if (token.getTokenType() == 2) {
			ModelGroupToken mgt = (ModelGroupToken)token;

			if (!stream().outputOpenParenthesis())
				return (false);
			// Once a group has more than one member, a connection type other than 1 or 2 stops
			// writing and returns false.
			for (int n = 0; n < mgt.getTokenCount(); n++) {
				if (n != 0) {
					if (mgt.getConnectionType() == 1) {
						if (!stream().outputORoperator())
							return (false);
					}
					else if (mgt.getConnectionType() == 2) {
						if (!stream().outputSEQoperator())
							return (false);
					}
					else
						return (false);
				}
				writeElementDefinitionToken(mgt.getToken(n));
			}
			if (!stream().outputCloseParenthesis())
				return (false);
		} else
			return (false);
		// An occurrence type outside 1 to 4 returns false after the token itself has already been
		// written.
		if (token.getOccurrenceType() == 1) {
		} else if (token.getOccurrenceType() == 2) {
			if (!stream().outputOPToperator())
				return (false);
		} else if (token.getOccurrenceType() == 3) {
			if (!stream().outputPLUSoperator())
				return (false);
		} else if (token.getOccurrenceType() == 4) {
			if (!stream().outputREPoperator())
				return (false);
		} else
			return (false);

		return (true);
	}

	/**
	 * 현재의 깊이만큼 탭을 출력합니다.
	 * 
	 * @return 탭 출력 성공 여부
	 */
	private boolean indent() {
		// One tab per depth level. Example: at depth 2, each indented line starts with two tabs.
		for (int n = 0; n < _nDepth; n++)
			if (!stream().outputString("\t"))
				return (false);

		return (true);
	}

	/**
	 * Node의 타입이 Text Type을 나타내는 지의 여부
	 * 
	 * @param node Text Type인지 판단하고자 하는 Node
	 * @return 결과
	 */
	private boolean isText(NodeImpl node) {
		// These are the child types that make content mixed and turn indentation off in
		// writeElement and writeDocumentFragment.
		short type = node.getNodeType();
		return type == Node.TEXT_NODE
			|| type == Node.CDATA_SECTION_NODE
			|| type == 10003
			|| type == Node.ENTITY_REFERENCE_NODE;
	}
}

/*
 * Parses the viewtemplate element inside a PCF element into up to four page mappings and a PDF
 * setting, and supplies static DOM helpers that work on whole viewtemplate documents. The
 * constructor walks the viewtemplate children in document order. It fills the page, top, body and
 * bottom slots in turn, and merges each page's record names into one list without duplicates.
 * While the constructor runs, _tempTextAttr is a shared scratch object handed out by
 * getDefaultTextAttr. registTextAttr keeps one cloned, font-mapped instance per distinct text
 * attribute. renumberPage, resetTime and copyElement need no instance and are also used by
 * PDFMergeComponent2.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * PDFMergeComponent에서 사용되는 클래스 pdf용 매핑정보에서 읽은 정보를 저장한다. pdf매핑정보가 잘못되었는지 검사한다.
 * 
 * 
 */
class PDFMapping
	implements Cloneable
{
	/**
	 * Codes carried by PDFMappingException; within this class only M_INVALID_PCF_CONTENTS,
	 * M_NO_PAGE_DEFINED and M_TOO_MANY_PAGE_DEFINED are thrown.
	 */
	public static final int M_INVALID_PCF_CONTENTS = 1;
	public static final int M_NO_PAGE_DEFINED = 2;
	public static final int M_TOO_MANY_PAGE_DEFINED = 3;
	public static final int M_INVALID_PAGE_ATTR = 4;
	public static final int M_INVALID_HF_ATTR = 5;
	public static final int M_INVALID_TEXT_ATTR = 6;
	public static final int M_INVALID_LINE_ATTR = 7;
	public static final int M_INVALID_IMAGE_ATTR = 8;
	public static final int M_INVALID_RECORD_ATTR = 9;
	public static final int M_UNKNOWN_CELL = 10;
	public static final int M_UNKNOWN_IMAGE = 11;
	public static final int M_UNKNOWN_FIELD = 12;
	public static final int M_UNKNOWN_RECORD = 13;
	public static final int M_INVALID_SECURITY_ATTR = 14;
	
	/**
	 * Element names are compared with getLocalName(), which the DOM fills only for nodes built by
	 * namespace-aware parsing or the ...NS creation methods.
	 */
	protected static final String _E_VIEWTEMP = "viewtemplate";
	protected static final String _E_SETTING = "pdfsetting";
	protected static final String _E_COMPONENT = "component";
	protected static final String _A_TIME = "time";
	protected static final String _A_PAGE = "page";
	protected static final String _A_TOTAL_PAGES = "totalPages";
	protected static final String _E_TEXT = "text";
	protected static final String _E_LINE = "line";
	protected static final String _E_IMAGE = "image";
	protected static final String _E_CELLS = "header";
	protected static final String _E_RECORDS = "records";
	protected static final String _E_TABLE = "table";
	protected static final String _E_ROW = "record";
	protected static final String _E_FIELD = "field";

	/**
	 * Empty viewtemplate document created from the same DOM implementation as the input PCF.
	 */
	private Document _doc;
	private PDFSetting _setting;

	/**
	 * Created on first registration; holds one instance per distinct text attribute as judged by
	 * equals.
	 */
	private ArrayList<PDFTextAttr> _arrTextAttr;
	private PDFTextAttr _tempTextAttr;

	/**
	 * Number of filled page slots, from 0 to 4; slots are filled strictly in order, which lets
	 * getPage(i) map an index to a slot.
	 */
	private int _pageCount;
	private PDFPageMapping _page;
	private PDFPageMapping _topPage;
	private PDFPageMapping _bodyPage;
	private PDFPageMapping _bottomPage;

	/**
	 * Record names in first-seen order across all pages; stays null if no page has records.
	 */
	private ArrayList<String> _arrRecordName;
	private int _recordCount;

	public PDFMapping(Element elemPCF) throws PDFMappingException
	{
		Element elemViewTemp = null;
		// Only the first viewtemplate child is used; any later ones are ignored.
		for (Node child = elemPCF.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (child.getLocalName().equals(_E_VIEWTEMP))
			{
				elemViewTemp = (Element) child;
				break;
			}
		}
		if (elemViewTemp == null)
			throw new PDFMappingException(M_INVALID_PCF_CONTENTS);

		_doc = elemPCF.getOwnerDocument().getImplementation().createDocument(null, _E_VIEWTEMP, null);
		// Created before any page mapping is built and cleared at the end, so getDefaultTextAttr
		// works only during construction.
		_tempTextAttr = new PDFTextAttr();

		for (Node child = elemViewTemp.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (child.getLocalName().equals(_E_SETTING))
			{
				_setting = new PDFSetting((Element) child);
			}
			else if (child.getLocalName().equals(_E_COMPONENT))
			{
				Element elemCompo = (Element) child;
				// Component elements fill the slots in document order; for example, three
				// components fill _page, _topPage and _bodyPage, and a fifth throws
				// M_TOO_MANY_PAGE_DEFINED.
				if (_page == null)
				{
					_page = new PDFPageMapping(this, elemCompo);
					addRecordName(_page);
				}
				else if (_topPage == null)
				{
					_topPage = new PDFPageMapping(this, elemCompo);
					addRecordName(_topPage);
				}
				else if (_bodyPage == null)
				{
					_bodyPage = new PDFPageMapping(this, elemCompo);
					addRecordName(_bodyPage);
				}
				else if (_bottomPage == null)
				{
					_bottomPage = new PDFPageMapping(this, elemCompo);
					addRecordName(_bottomPage);
				}
				else
				{
					throw new PDFMappingException(M_TOO_MANY_PAGE_DEFINED);
				}
				_pageCount++;
			}
		}

		// At least one component is required; a missing pdfsetting gets a default PDFSetting, so
		// _setting is never null after construction.
		if (_page == null)
			throw new PDFMappingException(M_NO_PAGE_DEFINED);
		if (_setting == null)
			_setting = new PDFSetting();
		_tempTextAttr = null;
	}

	@Override
	public Object clone()
	{
		try
		{
			// super.clone() copies fields shallowly, so _doc, _setting, _arrTextAttr and
			// _arrRecordName stay shared between the copies; only the page mappings are cloned.
			PDFMapping mapping = (PDFMapping)super.clone();
			
			if(mapping._page != null)
				mapping._page = (PDFPageMapping)_page.clone();
			if(mapping._topPage != null)
				mapping._topPage = (PDFPageMapping)_topPage.clone();
			if(mapping._bodyPage != null)
				mapping._bodyPage = (PDFPageMapping)_bodyPage.clone();
			if(mapping._bottomPage != null)
				mapping._bottomPage = (PDFPageMapping)_bottomPage.clone();
			
			return mapping;
		}
		catch (CloneNotSupportedException e)
		{
			// Not expected in practice, since the class implements Cloneable.
			throw new IllegalStateException();
		}
	}
	
	protected Document getDocument()
	{
		return _doc;
	}

	Document createBlankDocument()
	{
		// The new document holds only the setting element; callers add the component elements
		// themselves.
		Document doc = _doc.getImplementation().createDocument(null, _E_VIEWTEMP, null);
		if (_setting != null)
		{
			Element elemSetting = _setting.createSettingElement(doc);
			doc.getDocumentElement().appendChild(elemSetting);
		}
		return doc;
	}

	int getPageCount()
	{
		return _pageCount;
	}

	PDFPageMapping getPage(int i)
	{
		// Indexes 0 to 3 select page, top, body and bottom; with two pages, getPage(1) returns
		// _topPage and getPage(2) returns null.
		if (i >= _pageCount)
			return null;
		return (i == 0) ? _page : ((i == 1) ? _topPage : ((i == 2) ? _bodyPage : _bottomPage));
	}

	PDFPageMapping getPage()
	{
		return _page;
	}

	PDFPageMapping getTopPage()
	{
		return _topPage;
	}

	PDFPageMapping getBodyPage()
	{
		return _bodyPage;
	}

	PDFPageMapping getBottomPage()
	{
		return _bottomPage;
	}

	/**
	 * Example: a page with records A,B followed by a page with B,C gives the list A,B,C and a
	 * _recordCount of 3.
	 */
	private void addRecordName(PDFPageMapping page)
	{
		if (page.getRecordCount() > 0)
		{
			if (_arrRecordName == null)
				_arrRecordName = new ArrayList<String>();

			for (int i = 0; i < page.getRecordCount(); i++)
			{
				String name = page.getRecordMapping(i).getName();
				if (_arrRecordName.indexOf(name) == -1)
					_arrRecordName.add(name);
			}
			// Updated only when the page has records, so pages without records leave the count
			// unchanged.
			_recordCount = _arrRecordName.size();
		}
	}

	String getRecordName(int i)
	{
		// The list is null when no page had records, so callers should check getRecordCount first.
		return _arrRecordName.get(i);
	}

	int getRecordCount()
	{
		return _recordCount;
	}

	PDFTextAttr getDefaultTextAttr(PDFPageMapping page)
	{
		// Returns the same object on every call after resetting it for the page, so a caller that
		// keeps the value must copy it.
		_tempTextAttr.setDefault(page);
		return _tempTextAttr;
	}

	/**
	 * The argument itself is never stored; a clone is stored instead, which lets callers pass the
	 * shared scratch attribute.
	 */
	PDFTextAttr registTextAttr(PDFTextAttr attr)
	{
		if (_arrTextAttr == null)
			_arrTextAttr = new ArrayList<PDFTextAttr>();

		int i = _arrTextAttr.indexOf(attr);
		if (i != -1)
			return _arrTextAttr.get(i);

		attr = (PDFTextAttr) attr.clone();
		attr.mapFont();
		_arrTextAttr.add(attr);
		return attr;
	}

	static void renumberPage(Document doc)
	{
		// Two passes are needed because the total is known only after counting; for example, three
		// components get page 1, 2 and 3, and each gets totalPages 3.
		int nPages = 0;
		Element elemViewTemp = doc.getDocumentElement();
		for (Node child = elemViewTemp.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (!child.getLocalName().equals(_E_COMPONENT))
				continue;

			Element elemCompo = (Element) child;
			nPages++;
			elemCompo.setAttribute(_A_PAGE, Integer.toString(nPages));
		}
		for (Node child = elemViewTemp.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (!child.getLocalName().equals(_E_COMPONENT))
				continue;

			Element elemCompo = (Element) child;
			elemCompo.setAttribute(_A_TOTAL_PAGES, Integer.toString(nPages));
		}
	}

	static void resetTime(Document doc)
	{
		// One timestamp in epoch milliseconds, so every component gets the same time value.
		long time = new Date().getTime();
		Element elemViewTemp = doc.getDocumentElement();
		for (Node child = elemViewTemp.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (!child.getLocalName().equals(_E_COMPONENT))
				continue;

			Element elemCompo = (Element) child;
			elemCompo.setAttribute(_A_TIME, Long.toString(time));
		}
	}

	/**
	 * 보안 설정을 pdf 설정에 반영한다.
	 * 
	 * @param p
	 *            PDF의 속성정보를 담고있는 PDFSecurityProperties
	 */
	void setSecuritySetting(PDFSecurityProperties p)
	{
		// Relies on _setting having been set, which the constructor guarantees.
		_setting.setSecuritySetting(p);
	}

	/**
	 * Returns only the first direct text child, not split text joined together; returns null when
	 * there is no text child.
	 */
	static String getNodeText(Node parent)
	{
		Node node = parent.getFirstChild();
		while (node != null)
		{
			if (node.getNodeType() == Node.TEXT_NODE)
				return node.getNodeValue();
			node = node.getNextSibling();
		}
		return null;
	}
	static void copyElement(Element dst, Element src)
	{
		copyElement(dst, src, true);
	}

	/**
	 * src element의 attribute를 dst element로 복사하고, deep이면 자식 텍스트와 element도 복사
	 * 
	 * 
	 * @param dst
	 * @param src
	 * @param deep
	 */
	static void copyElement(Element dst, Element src, boolean deep)
	{
		// New nodes are created in dst's document, so src may belong to a different document.
		// Attributes keep their namespace URI and qualified name. Only text and element children
		// are copied; comments, CDATA sections and processing instructions are skipped.
		Document doc = dst.getOwnerDocument();
		NamedNodeMap attrs = src.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr) attrs.item(i);
			dst.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
		}

		if (!deep)
			return;

		for (Node child = src.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				dst.appendChild(doc.createTextNode((((Text) child).getData())));
			}
			else if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element newChild = doc.createElementNS(child.getNamespaceURI(), ((Element) child).getTagName());
				// The recursion always copies deeply, whatever deep was for the top call.
				copyElement(newChild, (Element) child);
				dst.appendChild(newChild);
			}
		}
	}
}

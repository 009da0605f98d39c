/*
 * Parses a PCF root element into up to four page mappings and a settings object, and provides
 * static DOM helpers used when PCF documents are merged. The constructor finds the first
 * viewtemplate child and builds each component child as a PDFPageMapping in document order: main
 * page first, then top, body and bottom. Each PDFPageMapping receives this object, and record
 * names from all built pages are gathered into one de-duplicated list. The scratch text attribute
 * exists only while the constructor runs. clone gives the copy its own page objects, while the
 * document, settings, text attribute pool and record name list stay shared through the shallow
 * super.clone.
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
 * PDFのメッピングを管理するクラス
 * PCFを読み込み、後手続きでPDFの生成に利用できる。
 */
class PDFMapping implements Cloneable {
	/**
	 * Error codes carried by PDFMappingException. Codes 1 to 3 are thrown by the constructor, and
	 * codes 10 to 13 are reported by PDFMappingCompiler.postCompile.
	 */
	public final static int M_INVALID_PCF_CONTENTS = 1;
	public final static int M_NO_PAGE_DEFINED = 2;
	public final static int M_TOO_MANY_PAGE_DEFINED = 3;
	public final static int M_INVALID_PAGE_ATTR = 4;
	public final static int M_INVALID_HF_ATTR = 5;
	public final static int M_INVALID_TEXT_ATTR = 6;
	public final static int M_INVALID_LINE_ATTR = 7;
	public final static int M_INVALID_IMAGE_ATTR = 8;
	public final static int M_INVALID_RECORD_ATTR = 9;
	public final static int M_UNKNOWN_CELL = 10;
	public final static int M_UNKNOWN_IMAGE = 11;
	public final static int M_UNKNOWN_FIELD = 12;
	public final static int M_UNKNOWN_RECORD = 13;
	public final static int M_INVALID_SECURITY_ATTR = 14;

	protected final static String _E_VIEWTEMP = "viewtemplate";
	protected final static String _E_SETTING = "pdfsetting";
	protected final static String _E_COMPONENT = "component";
	protected final static String _A_TIME = "time";
	protected final static String _A_PAGE = "page";
	protected final static String _A_TOTAL_PAGES = "totalPages";

	protected final static String _E_TEXT = "text";
	protected final static String _E_LINE = "line";
	protected final static String _E_IMAGE = "image";
	protected final static String _E_CELLS = "header";
	protected final static String _E_RECORDS = "records";
	protected final static String _E_TABLE = "table";
	protected final static String _E_ROW = "record";
	protected final static String _E_FIELD = "field";

	/**
	 * An empty document whose root is viewtemplate, created once per mapping; createBlankDocument
	 * uses its DOM implementation to make fresh documents.
	 */
	private Document _doc;
	private Element _elemViewTemp;
	private PDFSetting _setting;

	/**
	 * Pool of distinct registered text attributes, created on first registration and null until
	 * then.
	 */
	private ArrayList _arrTextAttr;
	/**
	 * Non-null only during construction; getDefaultTextAttr resets and returns this same instance
	 * on every call.
	 */
	private PDFTextAttr _tempTextAttr;

	/**
	 * Number of component elements built, which is 1 to 4 after a successful construction;
	 * getPage(index) treats it as the upper bound.
	 */
	private int _pageCount;
	private PDFPageMapping _page;
	private PDFPageMapping _topPage;
	private PDFPageMapping _bodyPage;
	private PDFPageMapping _bottomPage;

	/**
	 * Null when no page has records, in which case getRecordCount is 0 and getRecordName must not
	 * be called.
	 */
	private ArrayList _arrRecordName;
	private int _recordCount;

	// -------------------------------------------------------------------------
	/**
	 * マッピングの構築
	 * 
	 * @param elemPCF
	 *            PCFのRootノード
	 */
	public PDFMapping(Element elemPCF) throws PDFMappingException {
		Element elemViewTemp = null;

		// Only direct children are scanned, and the first viewtemplate wins; later ones are
		// ignored.
		Node node = elemPCF.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getLocalName().equals(_E_VIEWTEMP)) {
				elemViewTemp = (Element) node;
				break;
			}

			node = node.getNextSibling();
		}

		// A PCF without a viewtemplate child fails with code 1.
		if (elemViewTemp == null) {
			throw new PDFMappingException(M_INVALID_PCF_CONTENTS);
		}

		_doc = elemPCF.getOwnerDocument().getImplementation().createDocument(
				null, _E_VIEWTEMP, null);
		_elemViewTemp = _doc.getDocumentElement();

		// Created before any page is built so that getDefaultTextAttr has an instance to reset
		// while the pages are built; it is cleared once construction ends.
		_tempTextAttr = new PDFTextAttr();

		node = elemViewTemp.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// A later pdfsetting element replaces an earlier one, because each one overwrites
				// _setting.
				if (node.getLocalName().equals(_E_SETTING)) {
					_setting = new PDFSetting((Element) node);
				} else if (node.getLocalName().equals(_E_COMPONENT)) {
					Element elemCompo = (Element) node;

					// マッピング要素を構築
					if (_page == null) {
						// The slots fill in order. For example, four component children become
						// _page, _topPage, _bodyPage and _bottomPage, and a fifth raises code 3.
						_page = new PDFPageMapping(this, elemCompo);
						// Recordを登録
						addRecordName(_page);
					} else if (_topPage == null) {
						_topPage = new PDFPageMapping(this, elemCompo);
						addRecordName(_topPage);
					} else if (_bodyPage == null) {
						_bodyPage = new PDFPageMapping(this, elemCompo);
						addRecordName(_bodyPage);
					} else {
						// The check runs before the element is parsed, so a fifth component fails
						// without building a page.
						if (_bottomPage != null) {
							throw new PDFMappingException(
									M_TOO_MANY_PAGE_DEFINED);
						}

						_bottomPage = new PDFPageMapping(this, elemCompo);
						addRecordName(_bottomPage);
					}

					// Counted only after the page was built; an exception from PDFPageMapping
					// aborts the whole construction.
					_pageCount++;
				}
			}

			node = node.getNextSibling();
		}

		// ページのテンプレートは必ず存在
		if (_page == null) {
			// No component children at all gives code 2.
			throw new PDFMappingException(M_NO_PAGE_DEFINED);
		}

		// 設定が存在しない場合はデフォルトの設定を行う
		if (_setting == null) {
			// With no pdfsetting element, a default PDFSetting is used, so _setting is non-null
			// after construction.
			_setting = new PDFSetting();
		}

		// 構築時のみ使用
		_tempTextAttr = null;
	}

	// -------------------------------------------------------------------------
	/**
	 * メッピングのクローンを作成する。 マッピングは後からPDFとして出力可能なオブジェクトである。
	 */
	public Object clone() {
		// super.clone copies fields by reference, so each non-null page slot is replaced with its
		// own PDFPageMapping.clone.
		try {
			PDFMapping mapping = (PDFMapping) super.clone();

			if (mapping._page != null) {
				mapping._page = (PDFPageMapping) _page.clone();
			}

			if (mapping._topPage != null) {
				mapping._topPage = (PDFPageMapping) _topPage.clone();
			}

			if (mapping._bodyPage != null) {
				mapping._bodyPage = (PDFPageMapping) _bodyPage.clone();
			}

			if (mapping._bottomPage != null) {
				mapping._bottomPage = (PDFPageMapping) _bottomPage.clone();
			}

			return mapping;
		} catch (CloneNotSupportedException e) {
		}

		// Reachable only if CloneNotSupportedException were thrown, which Object.clone does not do
		// for a Cloneable class.
		throw new IllegalStateException();
	}

	// -------------------------------------------------------------------------
	protected Document getDocument() {
		return _doc;
	}

	// -------------------------------------------------------------------------
	/**
	 * 空のマッピングデータを作成する。 結果物はPCF形式のDocumentで、Documentを編集することで項目を作成する
	 */
	Document createBlankDocument() {
		// The new document holds only the settings element, so callers append the component
		// elements themselves.
		Document doc = _doc.getImplementation().createDocument(null,
				_E_VIEWTEMP, null);

		// 設定エレメントの作成
		if (_setting != null) {
			Element elemSetting = _setting.createSettingElement(doc);
			doc.getDocumentElement().appendChild(elemSetting);
		}
		
		return doc;
	}

	// -------------------------------------------------------------------------
	/**
	 * ページ数の取得
	 */
	int getPageCount() {
		return _pageCount;
	}

	// ---------------------------------------------------------------------
	/**
	 * 対象のページを取得する。
	 * 
	 * @param index
	 *            対象のインデックス
	 */
	PDFPageMapping getPage(int index) {
		// An index at or beyond the built count returns null. For example, with _pageCount 2,
		// getPage(1) returns _topPage and getPage(2) returns null.
		if (index >= _pageCount) {
			return null;
		}

		return index == 0 ? _page : (index == 1 ? _topPage
				: (index == 2 ? _bodyPage : _bottomPage));
	}

	// ---------------------------------------------------------------------
	/**
	 * ページのテンプレートの取得
	 */
	PDFPageMapping getPage() {
		return _page;
	}

	// ---------------------------------------------------------------------
	/**
	 * ページのトップテンプレートの取得
	 */
	PDFPageMapping getTopPage() {
		return _topPage;
	}

	// ---------------------------------------------------------------------
	/**
	 * ページのボディテンプレートの取得
	 */
	PDFPageMapping getBodyPage() {
		return _bodyPage;
	}

	// ---------------------------------------------------------------------
	/**
	 * ページのボトムテンプレートの取得
	 */
	PDFPageMapping getBottomPage() {
		return _bottomPage;
	}

	// ---------------------------------------------------------------------
	/**
	 * Record名を追加する
	 */
	private void addRecordName(PDFPageMapping page) {
		// A page without records leaves the list and the count unchanged.
		if (page.getRecordCount() > 0) {
			if (_arrRecordName == null) {
				_arrRecordName = new ArrayList();
			}

			for (int i = 0; i < page.getRecordCount(); i++) {
				String name = page.getRecordMapping(i).getName();
				// De-duplication uses String.equals. For example, pages with records a,b and b,c
				// give a, b, c and a count of 3.
				if (_arrRecordName.indexOf(name) == -1) {
					_arrRecordName.add(name);
				}
			}

			// Recomputed after each page, so it always equals the list size.
			_recordCount = _arrRecordName.size();
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Record名を取得する
	 */
	String getRecordName(int index) {
		return (String) _arrRecordName.get(index);
	}

	// ---------------------------------------------------------------------
	/**
	 * Recordの数を取得する
	 */
	int getRecordCount() {
		return _recordCount;
	}

	// ---------------------------------------------------------------------
	/**
	 * デフォルトのテキスト属性を取得する
	 */
	PDFTextAttr getDefaultTextAttr(PDFPageMapping page) {
		// The same object is overwritten on each call, so a caller must register or copy it before
		// calling again.
		_tempTextAttr.setDefault(page);

		return _tempTextAttr;
	}

	// ---------------------------------------------------------------------
	/**
	 * テキスト属性を記録する
	 */
	PDFTextAttr registTextAttr(PDFTextAttr attr) {
		if (_arrTextAttr == null) {
			_arrTextAttr = new ArrayList();
		}

		// Lookup relies on PDFTextAttr.equals; on a match, the pooled instance is returned, so
		// equal attributes share one object.
		int i = _arrTextAttr.indexOf(attr);
		if (i != -1) {
			return (PDFTextAttr) _arrTextAttr.get(i);
		}

		// A clone is stored so that the pooled entry is a different object from the argument,
		// which may be the reused scratch instance; fonts are mapped once, on first registration.
		attr = (PDFTextAttr) attr.clone();
		attr.mapFont();

		_arrTextAttr.add(attr);

		return attr;
	}

	// ---------------------------------------------------------------------
	/**
	 * ページ番号を設定する
	 */
	static void renumberPage(Document doc) {
		// Two passes are needed because the total is known only after counting. For example, three
		// components get page 1, 2 and 3, and then each gets totalPages 3.
		int nPages = 0;
		Element elemViewTemp = doc.getDocumentElement();
		for (Node child = elemViewTemp.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& child.getLocalName().equals(_E_COMPONENT)) {
				Element elemCompo = (Element) child;
				nPages++;
				elemCompo.setAttribute(_A_PAGE, Integer.toString(nPages));
			}
		}
		for (Node child = elemViewTemp.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& child.getLocalName().equals(_E_COMPONENT)) {
				Element elemCompo = (Element) child;
				elemCompo.setAttribute(_A_TOTAL_PAGES, Integer.toString(nPages));
			}
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * タイムスタンプをリセットする
	 */
	static void resetTime(Document doc) {
		// One value in milliseconds since the epoch, taken once, so every component gets the
		// identical time.
		long time = new Date().getTime();
		Element elemViewTemp = doc.getDocumentElement();

		for (Node child = elemViewTemp.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& child.getLocalName().equals(_E_COMPONENT)) {
				Element elemCompo = (Element) child;
				elemCompo.setAttribute(_A_TIME, Long.toString(time));
			}
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * ノードのテキストを取得する
	 */
	static String getNodeText(Node parent) {
		// Returns the value of the first direct text child only; CDATA sections and text inside
		// child elements are not seen, and null is returned when there is none.
		Node node;
		for (node = parent.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				return node.getNodeValue();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------
	/**
	 * Element全体をコピーする
	 */
	static void copyElement(Element dst, Element src) {
		copyElement(dst, src, true);
	}

	// ---------------------------------------------------------------------
	/**
	 * Elementをコピーする
	 */
	static void copyElement(Element dst, Element src, boolean deep) {
		// New nodes are created by dst's owner document, so src may come from another document.
		Document doc = dst.getOwnerDocument();

		// 属性をコピー
		NamedNodeMap attrs = src.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// getName gives the qualified name, so prefixes are kept, and an attribute of the same
			// name already on dst is overwritten.
			dst.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr
					.getValue());
		}

		// 子要素はコピーしない
		if (!deep) {
			return;
		}

		// 要素をコピー
		Node child = src.getFirstChild();
		while (child != null) {
			// Only text and element children are copied; comments, CDATA sections and processing
			// instructions are dropped.
			if (child.getNodeType() == Node.TEXT_NODE) {
				dst.appendChild(doc.createTextNode(((Text) child).getData()));
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Each child element is recreated with its namespace and qualified tag name, then
				// filled through the deep overload.
				Element newChild = doc.createElementNS(child.getNamespaceURI(),
						((Element) child).getTagName());
				copyElement(newChild, (Element) child);

				dst.appendChild(newChild);
			}

			child = child.getNextSibling();
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * セキュリティー、アクセス許可の設定
	 */
	void setSecuritySetting(
			PDFSecurityProperties securityProperties) {
		// Delegates directly because the constructor guarantees _setting is non-null.
		_setting.setSecuritySetting(securityProperties);
	}
}

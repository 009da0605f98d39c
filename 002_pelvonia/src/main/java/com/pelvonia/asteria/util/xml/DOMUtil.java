package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.stream.OutputStreamByFile;
import com.pelvonia.ipex.stream.OutputStreamByString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

/**
 * DOM関連のユーティリティ定義クラス<br>
 */
public abstract class DOMUtil {

	/** Namespace URI of XML namespace. */
	public static final String XML_NSURI = "http://www.w3.org/XML/1998/namespace";

	/** Namespace URI of xmlns namespace. */
	public static final String XMLNS_NSURI = "http://www.w3.org/2000/xmlns/";

	private boolean _ignoreComments = false;
	private boolean _ignoreWhitespace = false;
	private boolean _validate = false;
	private boolean _expandEntityReferences = true;
	private ErrorHandler _handler = null;
	private EntityResolver _resolver = null;

	

	/** Use Apache Xerces. */
	public static final int USE_XERCES = 1;

	/** Use Pelvonia IPEX. */
	public static final int USE_IPEX = 2;
	private static final String JAXP_PROPERTY = "javax.xml.parsers.DocumentBuilderFactory";

	private static int _library = USE_XERCES;

	/**
	 * 使用するDOMライブラリを設定する
	 * @param value
	 *    設定値<br>
	 *    DOMUtil.USE_XERCES  :  Xercesを使用<br>
	 *    DOMUtil.USE_IPEX    :  IPEXを使用<br>
	 */
	public static void setLibrary(int value) {
		switch (value) {
		case USE_XERCES:
			System.setProperty(JAXP_PROPERTY, "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
			break;
		case USE_IPEX:
			break;
		default:
			throw new IllegalArgumentException(Integer.toString(value));
		}

		_library = value;
	}

	/**
	 * インスタンス生成<br>
	 * 設定されているライブラリに対応したサブクラスが生成される。
	 * @return
	 */
	public static DOMUtil newInstance() {
		switch (_library) {
		case USE_XERCES:
			return new DOMUtilXerces();
		case USE_IPEX:
			return new DOMUtilIPEX();
		default:
			return null;
		}
	}
	/**
	 * 空のドキュメントを生成する。<br>
	 * @return
	 */
	public abstract Document createDocument();

	/**
	 * ドキュメントを生成する。
	 * @param namespaceURI
	 * 名前空間URI
	 * @param qname
	 * ルート要素名
	 * @param doctype
	 * DOCTYPE定義
	 * @return
	 */
	public abstract Document createDocument(String namespaceURI, String qname,
			DocumentType doctype);

	/**
	 * ファイルよりドキュメントを読み込む。
	 * @param file
	 * ファイル
	 * @return
	 * ドキュメント
	 * @throws IOException
	 * @throws ProcessorException
	 */
	public abstract Document parse(File file) throws IOException,
			ProcessorException;

	/**
	 * URLよりドキュメントを読み込む。
	 * @param url
	 * URL
	 * @return
	 * ドキュメント
	 * @throws IOException
	 * @throws ProcessorException
	 */
	public abstract Document parse(String url) throws IOException,
			ProcessorException;

	/**
	 * 入力ストリームからドキュメントを読み込む。
	 * @param is
	 * 入力ストリーム
	 * @return
	 * ドキュメント
	 * @throws IOException
	 * @throws ProcessorException
	 */
	public abstract Document parse(InputStream is) throws IOException,
			ProcessorException;

	/**
	 * Readerからドキュメントを読み込む。
	 * @param reader
	 * Reader
	 * @return
	 * ドキュメント
	 * @throws IOException
	 * @throws ProcessorException
	 */
	public abstract Document parse(java.io.Reader reader) throws IOException,
			ProcessorException;

	/**
	 * SAXのInputSourceよりドキュメントを読み込む。
	 * @param is
	 * InputSource
	 * @return
	 * ドキュメント
	 * @throws IOException
	 * @throws ProcessorException
	 */
	public abstract Document parse(InputSource is) throws IOException,
			ProcessorException;

	/**
	 * XMLの先頭の処理命令より、指定されたエンコーディング(encoding属性)を返す。<br>
	 * @return
	 */
	public abstract String getDeclaredEncoding();

	/**
	 * DTDドキュメントタイプを生成する。
	 * @param qname
	 * ルート要素のQName
	 * @param publicId
	 * パブリック識別子
	 * @param systemId
	 * システム識別子
	 * @return
	 * DocumentType
	 */
	public abstract DocumentType createDocumentType(String qname,
			String publicId, String systemId);

	/**
	 * 読み込み時にコメントを無視するか否かの指定
	 * @param value
	 * true: コメントは無視される。<br>
	 * false: コメントは保存される。<br>
	 */
	public void setIgnoreComments(boolean value) {
		_ignoreComments = value;
	}

	/**
	 * 読み込み時にコメントを無視するか否かの取得
	 * @return
	 * true: コメントは無視される。<br>
	 * false: コメントは保存される。<br>
	 */
	public boolean isIgnoreComments() {
		return _ignoreComments;
	}

	/**
	 * 読み込み時に空白文字のみのテキストを無視するか否かの指定
	 * @param value
	 */
	public void setIgnoreWhitespace(boolean value) {
		_ignoreWhitespace = value;
	}

	/**
	 * 読み込み時に空白文字のみのテキストを無視するか否かの取得
	 * @return
	 * true: 空白文字のみのテキストは無視される。<br>
	 * false: 空白文字のみのテキストはText型Nodeとして保存される。<br>
	 */
	public boolean isIgnoreWhitespace() {
		return _ignoreWhitespace;
	}

	/**
	 * 妥当性チェックの有無の指定
	 * @param value
	 * true: 妥当性チェックを行う。<br>
	 * false: 妥当性チェックを行わない。<br>
	 */
	public void setValidating(boolean value) {
		_validate = value;
	}

	/**
	 * 妥当性チェックの有無の取得
	 * @return
	 * true: 妥当性チェックを行う。<br>
	 * false: 妥当性チェックを行わない。<br>
	 */
	public boolean isValidating() {
		return _validate;
	}

	/**
	 * 実体参照展開の有無の指定
	 * @param value
	 * true: 実体参照が展開される。<br>
	 * false: 実体参照は展開されない。<br>
	 */
	public void setExpandEntityReferences(boolean value) {
		_expandEntityReferences = value;
	}

	/**
	 * 実体参照展開の有無の取得
	 * @return
	 * true: 実体参照が展開される。<br>
	 * false: 実体参照は展開されない。<br>
	 */
	public boolean isExpandEntityReferences() {
		return _expandEntityReferences;
	}

	/**
	 * SAXのErrorHandlerの指定
	 * @param handler
	 */
	public void setErrorHandler(ErrorHandler handler) {
		_handler = handler;
	}

	/**
	 * SAXのErrorHandlerの取得
	 * @return
	 */
	public ErrorHandler getErrorHandler() {
		return _handler;
	}

	/**
	 * SAXのEntityResolverの指定
	 * @param resolver
	 */
	public void setEntityResolver(EntityResolver resolver) {
		_resolver = resolver;
	}

	/**
	 * SAXのEntityResolverの取得
	 * @return
	 */
	public EntityResolver getEntityResolver() {
		return _resolver;
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素名の子要素の数を返す。<br>
	 * 要素名のみの指定なので、名前空間の使用されている場合は正確な動作
	 * とはならない。<br>
	 * @param node
	 * 親ノード
	 * @param name
	 * 子要素の要素名
	 * @return
	 * 子要素の数
	 */
	public static int getChildCount(Node node, String name) {
		int ret = 0;
		
		for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (name.equals(child.getNodeName())) {
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素に該当する最初の子要素を返す。<br>
	 * 要素名のみの指定なので、名前空間の使用されている場合は正確な動作
	 * とはならない。<br>
	 * @param node
	 *  親ノード<br>
	 * @param name
	 *  子要素の要素名
	 * @return
	 *  子要素。存在しなければnull。<br>
	 */
	public static Element getChild(Node node, String name) {
		return getChild(node, name, 0);
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素に該当する指定されたインデックスの子要素を返す。<br>
	 * 要素名のみの指定なので、名前空間の使用されている場合は正確な動作
	 * とはならない。<br>
	 * @param node
	 * 親ノード
	 * @param name
	 * 子要素の要素名
	 * @param index
	 * インデックス。名前が一致した要素の中で、ドキュメント順に、0から始まる。
	 * @return
	 * 子要素。存在しなければnull。
	 */
	public static Element getChild(Node node, String name, int index) {
		int cnt = 0;
		for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (name.equals(child.getNodeName())) {
					if (cnt == index) {
						return (Element)child;
					}
					cnt++;
				}
			}
		}

		return null;
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された名前空間とローカル名を持つ子要素の数を返す。<br>
	 * @param node
	 * 親要素
	 * @param namespaceURI
	 * 子要素の名前空間
	 * @param localName
	 * 子要素のローカル名
	 * @return
	 * 子要素の数
	 */
	public static int getChildCountNS(Node node, String namespaceURI,
			String localName) {
		int ret = 0;
		
		for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (isQName(child, namespaceURI, localName)) {
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素に該当する最初の子要素を返す。名前空間とローカル名で比較される。<br>
	 * @param node
	 *  親ノード<br>
	 * @param namespaceURI
	 *  子要素の名前空間URI
	 * @param localName
	 *  子要素のローカル名
	 * @return
	 *  子要素。存在しなければnull。<br>
	 */
	public static Element getChildNS(Node node, String namespaceURI,
			String localName) {
		return getChildNS(node, namespaceURI, localName, 0);
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素に該当する指定されたインデックスの子要素を返す。名前空間
	 * とローカル名で比較される。<br>
	 * @param node
	 * 親ノード
	 * @param namespaceURI
	 * 子要素の名前空間URI
	 * @param localName
	 * 子要素のローカル名
	 * @param index
	 * インデックス。名前が一致した要素の中で、ドキュメント順に、0から始まる。
	 * @return
	 * 子要素。存在しなければnull。
	 */
	public static Element getChildNS(Node node, String namespaceURI,
			String localName, int index) {
		int cnt = 0;
		for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (isQName(child, namespaceURI, localName)) {
					if (cnt == index) {
						return (Element)child;
					}
					cnt++;
				}
			}
		}

		return null;
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素の子として、最初のテキストあるいはCDATA要素の値を返す。<br>
	 * 連続するテキスト要素は連結され、別のノードが現れた時点で終了する。
	 * テキスト要素がなければnullを返す。
	 */
	public static String getChildText(Element el) {
		StringBuilder buf = null;
		Node first = null;
		for (Node child = el.getFirstChild() ;
				child != null ; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (first == null) {
					first = child;
				} else {
					if (buf == null) {
						buf = new StringBuilder();
						buf.append(first.getNodeValue());
					}
					buf.append(child.getNodeValue());
				}
			} else {
				if (first != null) {
					break;
				}
			}
		}

		if (first == null) {
			return null;
		}

		if (buf != null) {
			return buf.toString();
		}
		return first.getNodeValue();
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素の全階層の子孫として、すべてのテキストあるいはCDATA要素
	 * の値を連結して返す。存在しなければnull。
	 */
	public static String getChildTextDeep(Element el) {
		StringBuilder buf = new StringBuilder();

		boolean flag = false;
		for (Node child = el.getFirstChild() ;
				child != null ; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE) {
				buf.append(child.getNodeValue());
				flag = true;
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				String text = getChildTextDeep((Element)child);
				if (text != null) {
					buf.append(text);
					flag = true;
				}
			}
		}

		return flag ? buf.toString() : null;
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * 指定された要素に与えられた文字列を子要素の値として設定する。<br>
	 * すでに子要素としてテキスト要素が存在する場合は、最初のテキスト要素の
	 * 値に文字列が設定され、他のテキスト要素は無視される。<br>
	 */
	public static void setChildText(Element el, String value) {
		Node child = el.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				break;
			}
			child = child.getNextSibling();
		}

		if (child == null) {
			child = el.getOwnerDocument().createTextNode(value);
			el.appendChild(child);
		} else {
			child.setNodeValue(value);
		}
	}

	/**
	 * DOM用ユーティリティメソッド<br>
	 * ノードが指定された名前空間とローカル名を持つか否かを判断する。
	 */
	public static boolean isQName(Node node, String namespaceURI,
			String localName) {
		String nsuri = node.getNamespaceURI();
		String name = node.getLocalName();

		if (nsuri == null) {
			if (namespaceURI != null) {
				return false;
			}
			return name != null && name.equals(localName);
		} else {
			if (!nsuri.equals(namespaceURI)) {
				return false;
			}
			return name != null && name.equals(localName);
		}
	}

	/**
	 * 空白文字か否かの判定<br>
	 * @param c
	 * 文字<br>
	 * @return
	 * true: 文字は空白文字である。<br>
	 * false: 文字は空白文字ではない。<br>
	 */
	public static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	/**
	 * 空白だけの文字列か否かの判定<br>
	 * @param s
	 * 文字列<br>
	 * @return
	 * true: 文字列は空白文字だけからなる。<br>
	 * false: 文字列は空白文字以外の文字を含む。<br>
	 */
	public static boolean isWhitespace(String s) {
		int len = s.length();
		for (int i = 0 ; i < len ; i++) {
			char c = s.charAt(i);
			if (!isWhitespace(c)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 与えられたドキュメントの中で、空白文字のみのテキストノードを取り除く。
	 * @param doc
	 * ドキュメント<br>
	 */
	public static void normalizeWhitespace(Document doc) {
		normalizeWhitespace(doc.getDocumentElement());
	}

	/**
	 * 与えられた要素の中で、空白文字のみのテキストノードを取り除く。
	 * @param el
	 * 要素<br>
	 */
	public static void normalizeWhitespace(Element el) {
		Node node = el.getFirstChild();
		while (node != null) {
			Node next = node.getNextSibling();
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				normalizeWhitespace((Element)node);
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				if (isWhitespace(node.getNodeValue())) {
					el.removeChild(node);
				}
			}
			node = next;
		}
	}

	/**
	 * 与えられた文字列を正規化する。<br>
	 * 連続する空白文字を空白１つに置き換え、前後の空白文字を取り除く。<br>
	 * @param s
	 * 文字列<br>
	 * @return
	 * 正規化された文字列<br>
	 */
	public static String normalizeString(String s) {
		int len = s.length();
		int idx = 0;
		StringBuilder buf = new StringBuilder(len);
		while (idx < len) {
			char c = s.charAt(idx++);
			if (!isWhitespace(c)) {
				buf.append(c);
				break;
			}
		}

		boolean b = false;
		while (idx < len) {
			char c = s.charAt(idx++);
			if (isWhitespace(c)) {
				b = true;
			} else {
				if (b) {
					buf.append(' ');
				}
				buf.append(c);
				b = false;
			}
		}

		return buf.toString();
	}

	/** ノードを文字列にして返す。 */
	public static String getAsString(Node node) {
		return getAsString(node, false);
	}

	/** ノードを文字列にして返す。 */
	public static String getAsString(Node node, boolean indent) {
		OutputStreamByString os = new OutputStreamByString();
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(indent);
			writer.write(node);

			return os.getString();
		} finally {
			os.close();
		}
	}

	/**
	 * 指定された名前空間宣言が、指定されたノードから親方向に同じか
	 * どうかを調べる。
	 */
	public static boolean isNamespaceDeclared(Node node, String prefix,
			String nsuri) {
		if (nsuri.equals(XML_NSURI) || nsuri.equals(XMLNS_NSURI)) {
			return true;
		}

		if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			node = ((Attr)node).getOwnerElement();
		}

		String xmlns = null;
		if (prefix == null || prefix.length() == 0) {
			xmlns = "xmlns";
		} else {
			xmlns = "xmlns:" + prefix;
		}

		while (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap nnm = node.getAttributes();
			for (int i = 0 ; i < nnm.getLength() ; i++) {
				Node attr = nnm.item(i);
				if (attr.getNodeName().equals(xmlns)) {
					return nsuri.equals(attr.getNodeValue());
				}
			}

			node = node.getParentNode();
		}

		return false;
	}

	/**
	 * 指定されたDocumentの深いコピーを取得する<br>
	 * cloneNodeが失敗した場合は、新しいドキュメントに子ノードをインポートする。
	 */
	public static Document cloneDocument(Document doc) {
		Document ret = (Document)doc.cloneNode(true);
		if (ret != null) {
			return ret;
		}

		ret = newInstance().createDocument();
		for (Node node = doc.getFirstChild() ;
				node != null ; node = node.getNextSibling()) {
			ret.appendChild(ret.importNode(node, true));
		}

		return ret;
	}

	/**
	 * 与えられたノードをファイルに書き込む<br>
	 * ＜使用例＞
	 * @code
	 *  DOMUtil.saveToFile(someNode, new File("test.log"), false);
	 *  //someNodeをtest.logファイルに書き込む。
	 */
	public static void saveToFile(Node node, File f, boolean bIndent) throws IOException {
		OutputStreamByFile os = new OutputStreamByFile(f);

		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(bIndent);
			writer.write(node);
		} finally {
			os.close();
		}
	}

	/**
	 * 与えられたノード以下のxml:baseを持つ属性ノードをすべて削除する。<br>
	 */
	public static void removeXmlBaseAttribute(Node node) {
		String XMLNS_XMLBASE = "xml:base";
		if (node == null) {
			return;
		}

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element el = (Element) node;
			Attr attr = el.getAttributeNode(XMLNS_XMLBASE);
			if (attr != null) {
				el.removeAttributeNode(attr);
			}
		}

		Node child = node.getFirstChild();
		while (child != null) {
			removeXmlBaseAttribute(child);
			child = child.getNextSibling();
		}
	}

}

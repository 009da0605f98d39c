/*
 * Merges definition files into one combined document per kind and per language. process scans a
 * directory tree for .xcn, .xsc and .xmf files, and processFile routes each child of a file's root
 * by local name and lang attribute. xcn, xsc and xmf contents are appended to the matching
 * language's definition document, while fbc and mfc contents are merged tab by tab into FlowEditor
 * or MapEditor documents. The Parts and Function entries of each FlowBuilder tab are then sorted
 * by position, and save writes each touched kind per language, so process must run before save.
 */
package com.pelvonia.asteria.flowengine2.tool;

import com.pelvonia.asteria.util.file.DirectoryScanner;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 定義ファイルをマージするツールです。
 */
public class MergeDefine
{

	/** 接続定義ファイル名 */
	public static final String CONNECTION_DEFINE_FILENAME =	"ConnectionDefine.xconf";

	/** コンポーネント定義ファイル名 */
	public static final String COMPONENT_DEFINE_FILENAME =	"ComponentDefine.xconf";

	/** 機能定義ファイル名 */
	public static final String FUNCTION_DEFINE_FILENAME =	"FunctionDefine.xconf";


	/** アウトプット XML 名前空間 URI */
	private static final String DEFINITION_NSURI =		"http://www.pelvonia.com/asteria/flowengine/definition";




	/** position 属性の属性名 */
	private static final String A_POSITION =	"position";



	/**
	 * XCN 接続定義情報の言語別マップです。
	 */
	private HashMapEx _xcnMap =	new HashMapEx();

	/**
	 * XSC コンポーネント定義情報の言語別マップです。
	 */
	private HashMapEx _xscMap =	new HashMapEx();


	/**
	 * XMF 機能定義情報の言語別マップです。
	 */
	private HashMapEx _xmfMap =	new HashMapEx();

	/**
	 * FBC 接続定義情報の言語別マップです。
	 */
	private HashMapEx _fbcMap =	new HashMapEx();

	/**
	 * MFC 機能定義情報の言語別マップです。
	 */
	private HashMapEx _mfcMap =	new HashMapEx();



	/**
	 * 出力ファイルのエンコーディングです。
	 */
	private String _encoding;




	/**
	 * 標準コンストラクタです。
	 */
	public MergeDefine()
	{
		// Output files default to UTF-8.
		this("utf-8");
	}

	public MergeDefine(String encoding)
	{
		_encoding = encoding;
	}


	/**
	 * 言語別マップからXCN のコンテント要素を取り出します。
	 */

	private Element getXCNTarget(String locale)
	{
		// A document is created on the first request for a locale, so a language appears in the
		// output only if some file supplied content for it. getDocument also marks the map as
		// updated, which makes save write this kind.
		Document doc = _xcnMap.getDocument(locale);
		if( doc==null )
		{
			doc = createXCN();
			_xcnMap.put(locale, doc);
		}
		return doc.getDocumentElement();
	}

	/**
	 * 言語別マップからXSC のコンテント要素を取り出します。
	 */
	private Element getXSCTarget(String locale)
	{
		Document doc = _xscMap.getDocument(locale);
		if( doc==null )
		{
			doc = createXSC();
			_xscMap.put(locale, doc);
		}
		return doc.getDocumentElement();
	}


	/**
	 * 言語別マップからXMF のコンテント要素を取り出します。
	 */
	private Element getXMFTarget(String locale)
	{
		Document doc = _xmfMap.getDocument(locale);
		if( doc==null )
		{
			doc = createXMF();
			_xmfMap.put(locale, doc);
		}
		return doc.getDocumentElement();
	}

	/**
	 * 言語別マップからFBC のコンテント要素を取り出します。
	 */
	private Element getFBCTarget(String locale)
	{
		Document doc = _fbcMap.getDocument(locale);
		if( doc==null )
		{
			doc = createFBC();
			_fbcMap.put(locale, doc);
		}
		// The root's first child is the FlowEditor element that createFBC appends as its only
		// child, so tabs are merged into that element rather than into the FlowBuilder root.
		return (Element)doc.getDocumentElement().getFirstChild();
	}

	/**
	 * 言語別マップからMFC のコンテント要素を取り出します。
	 */
	private Element getMFCTarget(String locale)
	{
		Document doc = _mfcMap.getDocument(locale);
		if( doc==null )
		{
			doc = createMFC();
			_mfcMap.put(locale, doc);
		}
		return (Element)doc.getDocumentElement().getFirstChild();
	}



	/**
	 * Each definition document is only a root in the definition namespace with version 4.0; merged
	 * entries are appended directly under it.
	 */
	private static Document createXCN()
	{
		DOMUtil dom = DOMUtil.newInstance();
		Document ret = dom.createDocument();
		Element root = ret.createElementNS(DEFINITION_NSURI, ConnectionDefine.E_CONNECTION_DEFINE);
		root.setAttribute("xmlns", DEFINITION_NSURI);
		root.setAttribute("version", "4.0");
		ret.appendChild(root);
		return ret;
	}

	private static Document createXSC()
	{
		DOMUtil dom = DOMUtil.newInstance();
		Document ret = dom.createDocument();
		Element root = ret.createElementNS(DEFINITION_NSURI, "ComponentDefine");
		root.setAttribute("xmlns", DEFINITION_NSURI);
		root.setAttribute("version", "4.0");
		ret.appendChild(root);
		return ret;
	}


	private static Document createXMF()
	{
		DOMUtil dom = DOMUtil.newInstance();
		Document ret = dom.createDocument();
		Element root = ret.createElementNS(DEFINITION_NSURI, FunctionDefine.E_FUNCTION_DEFINE);
		root.setAttribute("xmlns", DEFINITION_NSURI);
		root.setAttribute("version", "4.0");
		ret.appendChild(root);
		return ret;
	}


	/**
	 * FBC and MFC share this FlowBuilder root with version 2.0. Each adds exactly one editor
	 * child, which getFBCTarget, getMFCTarget and sortDocument reach through getFirstChild.
	 */
	private static Document createFlowBuilderDocument()
	{
		DOMUtil dom = DOMUtil.newInstance();
		Document ret = dom.createDocument();
		Element root = ret.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "FlowBuilder");
		root.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowbuilder");
		root.setAttribute("version", "2.0");
		ret.appendChild(root);
		return ret;
	}


	private static Document createFBC()
	{
		Document ret = createFlowBuilderDocument();
		Element editor = ret.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "FlowEditor");
		ret.getDocumentElement().appendChild(editor);
		return ret;
	}


	private static Document createMFC()
	{
		Document ret = createFlowBuilderDocument();
		Element editor = ret.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "MapEditor");
		ret.getDocumentElement().appendChild(editor);
		return ret;
	}



	/**
	 * 指定された定義ファイルが含まれるディレクトリを処理します。
	 */
	public void process(File dir)
	{
		// Subdirectories are scanned too. Files named .fbc or .mfc are not matched, so FlowBuilder
		// content comes only from fbc and mfc elements inside the scanned .xcn, .xsc and .xmf
		// files.
		DirectoryScanner ds = new DirectoryScanner(dir);
		ds.addIncludes("*.xcn");
		ds.addIncludes("*.xsc");
		ds.addIncludes("*.xmf");
		ds.setScanSubDirectory(true);
		ds.scan();

		// Files are merged in the scanner's result order, which fixes the order of appended
		// entries and, after sorting, the order of entries with equal positions.
		List<File> list = ds.getResult();
		for(int i=0;i<list.size();++i)
		{
			processFile(list.get(i));
		}

		// Only the FlowBuilder documents are sorted; the definition documents keep file order.
		sort(_fbcMap);
		sort(_mfcMap);
	}

	/**
	 * 指定された定義ファイルを処理します。
	 */
	private void processFile(File file)
	{
		DOMUtil dom = DOMUtil.newInstance();
		try
		{
			dom.setIgnoreWhitespace(true);
			Document doc = dom.parse(file);
			DOMUtil.normalizeWhitespace(doc);
			DOMUtil.removeXmlBaseAttribute(doc);
			Element root = doc.getDocumentElement();
			for(Node node=root.getFirstChild();node!=null;node=node.getNextSibling())
			{
				if( node.getNodeType()==Node.ELEMENT_NODE )
				{
					Element el = (Element)node;
					// A missing lang attribute reads as the empty string, so unlabeled elements
					// collect under the locale "". Children with names other than these five are
					// ignored.
					if( node.getLocalName().equals(ConnectionDefine.E_XCN) )
					{
						process1(getXCNTarget(el.getAttribute("lang")), el);
					}
					else if( node.getLocalName().equals("xsc") )
					{
						process1(getXSCTarget(el.getAttribute("lang")), el);
					}
					else if( node.getLocalName().equals("fbc") )
					{
						process2(getFBCTarget(el.getAttribute("lang")), el);
					}
					else if( node.getLocalName().equals(FunctionDefine.E_XMF) )
					{
						process1(getXMFTarget(el.getAttribute("lang")), el);
					}
					else if( node.getLocalName().equals(FunctionDefine.E_MFC) )
					{
						process2(getMFCTarget(el.getAttribute("lang")), el);
					}
				}
			}
		}
		catch(ProcessorException e)
		{
			System.err.println(file);
			e.printStackTrace();
		}
		catch(IOException e)
		{
			System.err.println(file);
			e.printStackTrace();
		}
	}

	/**
	 * 指定された要素の子要素をターゲットに追加します。
	 */
	private void process1(Element target, Element el)
	{
		// The deep import copies el into the target's document. Then only its children are moved,
		// so the xcn, xsc or xmf wrapper is dropped and its entries sit directly under the root.
		Node copy = target.getOwnerDocument().importNode(el, true);
		for(Node node=copy.getFirstChild();node!=null;)
		{
			Node n = node;
			// The next sibling is read before appendChild, because moving n detaches it from copy,
			// after which n's own next sibling would be null.
			node = node.getNextSibling();
			target.appendChild(n);
		}
	}


	/**
	 * ターゲットとタブ単位でマージします。
	 */
	private void process2(Element target, Element el)
	{
		// 挿入すべき PartsTab または FunctionTab をさがす。
		Node copy = null;
		Node node;
		// Only the first PartsTab or FunctionTab child of el is used. Any later tabs in the same
		// element are ignored, and an element with no tab contributes nothing.
		for(node=el.getFirstChild();node!=null;node=node.getNextSibling())
		{
			if( node.getNodeType()==Node.ELEMENT_NODE )
			{
				if( node.getLocalName().equals("PartsTab") ||
					node.getLocalName().equals(FunctionDefine.E_FUNCTIONTAB) )
				{
					copy = target.getOwnerDocument().importNode(node, true);
					break;
				}
			}
		}
		if( copy==null )
		{
			return;
		}

		// 挿入すべきタブと同じ名前のタブがあるかどうか参照。
		String tabname = ((Element)copy).getAttribute("name");
		Node tab = null;
		// Tabs are matched by exact name attribute. For example, when two mfc elements both have a
		// FunctionTab with an empty name, both feed one tab, and the second's Function entries are
		// moved into the first's.
		for(node=target.getFirstChild();node!=null;node=node.getNextSibling())
		{
			if( node.getNodeType()==Node.ELEMENT_NODE )
			{
				if( node.getLocalName().equals("PartsTab") ||
					node.getLocalName().equals(FunctionDefine.E_FUNCTIONTAB) )
				{
					if( ((Element)node).getAttribute("name").equals(tabname) )
					{
						tab = node;
						break;
					}
				}
			}
		}

		// なければ新規にタブごと追加。あれば子要素単位で追加。
		if( tab==null )
		{
			// copy already belongs to the target document from the import, so it can be appended
			// directly.
			target.appendChild(copy);
		}
		else
		{
			for(node=copy.getFirstChild();node!=null;)
			{
				Node n = node;
				node = node.getNextSibling();
				tab.appendChild(n);
			}
		}
	}


	private void sort(HashMapEx map)
	{
		for(Iterator<Document> it=map.values().iterator();it.hasNext();)
		{
			Document doc = it.next();
			sortDocument(doc);
		}
	}

	private void sortDocument(Document doc)
	{
		// Walks the tabs under the editor element (the root's first child) and sorts the entries
		// of each tab.
		for(Node tab=doc.getDocumentElement().getFirstChild().getFirstChild();tab!=null;tab=tab.getNextSibling())			// Parts/Function要素が子要素の要素をソートする。
		{
			sortNode(tab);
		}
	}

	private void sortNode(Node node)
	{
		ArrayList<Element> list = new ArrayList<Element>(32);

		// Parts and Function elements are removed during the walk, so the next sibling is saved
		// first. Other children, such as text, stay in place, and the sorted entries are
		// re-appended after them.
		for(Node child=node.getFirstChild();child!=null;)
		{
			Node next = child.getNextSibling();
			if( child.getNodeType()==Node.ELEMENT_NODE )
			{
				if( child.getLocalName().equals("Parts") ||
					child.getLocalName().equals(FunctionDefine.E_FUNCTION) )
				{
					list.add((Element)node.removeChild(child));
				}
			}
			child = next;
		}

		// Collections.sort is stable, so entries with equal or missing positions keep their merge
		// order. Positions compare as decimals: "2", "10" and a missing one sort as 2, then 10,
		// then the missing one last.
		Collections.sort(list, new PositionComparator());
		for(int i=0;i<list.size();++i)
		{
			Element el = list.get(i);
			node.appendChild(el);
		}
	}


	/**
	 * 処理済みの定義を指定されたディレクトリに保存します。
	 */
	public void save(File dir, String name) throws IOException
	{
		// Each kind is written only if its map was ever asked for a document. Definition files get
		// fixed names, while FlowBuilder files take the name argument: name "tools" gives
		// tools.fbc and tools.mfc.
		if( _xcnMap.isUpdate() )
		{
			save(dir, CONNECTION_DEFINE_FILENAME, _xcnMap);
		}

		if( _xscMap.isUpdate() )
		{
			save(dir, COMPONENT_DEFINE_FILENAME, _xscMap);
		}


		if( _xmfMap.isUpdate() )
		{
			save(dir, FUNCTION_DEFINE_FILENAME, _xmfMap);
		}

		if( _fbcMap.isUpdate() )
		{
			save(dir, name + ".fbc", _fbcMap);
		}

		if( _mfcMap.isUpdate() )
		{
			save(dir, name + ".mfc", _mfcMap);
		}
	}


	private void save(File dir, String filename, HashMapEx map) throws IOException
	{
		for(Iterator<Map.Entry<String, Document>> it=map.entrySet().iterator();it.hasNext();)
		{
			Map.Entry<String, Document> entry = it.next();
			String locale = entry.getKey();
			Document doc = entry.getValue();
			// ロケールごとのディレクトリに保存する。
			File dir2 = new File(dir, locale);
			// mkdir creates only one level, so dir must already exist for it to succeed; a locale
			// directory that already exists is left as it is.
			dir2.mkdir();
			save(new File(dir2, filename), doc);
		}
	}



	/**
	 * The stream is closed even if writing fails; the writer indents the output.
	 */
	private void save(File file, Document doc) throws IOException
	{
		OutputStreamByFile os = new OutputStreamByFile(file, _encoding);
		XMLWriter writer = new XMLWriter(os);
		writer.setIndent(true);
		try
		{
			writer.write(doc);
		}
		finally
		{
			os.close();
		}
	}


	/**
	 * XCN および XSC および XMF およびFBC, MFC の最新情報を言語ごとに保持するためのマップです。
	 */
	private static class HashMapEx extends HashMap<String, Document>
	{
		private static final long serialVersionUID = 5829903972056293984L;
		/**
		 * The flag is set by the first getDocument call and never reset. Because each get*Target
		 * puts a document whenever none exists, it is true exactly when the map holds at least one
		 * document.
		 */
		private boolean _bUpdate =	false;

		public HashMapEx()
		{
		}

		/**
		 * getDocument が一度でも呼ばれたかどうか。
		 */
		public boolean isUpdate()
		{
			return _bUpdate;
		}


		/**
		 * 指定されたロケールのドキュメントを取り出し、更新ありとします。
		 */
		public Document getDocument(String locale)
		{
			_bUpdate = true;
			return get(locale);
		}
	}
	
	
	/**
	 * ソートのためのコンパレーターです。
	 */
	private static class PositionComparator implements Comparator<Element>
	{

		/**
		 * 位置属性でソートします。
		 */
		@Override
		public int compare(Element o1, Element o2)
		{
			BigDecimal v1 = getPosition(o1);
			BigDecimal v2 = getPosition(o2);
			return v1.compareTo(v2);
		}


		/**
		 * 指定された要素から位置を取り出します。
		 * 
		 * 位置がない場合、最大値を返します。
		 */
		private BigDecimal getPosition(Element el)
		{
			try
			{
				// A missing position attribute reads as "", which, like any non-numeric text,
				// makes BigDecimal throw NumberFormatException.
				return new BigDecimal(el.getAttribute(A_POSITION));
			}
			catch(NumberFormatException e)
			{
				// Falling back to Double.MAX_VALUE places entries without a valid position after
				// the numbered ones, as long as numbered positions stay below that value.
				return new BigDecimal(java.lang.Double.MAX_VALUE);
			}
		}

	}


	/**
	 * 定義ファイルをマージして保存します。
	 */
	public static void main(String[] args) throws IOException
	{
		// Source directory, destination directory and base file name are required; the encoding is
		// optional and defaults to UTF-8.
		if( args.length<3 )
		{
			System.out.println("usage: java " + MergeDefine.class.getName() + " SRCDIR DESTDIR FILENAME [ENCODING]");
			return;
		}

		File src = new File(args[0]);
		File target = new File(args[1]);
		String filename = args[2];
		String encoding = "utf-8";
		if( args.length>3 )
		{
			encoding = args[3];
		}

		execute(src, target, filename, encoding);
	}


	/**
	 * 定義ファイルをマージして保存します。
	 */
	public static void execute(File src, File target, String filename, String encoding) throws IOException
	{
		MergeDefine md = new MergeDefine(encoding);
		md.process(src);
		md.save(target, filename);
	}


}

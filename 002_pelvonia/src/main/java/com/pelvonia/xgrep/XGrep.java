/*
 * Searches the XML files picked by one or more directory scanners for text content and attribute
 * values accepted by a chain of string filters. It returns one XGrepResult per hit, carrying the
 * file, path, line and value. execute scans each directory, then streams each file through a
 * namespace-aware SAX parser driving the inner handler. The handler keeps the current PathInfo,
 * asks the TargetHandler whose text to gather and the BreakCondition whether to stop, and attaches
 * ID values configured through addIdMap. Filters, ID maps and handlers are set before execute, and
 * _currentFile is shared with the handler for the file being parsed.
 */
package com.pelvonia.xgrep;

import com.pelvonia.asteria.util.text.PatternFilter;
import com.pelvonia.asteria.util.text.StringFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.DirectoryScanner;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XGrep {
	public static final String IGNORE_NAMESPACE_NSURI = "http://www.vendor.example/xgrep/ignoreNamespace";

	public static final int OP_OR = 1;
	public static final int OP_AND = 2;

	/**
	 * Builds the key for _idMap: ("urn:x", "item") gives "{urn:x}item", while a null or empty
	 * namespace gives the bare local name.
	 */
	static public String getCanonicalName(String nsuri, String localname) {
		if (nsuri == null || nsuri.length() == 0) {
			return localname;
		} else {
			StringBuilder buf = new StringBuilder(nsuri.length() + 2 + localname.length());
			buf.append('{').append(nsuri).append('}').append(localname);
			return buf.toString();
		}
	}

	private List<DirectoryScanner> _dirList = new ArrayList<>();
	private EntityResolver _resolver = null;
	private Map<String, IdInfo> _idMap = new HashMap<>();
	/**
	 * Keyed by local name only, for entries registered with the ignore-namespace marker; it is
	 * created on first use.
	 */
	private Map<String, IdInfo> _ignoreNamespaceIdMap = null;
	private TargetHandler _targetHandler = null;
	private BreakCondition _breakCondition = null;
	private List<FilterInfo> _filterList = new ArrayList<>();
	private File _currentFile = null;

	public XGrep() {

	}

	public XGrep(File dir, String filepattern) {
		DirectoryScanner ds = new DirectoryScanner();
		ds.setBasedir(dir);
		ds.setCaseSensitive(File.separatorChar == '/');
		ds.setIncludes(new String[] { filepattern });
		_dirList.add(ds);
	}

	public void addDirectoryScanner(DirectoryScanner ds) {
		_dirList.add(ds);
	}

	/**
	 * The ID attribute is looked up with no namespace.
	 */
	public void addIdMapForAttr(String nsuri, String localname, String attr) {
		// 現状、ID用属性は無名前空間のみのサポート
		addIdMap(nsuri, localname, new IdInfo(null, attr, IdInfo.TYPE_ATTRIBUTE));
	}

	public void addIdMap(String nsuri, String localname, IdInfo info) {
		if (XGrep.IGNORE_NAMESPACE_NSURI.equals(nsuri)) {
			if (_ignoreNamespaceIdMap == null)
				_ignoreNamespaceIdMap = new HashMap<>();
			_ignoreNamespaceIdMap.put(localname, info);
		} else {
			_idMap.put(XGrep.getCanonicalName(nsuri, localname), info);
		}
	}

	/**
	 * An exact namespace entry wins; the local-name-only map is the fallback.
	 */
	private IdInfo getIdInfo(String nsuri, String localname) {
		IdInfo idInfo = _idMap.get(XGrep.getCanonicalName(nsuri, localname));
		if (idInfo == null && _ignoreNamespaceIdMap != null)
			idInfo = _ignoreNamespaceIdMap.get(localname);
		return idInfo;
	}

	public void setEntityResolver(EntityResolver resolver) {
		_resolver = resolver;
	}

	public EntityResolver getEntityResolver() {
		return _resolver;
	}

	public void setTargetHandler(TargetHandler th) {
		_targetHandler = th;
	}

	public TargetHandler getTargetHandler() {
		return _targetHandler;
	}

	public void setBreakCondition(BreakCondition bc) {
		_breakCondition = bc;
	}

	public BreakCondition getBreakCondition() {
		return _breakCondition;
	}

	public void addPattern(String regex) {
		addPattern(Pattern.compile(regex), OP_OR);
	}

	public void addPattern(String regex, int op) {
		addPattern(Pattern.compile(regex), op);
	}

	public void addPattern(Pattern p) {
		addPattern(p, OP_OR);
	}

	public void addPattern(Pattern p, int op) {
		addFilter(new PatternFilter(p), op);
	}

	public void addFilter(StringFilter filter) {
		addFilter(filter, OP_OR);
	}

	/**
	 * The first filter is forced to OR because the chain starts from false, and a leading AND
	 * filter would never be evaluated.
	 */
	public void addFilter(StringFilter filter, int op) {
		if (_filterList.size() == 0)
			op = OP_OR;

		_filterList.add(new FilterInfo(filter, op));
	}

	/**
	 * A file that yields null is skipped. Results are appended in scanner order, then in file
	 * order.
	 */
	public List<XGrepResult> execute() throws IOException {
		List<XGrepResult> ret = new ArrayList<>();

		for (int i = 0; i < _dirList.size(); i++) {
			DirectoryScanner ds = _dirList.get(i);
			ds.scan();
			String[] files = ds.getIncludedFiles();
			for (int j = 0; j < files.length; j++) {
				List<XGrepResult> list = execute(new File(ds.getBasedir(), files[j]));
				if (list != null)
					ret.addAll(list);
			}
		}

		return ret;
	}

	/**
	 * Sets _currentFile first because the handler stamps it on every result. With no entity
	 * resolver, external entities and external DTD loading are turned off. Any SAXException,
	 * including the ParseBreakException thrown to stop early, still returns what the handler found
	 * so far, which is null when nothing matched.
	 */
	private List<XGrepResult> execute(File file) throws IOException {
		_currentFile = file;
		XGrepHandler h = new XGrepHandler();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			if (_resolver == null) {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			XMLReader reader = factory.newSAXParser().getXMLReader();
			if (_resolver != null)
				reader.setEntityResolver(_resolver);
			reader.setContentHandler(h);
			reader.parse(new InputSource(new BufferedInputStream(new FileInputStream(file))));
			return h.getResult();
		} catch (SAXException e) {
			return h == null ? null : h.getResult();
		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	/**
	 * _nBuffer holds the state: 1 gathers this element's text, 2 gathers nothing, and 3 skips the
	 * whole subtree, with _ignoreCount tracking nesting inside the skipped element. processBuffer
	 * flushes text at every start and end tag, so each hit is the text between two tags.
	 */
	private class XGrepHandler extends DefaultHandler {
		private List<XGrepResult> _result = null;

		private Locator _locator;
		private PathInfo _path = new PathInfo();
		private StringBuilder _buf = new StringBuilder(256);
		/**
		 * Non-null only while the text of a child element that supplies its parent's ID is being
		 * read.
		 */
		private StringBuilder _idBuf = null;

		private int _nBuffer = 2;
		private int _ignoreCount = 0;
		/**
		 * Line of the latest start tag, used for both text and attribute results.
		 */
		int _currentLine;

		public void setDocumentLocator(Locator locator) {
			_locator = locator;
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if (_nBuffer == 3) {
				// Ignore中
				_ignoreCount++;
				return;
			}

			// If the parent takes its ID from a child element's text and has none yet, a child
			// with the matching name (in any namespace under the ignore marker) starts collecting
			// into _idBuf. endElement later stores that text on the parent.
			ElementInfo last = _path.getLastElement();

			// IDチェック要素チェック
			if (last != null && last.getIdInfo() != null && last.getIdInfo().getType() == IdInfo.TYPE_ELEMENT && last.getIdValue() == null) {
				IdInfo li = last.getIdInfo();

				if (li.getLocalName().equals(localName)
						&& (((li.getNamespaceURI() == null && (namespaceURI == null || namespaceURI.length() == 0)) || (li.getNamespaceURI() != null && li.getNamespaceURI().equals(
								namespaceURI)) || XGrep.IGNORE_NAMESPACE_NSURI.equals(li.getNamespaceURI()))))
					_idBuf = new StringBuilder();
			}

			// Flushes the parent's text gathered so far, still under the parent's path, before the
			// new element is pushed.
			processBuffer();

			_currentLine = _locator.getLineNumber();

			ElementInfo ei = new ElementInfo(namespaceURI, localName, qName);
			IdInfo idInfo = getIdInfo(namespaceURI, localName);
			if (idInfo != null) {
				ei.setIdInfo(idInfo);

				// Attribute IDs are read now from this tag, and a missing attribute leaves the
				// value null. Element IDs are filled in later, at the child's end tag.
				if (idInfo.getType() == IdInfo.TYPE_ATTRIBUTE) {
					String nsuri = idInfo.getNamespaceURI();
					if (nsuri == null)
						nsuri = "";
					String localname = idInfo.getLocalName();
					ei.setIdValue(atts.getValue(nsuri, localname));
				}
			}

			_path.addElement(ei);

			// The condition sees the path including the new element.
			if (_breakCondition != null && _breakCondition.onStartElement(_path, atts)) {
				throw new ParseBreakException();
			}

			// ターゲットチェック
			if (_targetHandler == null) {
				_nBuffer = 1;
			} else {
				// A DefaultTargetHandler answers only 1 or 2. Any handler answering 3 starts a
				// skip with no nested elements counted yet.
				_nBuffer = _targetHandler.isTargetElement(_path, atts);
				if (_nBuffer == 3)
					_ignoreCount = 0;
			}

			// 属性チェック
			for (int i = 0; i < atts.getLength(); i++) {
				String nsuri = atts.getURI(i);
				String localname = atts.getLocalName(i);

				// Without a target handler, every attribute is checked. Each match is reported
				// under a copy of the path ending in that attribute, such as /a/b/@id.
				if (_targetHandler == null || _targetHandler.isTargetAttribute(_path, nsuri, localname)) {
					String value = atts.getValue(i);
					if (isMatch(value)) {
						PathInfo pi = new PathInfo(_path);
						pi.addAttribute(nsuri, atts.getQName(i));
						addResult(pi, _currentLine, value);
					}
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			// While skipping, end tags of nested elements only decrement the counter. The skipped
			// element's own end tag, reached at counter 0, falls through to normal handling.
			if (_nBuffer == 3) {
				// Ignore中
				if (_ignoreCount > 0) {
					// まだ内側にある
					_ignoreCount--;
					return;
				} else {
					// 主処理へ
					_nBuffer = 2;
				}
			}

			processBuffer();

			// Gathering stops after any end tag, so text that follows a child's end tag inside its
			// parent is not collected until the next start tag sets the state again.
			_nBuffer = 2;

			// Checked before popping, so the condition sees the path of the element being closed.
			if (_breakCondition != null && _breakCondition.onEndElement(_path))
				throw new ParseBreakException();

			_path.removeLast();

			// When the ID child closes, the pop exposes the parent, which receives the gathered
			// text if it still lacks an ID value.
			if (_idBuf != null) {
				ElementInfo ei = _path.getLastElement();
				if (ei != null && ei.getIdInfo() != null && ei.getIdValue() == null)
					ei.setIdValue(_idBuf.toString());
				_idBuf = null;
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (_nBuffer == 1)
				_buf.append(ch, start, length);
			if (_idBuf != null) {
				_idBuf.append(ch, start, length);
			}
		}

		public List<XGrepResult> getResult() {
			return _result;
		}

		/**
		 * Matches the gathered text against the filters using the current path and line.
		 * doOptionalAction receives every non-empty flush, whether it matched or not.
		 */
		private void processBuffer() {
			if (_buf.length() == 0)
				return;

			String value = _buf.toString();

			if (XGrep.this.isMatch(value))
				addResult(new PathInfo(_path), _currentLine, value);

			_buf.setLength(0);
			doOptionalAction(_path, value);
		}

		private void addResult(PathInfo path, int lineNumber, String value) {
			if (_result == null)
				_result = new ArrayList<XGrepResult>();
			_result.add(new XGrepResult(_currentFile, path, lineNumber, value));
		}
	}

	/**
	 * Called for each non-empty block of gathered text; the default does nothing.
	 */
	protected void doOptionalAction(PathInfo path, String value) {
		// 処理の追加があるときは、ここをオーバーライド
	}

	/**
	 * Evaluates left to right without precedence: an OR filter runs only while the result is
	 * false, and an AND filter only while it is true. For A(OR), B(AND), C(OR) with A false, B is
	 * skipped and the result is C, that is, (A and B) or C. With no filters the result is false.
	 */
	private boolean isMatch(String value) {
		boolean ret = false;
		for (int i = 0; i < _filterList.size(); i++) {
			FilterInfo info = _filterList.get(i);

			if (info.op == OP_OR && ret)
				continue;
			if (info.op == OP_AND && !ret)
				continue;

			boolean b = info.filter.isMatch(value);
			if (info.op == OP_OR) {
				ret |= b;
			} else {
				ret &= b;
			}
		}

		return ret;
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			printUsage();
			return;
		}

		String dir = null;
		String fp = null;
		boolean bHelp = false;
		boolean bTime = false;

		// Argument解析
		XGrep g = new XGrep();
		DefaultTargetHandler th = new DefaultTargetHandler();

		String v;
		for (int i = 0; i < args.length; i++) {
			v = args[i];
			if (v.startsWith("-d:")) {
				dir = v.substring(3);
			} else if (v.startsWith("-f:")) {
				fp = v.substring(3);
			} else if (v.startsWith("-p:")) {
				g.addPattern(v.substring(3));
			} else if (v.startsWith("-t:")) {
				th.addTargetElement(XGrep.IGNORE_NAMESPACE_NSURI, v.substring(3));
			} else if (v.startsWith("-id:")) {
				// 形式: 要素or属性=@ID属性
				// 　　　要素or属性=ID要素
				v = v.substring(4);
				int idx = v.indexOf('=');

				if (idx == -1) {
					bHelp = true;
				} else {
					int type = IdInfo.TYPE_ATTRIBUTE;
					String ns = XGrep.IGNORE_NAMESPACE_NSURI;
					String n1 = v.substring(0, idx);
					String n2 = v.substring(idx + 1);

					// "=@attr" takes the ID from an attribute with no namespace; otherwise the ID
					// comes from a child element in any namespace.
					if (n2.startsWith("@")) {
						// 属性
						type = IdInfo.TYPE_ATTRIBUTE;
						n2 = n2.substring(1);
						ns = null;
					} else {
						// 要素
						type = IdInfo.TYPE_ELEMENT;
					}

					g.addIdMap(XGrep.IGNORE_NAMESPACE_NSURI, n1, new IdInfo(ns, n2, type));
				}
			} else if (v.equals("-m")) {
				bTime = true;
			} else if (v.equals("-help")) {
				bHelp = true;
			} else {
				bHelp = true;
			}
		}

		if (bHelp) {
			printUsage();
			return;
		}

		// 細部を埋めての実行
		if (dir == null)
			dir = System.getProperty("user.dir");
		if (fp == null)
			fp = "*";

		// Defaults are the working directory and the pattern "*". Matching is case-sensitive only
		// where the file separator is '/'.
		DirectoryScanner ds = new DirectoryScanner();
		ds.setBasedir(dir);
		ds.setCaseSensitive(File.separatorChar == '/');
		ds.setIncludes(new String[] { fp });
		g.addDirectoryScanner(ds);
		g.setTargetHandler(th);

		long n = System.currentTimeMillis();
		List<XGrepResult> list = g.execute();
		n = System.currentTimeMillis() - n;

		if (bTime) {
			System.err.println("Proecessed... " + n + "ms");
		}

		if (list.size() == 0) {
			System.out.println("No matches...");
		} else {
			for (int i = 0; i < list.size(); i++) {
				System.out.println(list.get(i));
			}
		}
	}

	private static void printUsage() {
		System.err.println("com.pelvonia.xgrep.XGrep");
		System.err.println("Options:");
		System.err.println("  -d: ディレクトリ");
		System.err.println("  -f: ファイル名パターン");
		System.err.println("  -p: 検索文字列。複数指定可能");
		System.err.println("  -t: 検索対象要素。複数指定可能(Namespaceは無視されます)");
		System.err.println("  -id: 要素名=IDとなる要素(または属性)。複数指定可能(Namespaceは無視されます)");
		System.err.println("  -m: 引数なし。終了時に実行にかかった時間を出力します。");
		System.err.println("  -help: 引数なし。ヘルプを表示します。");
		System.err.println("Exsample:");
		System.err
				.println("java com.pelvonia.xgrep.XGrep -d:c:/Pelvonia/home -f:**/*.xfp -p:abc -t:Property -id:Flow=@name -id:Object=@name");
	}

	/**
	 * Pairs one filter with how it joins the result so far, OP_OR or OP_AND.
	 */
	private static class FilterInfo {
		public StringFilter filter;
		public int op;

		public FilterInfo(StringFilter filter, int op) {
			this.filter = filter;
			this.op = op;
		}
	}
}

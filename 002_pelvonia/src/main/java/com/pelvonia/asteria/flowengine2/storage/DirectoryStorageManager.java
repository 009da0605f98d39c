/*
 * Stores a user's projects as XML files under a "_xpj" directory in the user's home directory. A
 * project file such as "demo.xfp" lives in a subdirectory "demo" next to one ".flow" file per
 * flow. Saving splits flow elements into those files and replaces each with a FlowRef element;
 * loading through XFPHandler inlines the references again, giving one DOM. A converted copy with
 * "2" appended to the file name sits directly in "_xpj", and loadProject prefers it only when it
 * is newer. Every computed path passes checkPath against its base directory before it is read or
 * written.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.imime.Pair;
import com.pelvonia.ipex.stream.OutputStreamByByte;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DirectoryStorageManager extends AbstractStorageManager {
	
	private static final String PROJECT_DIRECTORY = "_xpj";

	private File _dir = null;

	public DirectoryStorageManager(User user) {
		super(user);
		_dir = new File(user.getHomeDirectory(), PROJECT_DIRECTORY);
		_dir.mkdir();
	}

	/**
	 * Strips the last extension, so "demo.xfp" gives "demo". A name without a dot makes
	 * lastIndexOf return -1, and substring then throws.
	 */
	private static String getDirectoryName(String filename) {
		return filename.substring(0, filename.lastIndexOf('.'));
	}

	/**
	 * Compares canonical paths, so ".." segments or symbolic links that resolve outside base raise
	 * an IOException. Appending the separator stops a sibling such as "_xpjx" from passing as a
	 * child of "_xpj".
	 */
	private static File checkPath(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + file.getName());
		}
		return file;
	}

	private File getConvertedFile(ProjectId id) {
		return getConvertedFile(id.getFileName());
	}

	private File getConvertedFile(String filename) {
		// For "demo.xfp" this is "_xpj/demo.xfp2", beside the project subdirectories rather than
		// inside one.
		return new File(_dir, filename + "2");
	}

	private File getOriginalFile(ProjectId id) {
		return getOriginalFile(id.getFileName());
	}

	private File getOriginalFile(String filename) {
		// For "demo.xfp" this is "_xpj/demo/demo.xfp".
		return new File(new File(_dir, getDirectoryName(filename)), filename);
	}

	public Document loadProject(ProjectId id) throws IOException {
		File converted = checkPath(_dir, getConvertedFile(id));
		File original = checkPath(_dir, getOriginalFile(id));

		if (!converted.exists()) {
			return loadOriginal(original);
		}
		// Use the converted copy only if it is newer than the original
		return converted.lastModified() > original.lastModified() ?
			loadConverted(converted) : loadOriginal(original);
	}

	/**
	 * Uses SAX so that XFPHandler can inline FlowRef files while it builds the tree. A parse error
	 * is logged and yields null; I/O errors propagate. The stream is closed in both cases.
	 */
	private Document loadOriginal(File file) throws IOException {
		XMLReader reader = SAXUtil.newInstance().newXMLReader();
		XFPHandler handler = new XFPHandler(file);
		reader.setContentHandler(handler);
	    InputStream is = new BufferedInputStream(new FileInputStream(file));
	    try {
	    	reader.parse(new InputSource(is));
	    	return handler.getDocument();
	    } catch (SAXException e) {
	    	log.error(2104, e, file.getName());
	    	return null;
		} finally {
			is.close();
		}
	}

	/**
	 * The converted copy is self-contained, so a plain DOM parse is enough.
	 */
	private Document loadConverted(File file) throws IOException {
	    DOMUtil dom = DOMUtil.newInstance();
	    try {
	    	return dom.parse(file);
	    } catch (ProcessorException e) {
	    	log.error(2104, e, file.getName());
	    	return null;
	    }
	}

	public void saveProject(ProjectId id, Document doc) throws IOException {
		saveProject(id.getFileName(), doc);
	}

	/**
	 * Modifies the caller's document: every direct flow child of the root becomes its own
	 * "<id>.flow" file and is replaced by a FlowRef. Afterwards, any file in the subdirectory
	 * whose name is not in list is deleted, so files of flows no longer in the project disappear.
	 */
	public void saveProject(String filename, Document doc) throws IOException {
		File dir = checkPath(_dir, new File(_dir, getDirectoryName(filename)));
		File projectFile = checkPath(dir, new File(dir, filename));
		dir.mkdir();

		ArrayList<String> list = new ArrayList<String>();
		list.add(filename);
		Element root = doc.getDocumentElement();
		Node child = root.getFirstChild();
		while (child != null) {
			if (isFlowElement(child)) {
				// Each flow is stored in its own file and replaced by a reference
				Element el = (Element)child;
				String flowfile = el.getAttribute("id") + ".flow";
				list.add(flowfile);
				String modified = el.getAttribute("modified");
				File flowFile = checkPath(dir, new File(dir, flowfile));
				// A flow is rewritten when its modified attribute is absent or "true". With
				// "false" the existing file is kept, and it survives the cleanup because its name
				// is still added to list.
				if (modified.length() == 0 || Boolean.valueOf(modified).booleanValue()) {
					fitNamespace(el);
					saveNode(el, flowFile);
				}
				// The next sibling is taken before replaceChild, because a removed node no longer
				// has a next sibling.
				Node next = child.getNextSibling();
				Element ref = doc.createElementNS("http://www.vendor.example/asteria/flowbuilder", "FlowRef");
				ref.setAttribute("ref", flowfile);
				root.replaceChild(ref, child);
				child = next;
			} else {
				child = child.getNextSibling();
			}
		}
		saveNode(doc, projectFile);

		// The cleanup runs only after the project file is written, so an exception while writing
		// leaves the old flow files in place.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (!list.contains(files[i].getName())) {
				files[i].delete();
			}
		}
	}

	/**
	 * Writes only the first direct flow child whose name attribute equals flowname, to its
	 * "<id>.flow" file. The project file and the tree are left unchanged, and when no flow matches
	 * nothing is written.
	 */
	public void saveProject(ProjectId id, Document doc, String flowname) throws IOException {
		File dir = checkPath(_dir, new File(_dir, getDirectoryName(id.getFileName())));
		Element root = doc.getDocumentElement();
		Node child = root.getFirstChild();
		while (child != null) {
			if (isFlowElement(child)) {
				Element el = (Element)child;
				if (el.getAttribute("name").equals(flowname)) {
					fitNamespace(el);
					String flowfile = el.getAttribute("id") + ".flow";
					saveNode(el, checkPath(dir, new File(dir, flowfile)));
					return;
				}
			}
			child = child.getNextSibling();
		}
	}

	public void saveConvertedProject(ProjectId id, Document doc) throws IOException {
		// loadProject uses this file instead of the original for as long as it stays newer.
		saveNode(doc, checkPath(_dir, getConvertedFile(id)));
	}

	public XFPInfo[] getXFPList() throws IOException {
		// Keeps every entry whose name does not end in ".xfp2" in any letter case, so converted
		// copies are left out. Each entry is wrapped with the owner's canonical name.
		File[] list = _dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return !name.toLowerCase().endsWith(".xfp2");
			}
		});
		XFPInfo[] ret = new XFPInfo[list.length];
		for (int i = 0; i < list.length; i++) {
			ret[i] = new XFPInfo(getUser().getCanonicalName(), list[i]);
		}
		return ret;
	}

	public byte[] getXFP(String filename) throws IOException {
		// Always reads the original with its flows inlined and ignores any converted copy.
		Document doc = loadOriginal(checkPath(_dir, getOriginalFile(filename)));
		OutputStreamByByte os = new OutputStreamByByte();
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.write(doc);
			return os.getBuffer();
		} finally {
			os.close();
		}
	}

	/**
	 * Empties the project subdirectory, removes it and then the converted copy. The result reports
	 * only whether the subdirectory was removed.
	 */
	public boolean deleteXFP(String filename) throws IOException {
		File dir = checkPath(_dir, new File(_dir, getDirectoryName(filename)));
		File xfp2 = checkPath(_dir, getConvertedFile(filename));
		delete(dir);
		boolean ret = dir.delete();
		xfp2.delete();

		return ret;
	}

	private void saveNode(Node node, File file) throws IOException {
		OutputStreamByFile os = new OutputStreamByFile(file);
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.write(node);
		} finally {
			os.close();
		}
	}

	/**
	 * Works depth-first so each subdirectory is empty before its own delete. The directory passed
	 * in is kept, and the caller removes it.
	 */
	private static void delete(File dir) {
		if (!dir.isDirectory()) {
			return;
		}
		File[] list = dir.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				delete(list[i]);
			}
			list[i].delete();
		}
	}

	// Copies namespace declarations of all ancestors onto the element
	private static void fitNamespace(Element el) {
		// The flow element is written to a file of its own, and copying the declarations keeps its
		// prefixes bound there. The walk stops at the Document node.
		Node parent = el.getParentNode();
		while (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			Element el2 = (Element)parent;
			NamedNodeMap attrs = el2.getAttributes();
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					Node attr = attrs.item(i);
					if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
						el.setAttribute(attr.getNodeName(), attr.getNodeValue());
					}
				}
			}
			parent = parent.getParentNode();
		}
	}

	/**
	 * Builds a DOM from SAX events, with _target as the node that new children go under. A FlowRef
	 * element starts a nested parse of the referenced file with a child handler, so the flow's
	 * elements land where the FlowRef stood.
	 */
	private class XFPHandler extends DefaultHandler {
		private Document _doc = null;
		private Node _target = null;
		private File _file = null;
		private ArrayList<Pair> _nsList = new ArrayList<Pair>();
		/**
		 * Holds xmlns attributes already written, keyed by attribute name, so a prefix bound to
		 * the same URI is not declared again.
		 */
		private HashMap<String,String> _nsMap = null;

		public XFPHandler(File file) {
			_doc = DOMUtil.newInstance().createDocument();
			_target = _doc;
			_file = file;
			_nsMap = new HashMap<String,String>();
		}

		/**
		 * Shares the parent's document and namespace map, copies its current target and starts
		 * with an empty pending list.
		 */
		public XFPHandler(File file, XFPHandler handler) {
			_doc = handler._doc;
			_target = handler._target;
			_file = file;
			_nsMap = handler._nsMap;
		}

		public Document getDocument() {
			return _doc;
		}

		public void startElement(
			String namespaceURI,
			String localName,
			String qName,
			Attributes atts
		) throws SAXException {
			if ("http://www.vendor.example/asteria/flowbuilder".equals(namespaceURI)
			 && "FlowRef".equals(localName)) {
				// Inline the referenced flow file at this position
				XMLReader reader =
					SAXUtil.newInstance().newXMLReader();
				// The ref is resolved against the directory of the file being parsed and checked
				// before it is opened. An I/O failure becomes a SAXException, which aborts the
				// outer parse, so loadOriginal returns null.
				File file = new File(
					_file.getParentFile(),
					atts.getValue("ref")
				);
				XFPHandler handler = new XFPHandler(file, this);
				reader.setContentHandler(handler);
				try {
				    checkPath(_file.getParentFile(), file);
				    InputStream is = new BufferedInputStream(new FileInputStream(file));
				    try {
				    	reader.parse(new InputSource(is));
					} finally {
						is.close();
					}
				} catch (IOException e) {
					throw new SAXException(
						EngineInfo.getInstance().getMessage(2104, e, file.getName())
					);
				}
			} else {
				Element el = _doc.createElementNS(namespaceURI, qName);

				for (int i = 0; i < atts.getLength(); i++) {
					el.setAttributeNS(atts.getURI(i), atts.getQName(i), atts.getValue(i));
				}
				// Mappings that startPrefixMapping queued before this element are attached to it
				// as xmlns attributes and recorded, then cleared so they apply to this element
				// only.
				if (_nsList.size() > 0) {
					for (int i = 0; i < _nsList.size(); i++) {
						Pair pair = _nsList.get(i);
						el.setAttribute((String)pair.first, (String)pair.second);
						_nsMap.put((String)pair.first, (String)pair.second);
					}
					_nsList.clear();
				}

				_target.appendChild(el);
				_target = el;
			}
		}

		public void endElement(
			String namespaceURI,
			String localName,
			String qName
		) throws SAXException {
			// A FlowRef start pushed no element, so its end must not pop one. Every other end
			// moves _target back to its parent.
			if (!("http://www.vendor.example/asteria/flowbuilder".equals(namespaceURI) && "FlowRef".equals(localName))) {
				_target = _target.getParentNode();
			}
		}

		public void characters(
			char[] ch,
			int start,
			int length
		) throws SAXException {
			// Every character chunk, whitespace included, becomes its own text node under the
			// current element.
			Text text = _doc.createTextNode(new String(ch, start, length));
			_target.appendChild(text);
		}

		public void startPrefixMapping(
			String prefix,
			String uri
		) throws SAXException {
			// The default namespace maps to "xmlns" and a prefix p to "xmlns:p". A mapping is
			// queued only when _nsMap lacks that URI under that name, so flow files do not repeat
			// declarations already made by the project.
			String xmlns = (prefix == null || prefix.length() == 0) ? "xmlns" : ("xmlns" + ":" + prefix);
			String value = _nsMap.get(xmlns);
			if (value == null || !value.equals(uri)) {
				_nsList.add(new Pair(xmlns, uri));
			}
		}
	}
}

/*
 * Holds a list of entries, each with a name, an XPath target path, an optional slash-separated
 * target-node chain and a value, read from XML elements by compile. compile validates each element
 * and appends an entry. init later compiles each entry's XPath with a prefix resolver and an
 * optional variable stack, and splits its target node into TargetNode segments, so init must come
 * before selectNodes. The constructor flags decide whether a name is required and whether a target
 * node must be given. Entry is an inner class, so its selectNodes uses the owning property's
 * variable stack.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.util.ArrayListEx;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.VariableProvider;
import com.pelvonia.asteria.util.xml.VariableStackByProvider;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath Entry을 저장하는 Property.
 * 해당 Property는 Component의 XPath Entry들을 저장하고 있다.
 */
public class XPathProperty extends CategoryProperty {
	/**
	 * Attribute names read from each element passed to compile.
	 */
	private static final String _A_NAME = "Name";
	private static final String _A_TARGET_PATH = "TargetPath";
	private static final String _A_TARGET_NODE = "TargetNode";
	private static final String _A_VALUE = "Value";

	/**
	 * Entries in compile order, with their names kept in _keyList alongside them.
	 */
	private ArrayListEx _list = new ArrayListEx();
	private ArrayListEx _keyList = new ArrayListEx();
	/**
	 * Set in init only when a provider is given, and shared by every entry of this property.
	 */
	private VariableStackByProvider _vsbp = null;

	private boolean _targetNodeRequired = false;
	private boolean _nameRequired = true;

	public XPathProperty(String name) {
		this(name, false, true);
	}

	public XPathProperty(String name, boolean targetNodeRequired) {
		this(name, targetNodeRequired, true);
	}

	public XPathProperty(String name, boolean targetNodeRequired, boolean nameRequired) {
		super(name);
		_targetNodeRequired = targetNodeRequired;
		_nameRequired = nameRequired;
	}

	public int size() {
		return _list.size();
	}

	public Set keySet() {
		return _keyList;
	}

	public List values() {
		return _list;
	}
	
	public boolean isNull() {
		return _list.size() == 0;
	}

	/**
	 * Linear search that returns the first entry with a matching name, or null when there is none.
	 * name must not be null.
	 */
	public Value getValue(String name) {

		int len = _list.size();
		for (int i = 0; i < len; i++) {
			Entry entry = (Entry) _list.get(i);
			if (name.equals(entry.getName())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Names must match. Entries are rebuilt through the copy constructor, while _keyList ends up
	 * as the very same object as the source's.
	 */
	public void assign(Property prop) {
		if (!prop.getName().equals(getName())) throw new IllegalStateException();

		XPathProperty xp = (XPathProperty) prop;
		_keyList = xp._keyList;

		_list.clear();
		for (int i = 0; i < xp._list.size(); i++) {
			_list.add(new Entry((Entry) xp._list.get(i)));
		}
	}

	/**
	 * The copied entries do not carry a compiled XPath, resolver or target-node list, so init has
	 * to run again on the clone.
	 */
	public Object clone() {
		XPathProperty ret = (XPathProperty) super.clone();

		ret._list = new ArrayListEx(_list.size());
		for (int i = 0; i < _list.size(); i++) {
			ret._list.add(new Entry((Entry) _list.get(i)));
		}

		return ret;
	}

	public void compile(Element el) throws CompileException {
		String name = el.getAttribute(_A_NAME);
		// 2039: 프로퍼티 값 오류
		if (_nameRequired && name.length() == 0) throw new CompileException(2039, name);

		String path = el.getAttribute(_A_TARGET_PATH);
		// With a name not required, for example Name="/a/b" and no TargetPath, the path becomes
		// "/a/b".
		if (!_nameRequired && path.length() == 0) path = name;

		String node = el.getAttribute(_A_TARGET_NODE);
		if (node.length() == 0) {
			if (_targetNodeRequired) {
				// TargetNode 정보는 필수이다. (2035: 잘못된 프로퍼티 값)
				throw new CompileException(2035, getName(), _A_TARGET_NODE);
			}
		}
		else {
			// TargetNode 정보가 있는 경우 검증한다.
			if (!isValidTargetNode(node)) {
				throw new CompileException(2035, getName(), node);
			}
		}

		String value = el.getAttribute(_A_VALUE);
		// An empty Value attribute is stored as null.
		if (value.length() == 0) value = null;	// 값은 기본적으로 empty 가 되면 null 로 처리하는 것이 좋다.

		try {
			// XPath Expression이 맞는지 검증한다.
			XPathUtil xpath = XPathUtil.newInstance();

			if (!xpath.isValidXPath(path)) {
				throw new IllegalStateException();
			}

			// Duplicate names are not rejected. Both entries are kept, and getValue returns the
			// first.
			_keyList.add(name);
			_list.add(new Entry(name, path, node, value));
		}
		catch (ProcessorException e) {
			throw new CompileException(2035, getName(), e.getMessage());
		}
	}

	private static boolean isValidTargetNode(String targetNode) {
		//
		// <element>*('/' <element>)* attribute? 의 형태를 가정.
		//
		StringTokenizer st = new StringTokenizer(targetNode, "/");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();

			// 속성으로 지정된 경우 leaf 여부를 검증.
			if (name.length() > 0 && name.charAt(0) == '@') {
				if (st.hasMoreTokens()) return false;
				name = name.substring(1);
			}

			if (!NameCharacter.validQName(name)) return false;
		}

		return true;
	}

	/**
	 * vbp may be null. In that case no variable stack is used and XPath variables are not fixed
	 * up.
	 */
	public void init(PrefixResolver pr, VariableProvider vbp) throws PropertyException {
		if (vbp != null) {
			_vsbp = new VariableStackByProvider(vbp);
		}

		for (int i = 0; i < _list.size(); i++) {
			Entry entry = (Entry) _list.get(i);
			entry.init(pr);
		}
	}

	public class Entry {
		private String _name;
		private String _path;
		private String _node;
		private Value _value;
		private PrefixResolver _resolver = null;
		private XPath _xpath = null;
		/**
		 * The parsed TargetNode segments, left null when the entry has no target node.
		 */
		private List _list = null;

		public Entry(String name,
					 String path,
					 String node,
					 String value
		) {
			_name = name;
			_path = path;
			_node = node;
			_value = new Value(value);
		}

		public Entry(Entry entry) {
			_name = entry.getName();
			_path = entry.getTargetPath();
			_node = entry.getTargetNode();
			_value = new Value(entry.getValue());
		}

		public String getName() {
			return _name;
		}

		public String getTargetPath() {
			return _path;
		}

		public String getTargetNode() {
			return _node;
		}

		public List getTargetNodeList() {
			return _list;
		}

		public Value getValue() {
			return _value;
		}

		/**
		 * Each call uses a fresh XPathContext, with the shared variable stack attached when one
		 * exists. init must have set _xpath.
		 */
		public NodeList selectNodes(Node context) throws PropertyException {
			try {
				XPathContext xpathContext = new XPathContext();
				if (_vsbp != null) {
					xpathContext.setVarStack(_vsbp);
				}
				XObject ret = _xpath.execute(xpathContext, context, _resolver);
				return ret.nodelist();
			}
			catch (TransformerException e) {
				throw new PropertyException(e);
			}
		}

		private void init(PrefixResolver resolver) throws PropertyException {
			_resolver = resolver;

			try {
				// Compiled in SELECT mode. Prefixes in the path are resolved through the given
				// resolver.
				_xpath = new XPath(_path, null, resolver, XPath.SELECT, null);
				if (_vsbp != null) {
					// Binds variable references in the expression to positions in the stack's key
					// list.
					_xpath.fixupVariables(_vsbp.getKeyVector(), _vsbp.getKeyVector().size());
				}
			}
			catch (TransformerException e) {
				throw new PropertyException(e);
			}

			if (_node != null && _node.length() > 0) {
				_list = new ArrayList();

				StringTokenizer st = new StringTokenizer(_node, "/");

				// TargetNode 를 분석한다.
				while (st.hasMoreTokens()) {
					// Example: "x:item/@id" yields an element segment x:item and an attribute
					// segment id.
					_list.add(new TargetNode(st.nextToken(), resolver));
				}
			}
		}
	}

	public static class TargetNode {
		private String _nsuri = null;
		private String _qname = null;
		private String _prefix = null;
		private boolean _bElement = true;

		/**
		 * A leading '@' marks an attribute. Segments come from StringTokenizer, which never yields
		 * empty tokens, so charAt(0) always exists. A prefix is resolved now, so an unknown prefix
		 * fails in init. An unprefixed segment keeps a null namespace.
		 */
		public TargetNode(String segment, PrefixResolver resolver) throws PropertyException {
			if (segment.charAt(0) == '@') {
				_bElement = false;
				segment = segment.substring(1);
			}

			_qname = segment;

			int idx = segment.indexOf(':');
			if (idx != -1) {
				_prefix = segment.substring(0, idx);
				_nsuri = resolver.getNamespaceForPrefix(_prefix);
				if (_nsuri == null) {
					throw new PropertyException("Invalid prefix: " + segment);
				}
			}
		}

		public String getNamespaceURI() {
			return _nsuri;
		}

		public String getQName() {
			return _qname;
		}

		public String getPrefix() {
			return _prefix;
		}

		public boolean isElement() {
			return _bElement;
		}
	}
}

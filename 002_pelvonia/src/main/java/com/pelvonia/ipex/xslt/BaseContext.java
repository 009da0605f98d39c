/*
 * Holds the compile-time settings of one level of a stylesheet: forward-compatible mode taken from
 * a version, extension-element and excluded-result namespace URIs, and the names of local
 * variables and parameters. Each context links to its parent, and the lookup methods check this
 * level first and then walk up the chain, so a setting made on an outer element applies to
 * everything nested in it. The root context is built with the creator and event connector, and
 * every child copies both from its parent.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.util.GlobalFunctions;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;
import com.pelvonia.ipex.xpath.ValueCache;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathFunctionProvider;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * BaseContext
 * <p>
 */

class BaseContext {
	/**
	 * Three-state forward-compatible flag; FCM_NONE means this level set no version and defers to
	 * its parent.
	 */
	private final static short FCM_TRUE = 1;
	private final static short FCM_FALSE = 2;
	private final static short FCM_NONE = 3;
	private Creator _creator;
	private BaseContext _parentContext;
	private NamespaceProvider _namespaceProvider;
	private InstructionEventConnector _eventConnector;
	private	short _fcm;
	private	TreeSet<String> _setExtensionElementNSURI; // TreeSet { String - strNamespaceURIBuffer }
	private	TreeSet<String> _setExcludeResultNSURI; // TreeSet { String - strNamespaceURIBuffer }
	private TreeSet<Name> _setVariable; // include both local variable and local parameter

	public BaseContext(BaseContext parentContext,
		NamespaceProvider namespaceProvider) {
		// Shares the parent's creator and event connector; the namespace provider belongs to this
		// level, and all sets start empty.
		_creator = parentContext._creator;
		_parentContext = parentContext;
		_namespaceProvider = namespaceProvider;
		_eventConnector = parentContext._eventConnector; // constant
		_fcm = FCM_NONE;
		_setExtensionElementNSURI = new TreeSet<String>();
		_setExcludeResultNSURI = new TreeSet<String>();

		_setVariable = new TreeSet<Name>();
	}

	protected BaseContext(Creator creator, NamespaceProvider namespaceProvider,
			InstructionEventConnector eventConnector) {
		_creator = creator;
		_parentContext = null;
		_namespaceProvider = namespaceProvider;
		_eventConnector = eventConnector;
		_fcm = FCM_NONE;
		_setExtensionElementNSURI = new TreeSet<String>();
		_setExcludeResultNSURI = new TreeSet<String>();
		_setVariable = new TreeSet<Name>();
	}

	public void setVersion(AttrImpl attr) throws XSLTException {
		// A version value that does not convert to an ordinary number
		// is an error.
		short code = attr.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") ? (short)140 : (short)10;
		String strVersion = attr.getValue();
		ValueString pvs = ValueCache.getValueCache().getValueString(strVersion);
		ValueNumber pvn = pvs.number();
		try {
			if (pvn.flags() == 1) {
				throw new XSLTException(code, attr, strVersion);
			}
			// Only exactly "1.0" turns forward-compatible mode off; any other number, such as
			// "2.0" or even "1.00", turns it on.
			_fcm = (strVersion.compareTo("1.0") == 0) ? FCM_FALSE : FCM_TRUE;
		} finally {
			pvs.release(); pvn.release();
		}
	}

	public void setExtensionElementPrefixes(AttrImpl attr)
		throws XSLTException {
		short code = attr.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") ? (short)80 : (short)11;
		String strPrefixes = attr.getValue();

		// An empty value is rejected before it is split into prefixes.
		if (strPrefixes.length() == 0) {
			throw new XSLTException(code, attr, strPrefixes);
		}
		
		ArrayList<String> vecPrefix = new ArrayList<String>();
		GlobalFunctions.expandWhitespaceSeparatedList(strPrefixes, vecPrefix);
		for (int it = 0; it < vecPrefix.size(); ++it) {
			String strPrefix = vecPrefix.get(it);
			// "#default" stands for the default namespace and is looked up with the empty prefix;
			// every other token must be a valid NCName.
			if (strPrefix.compareTo("#default") == 0) {
				strPrefix = "";
			}
			else if (!NameCharacter.validNCName(strPrefix)) {
				throw new XSLTException(code, attr, strPrefix);
			}
			Namespace namespace = attr.getInscopeNamespaceByPrefix(strPrefix);
			// A prefix with no in-scope namespace, or one bound to an empty URI, is an error.
			if (namespace == null || namespace.getURI().length() == 0) {
				throw new XSLTException(code, attr, strPrefix);
			}
			// The set stores namespace URIs rather than prefixes, so later checks compare element
			// namespaces directly.
			_setExtensionElementNSURI.add(namespace.getURIBuffer());
		}
	}

	public void setExcludeResultPrefixes(AttrImpl attr)
		throws XSLTException {
		String strPrefixes = attr.getValue();

		if (strPrefixes.length() == 0) {
			throw new XSLTException((short)128, attr, strPrefixes);
		}

		ArrayList<String> vecPrefix = new ArrayList<String>();
		GlobalFunctions.expandWhitespaceSeparatedList(strPrefixes, vecPrefix);
		for (int it = 0; it < vecPrefix.size(); ++it) {
			String strPrefix = vecPrefix.get(it);
			if (strPrefix.compareTo("#default") == 0) {
				strPrefix = "";
			}
			else if (!NameCharacter.validNCName(strPrefix)) {
				throw new XSLTException((short)128, attr, strPrefix);
			}

			Namespace namespace = attr.getInscopeNamespaceByPrefix(strPrefix);
			if (namespace == null || namespace.getURI().length() == 0) {
				throw new XSLTException((short)128, attr, strPrefix);
			}

			_setExcludeResultNSURI.add(namespace.getURIBuffer());
		}
	}

	// Returns true when the variable is newly defined, otherwise false
	// (already defined in this or an enclosing context).
	public boolean setVariable(Name name) {
		// Looks only at this context and its ancestors, not at globals, so a name that exists only
		// as a global variable is still accepted here.
		if (isVariableAvailable(name, false)) {
			return false;
		}
		_setVariable.add(name);
		return true;
	}

	public NamespaceProvider getNamespaceProvider() {
		return _namespaceProvider;
	}
	public InstructionEventConnector getEventConnector() {
		return _eventConnector;
	}
	public boolean isForwardCompatibleMode() {
		if (_fcm == FCM_TRUE) {
			return true;
		} else if (_fcm == FCM_FALSE) {
			return false;
		} else if (_fcm == FCM_NONE) {
			// With no setting anywhere up the chain, the mode is false.
			return _parentContext != null ?
				_parentContext.isForwardCompatibleMode() : false;
		}
		return false;
	}
	public boolean isExtensionElementNamespaceURI(String strNamespaceURI) {
		if (_setExtensionElementNSURI.contains(
			strNamespaceURI == null ? "" : strNamespaceURI)) {
			return true;
		}
		if (_parentContext != null) {
			return _parentContext.isExtensionElementNamespaceURI(strNamespaceURI);
		}
		return false;
	}
	public boolean isExcludeResultNamespaceURI(String strNamespaceURI) {
		if (_setExcludeResultNSURI.contains(
			strNamespaceURI == null ? "" : strNamespaceURI)) {
			return true;
		}
		if (_parentContext!= null) {
			return _parentContext.isExcludeResultNamespaceURI(strNamespaceURI);
		}
		return false;
	}
	public String getAliasedNamespaceURI(String strNamespaceURI) {
		BaseContext parent = this;
		// walk up to the top-level context
		for (BaseContext p = parent; (p = parent._parentContext) != null; parent = p);
		return ((String)((TopLevelContext)parent).
			getStylesheet().getAliasedNamespaceURI(strNamespaceURI).first);
	}
	public boolean isFunctionAvailable(Name name) {
		// Availability is checked against freshly built XSLT and XPath function providers with no
		// context, so the answer depends only on the name.
		XPathFunctionProvider fpXPath = new XPathFunctionProvider(null);
		XSLTFunctionProvider fp = new XSLTFunctionProvider(null, fpXPath);
		return fp.isAvailable(name);
	}
	public boolean isVariableAvailable(Name name, boolean bLookupGlobal) {
		if (_setVariable.contains(name)) {
			return true;
		}
		if (_parentContext != null) {
			return _parentContext.isVariableAvailable(name, bLookupGlobal);
		}
		// Globals are consulted only at the root and only when bLookupGlobal is true, through the
		// creator.
		if (bLookupGlobal) {
			return _creator.isVariableAvailable(name);
		}
		return false;
	}
}

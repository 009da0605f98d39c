/*
 * Reads a profile XML file into a UserProfile. loadFromFile parses the file and hands the root to
 * parse, which walks only the root's direct children: Property elements become key/value entries,
 * Tree elements become server entries, and other elements go to the empty processOtherElement hook
 * that subclasses may override. Elements match only when their qualified name is in the namespace
 * given to the constructor.
 */
package com.pelvonia.asteria.gui.profile;

import com.pelvonia.asteria.gui.login.LoginAddress;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserProfileParser {
	private String _targetNamespace;

	public UserProfileParser(String targetNamespace) {
		_targetNamespace = targetNamespace;
	}

	/**
	 * Text, comment and other non-element nodes never match.
	 */
	protected boolean isTarget(Node node, String name) {
		return node.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName(node, _targetNamespace, name);
	}

	public UserProfile parse(Element el) {
		UserProfile ret = new UserProfile();
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, Constants.E_PROPERTY))
				processProperty(ret, (Element)node);
			if (isTarget(node, Constants.E_TREE))
				processTree(ret, (Element)node);
			else if (node.getNodeType() == Node.ELEMENT_NODE)
				processOtherElement((Element)node);
		}

		return ret;
	}

	/**
	 * For example a Property named "k" with array="true" and Value children "a" and "b" stores the
	 * array {"a", "b"}; with no Value children it stores an empty array.
	 */
	private void processProperty(UserProfile profile, Element el) {
		String key = el.getAttribute(Constants.A_NAME);

		// Boolean.valueOf is true only for "true" in any case; a missing attribute reads as "" and
		// gives a single text value.
		if (Boolean.valueOf(el.getAttribute(Constants.A_ARRAY)).booleanValue()) {
			List list = new ArrayList();
			for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
				if (isTarget(node, Constants.E_VALUE))
					list.add(DOMUtil.getChildText((Element)node));
			
			String[] arr = new String[list.size()];
			profile.set(key, (list.toArray(arr)));
		} else {
			profile.set(key, DOMUtil.getChildText(el));
		}
	}

	protected void processTree(UserProfile profile, Element el) {
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, Constants.E_SERVER)) {
				Element e = (Element)node;
				String host = e.getAttribute(Constants.A_HOST);
				String ssl = e.getAttribute(Constants.A_SSL);

				boolean isConnectWithSsl = Boolean.valueOf(ssl).booleanValue();
				// This default port stays in effect when the fallback below finds no parsable
				// port.
				int port = LoginUtil.getDefaultPort(isConnectWithSsl);

				int idx = -1;
				try {
					LoginAddress addr = new LoginAddress(host, isConnectWithSsl);
					host = addr.getAddress();
					port = addr.getPort();
				} catch (Exception ex) {
					// fall back to splitting "host:port" by hand
					idx = host.indexOf(':');
					// For example "srv:8080" gives host "srv" and port 8080, while "srv:abc" gives
					// host "srv" with the default port.
					if (idx != -1) {
						try {
							port = Integer.parseInt(host.substring(idx + 1));
						} catch (NumberFormatException ex2) {
						}
						host = host.substring(0, idx);
					}
				}

				// the stored user name may be prefixed with its domain path
				String domain = "/";
				String username = e.getAttribute(Constants.A_USERNAME);
				// "/dom/user" gives domain "/dom" and user "user", "/user" gives domain "/", and
				// "user" keeps domain "/".
				idx = username.lastIndexOf('/');
				if (idx != -1) {
					domain = (idx == 0 ? "/" : username.substring(0, idx));
					username = username.substring(idx + 1);
				}

				Password password = null;
				// DOM returns "" for a missing attribute, so an absent and an empty password both
				// leave the password null.
				if (e.getAttribute(Constants.A_PASSWORD).length() > 0)
					password = new Password(e.getAttribute(Constants.A_PASSWORD));

				String displayName = e.getAttribute(Constants.A_DISPLAY_NAME);
				e.getAttribute(Constants.A_COLOR);
				LoginAddress addr =
						new LoginAddress(host, port, isConnectWithSsl, domain,
							username, password, displayName);
				profile.addServerInfo(addr);
			}
		}
	}

	protected void processOtherElement(Element el) {
	}

	/**
	 * ProcessorException is wrapped in an IOException carrying its text, so callers handle a
	 * single exception type.
	 */
	public UserProfile loadFromFile(File f) throws IOException {
		try {
			Document doc = DOMUtil.newInstance().parse(f);
			return parse(doc.getDocumentElement());
		} catch (ProcessorException e) {
			throw new IOException(e.toString());
		}
	}
}

/*
 * Writes a UserProfile as XML in the layout UserProfileParser reads: one Property element per
 * entry, marked as an array with Value children for String[] values, plus a Tree of Server
 * elements. Build it with either constructor, call serialize to append the elements under the
 * target element, then saveToFile to write that element's whole owner document.
 */
package com.pelvonia.asteria.gui.profile;

import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserProfileSerializer {
	private Element _targetElement;

	/**
	 * For root "p:Profile" the declaration attribute is "xmlns:p", for an unprefixed root it is
	 * "xmlns"; a null or empty namespace adds no declaration.
	 */
	public UserProfileSerializer(String nsuri, String rootName) {
		Document doc = DOMUtil.newInstance().createDocument(nsuri, rootName, null);
		_targetElement = doc.getDocumentElement();
		if (nsuri != null && nsuri.length() > 0) {
			String xmlns = "xmlns";
			int idx = rootName.indexOf(':');
			if (idx != -1)
				xmlns += (":" + rootName.substring(0, idx));
			_targetElement.setAttribute(xmlns, nsuri);
		}
	}

	/**
	 * Appends into an existing element, and saveToFile then writes the entire document that
	 * element belongs to.
	 */
	public UserProfileSerializer(Element targetElement) {
		_targetElement = targetElement;
	}

	/**
	 * Elements are created in the target's namespace, so the parser matches them only when given
	 * that same namespace; they are appended after any children the target already has.
	 */
	public Element serialize(UserProfile profile) {
		Document doc = _targetElement.getOwnerDocument();
		String nsuri = _targetElement.getNamespaceURI();

		for (Iterator it = profile.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			Object value = entry.getValue();
			// Entries with a null key or value are skipped; non-array values are written via
			// toString and come back from the parser as strings.
			if(key != null && value != null) {
				Element elProp = doc.createElementNS(nsuri, Constants.E_PROPERTY);
				elProp.setAttribute(Constants.A_NAME, key);

				if (value instanceof String[]) {
					elProp.setAttribute(Constants.A_ARRAY, Boolean.TRUE.toString());

					String[] array = (String[])value;
					for (int i = 0; i < array.length; i++) {
						Element elValue = doc.createElementNS(nsuri, Constants.E_VALUE);
						DOMUtil.setChildText(elValue, array[i]);
						elProp.appendChild(elValue);
					}
				} else {
					DOMUtil.setChildText(elProp, value.toString());
				}

				_targetElement.appendChild(elProp);
			}
		}

		ServerInfo[] servers = profile.getServers();
		// The Tree element is written only when there is at least one server.
		if (servers != null && servers.length > 0) {
			Element elTree = doc.createElementNS(nsuri, Constants.E_TREE);
			for (int i = 0; i < servers.length; i++) {
				ServerInfo si = servers[i];
				Element elServer = doc.createElementNS(nsuri, Constants.E_SERVER);
				elServer.setAttribute(Constants.A_HOST, si.getAddress());
				elServer.setAttribute(Constants.A_USERNAME, si.getCanonicalUserName());
				elServer
						.setAttribute(Constants.A_SSL, String.valueOf(si.isConnectWithSsl()));
				// Without a display name this is the domain, or null when that is unset too.
				if (si.getDisplayName() != null) {
					elServer.setAttribute(Constants.A_DISPLAY_NAME, si.getDisplayName());
				}
				// Without a saved password the attribute is omitted, which the parser reads as no
				// password.
				if (si.isSavePassword()) {
					elServer.setAttribute(Constants.A_PASSWORD, si.getPassword().getPassword());
				}
				elTree.appendChild(elServer);
			}
			_targetElement.appendChild(elTree);
		}

		return _targetElement;
	}

	public void saveToFile(File f) throws IOException {
		Document doc = _targetElement.getOwnerDocument();
		OutputStreamByFile os = new OutputStreamByFile(f);
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(doc);
		} finally {
			// The stream is closed even when writing throws.
			os.close();
		}
	}

}
